/*
 * Single callback that receives the gesture object itself, so the listener can read its state,
 * such as isCompleted.
 */
package pl.valsaro.map.gestures;

/**
 * Told by a {@link GestureRecognizer} about each gesture that recognised an event.
 */
public interface GestureRecognizerListener
{
	public void onGestureRecognized(AbstractGesture gesture);
}

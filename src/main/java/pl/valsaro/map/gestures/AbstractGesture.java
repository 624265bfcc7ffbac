/*
 * Base class for gestures driven by a GestureRecognizer. The recognizer attaches itself through
 * the package-private setRecognizer and then feeds events to onTouchEvent. A gesture marks its own
 * end through setCompleted, and callers read that mark through isCompleted.
 */
package pl.valsaro.map.gestures;

import android.view.MotionEvent;

/**
 * A gesture fed with touch events by its {@link GestureRecognizer}. onTouchEvent returns true when
 * the event completes or advances the gesture, and the recognizer then tells its listener.
 */
public abstract class AbstractGesture
{
	/**
	 * null until a recognizer attaches itself; only classes in this package can set it.
	 */
	private GestureRecognizer recognizer;
	
	/**
	 * Set by a gesture when it has ended, cleared when a new one starts.
	 */
	private boolean completed;
	
	public abstract boolean onTouchEvent(MotionEvent event);
	
	void setRecognizer(final GestureRecognizer recognizer)
	{
		this.recognizer = recognizer;
	}
	
	protected GestureRecognizer getRecognizer()
	{
		return recognizer;
	}
	
	public boolean isCompleted()
	{
		return completed;
	}
	
	protected void setCompleted(final boolean completed)
	{
		this.completed = completed;
	}
}

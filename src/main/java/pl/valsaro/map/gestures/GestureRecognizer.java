/*
 * Hands each touch event to the registered gestures in the order they were added, and reports the
 * first gesture that claims it to the first listener. Gestures read the domain rectangle held
 * here, e.g. the pinch gesture divides by its diagonal.
 */
package pl.valsaro.map.gestures;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import pl.valsaro.map.ListenerManager;

public class GestureRecognizer extends ListenerManager<GestureRecognizerListener>
{
	private final List<AbstractGesture> gestures = new ArrayList<AbstractGesture>();
	private final Rect domainRect = new Rect();
	
	public GestureRecognizer()
	{
		super(1);
	}
	
	public void addGesture(final AbstractGesture gesture)
	{
		// The back-reference lets the gesture reach getDomainRect through getRecognizer.
		gesture.setRecognizer(this);
		gestures.add(gesture);
	}
	
	public void setDomainSize(final int left, final int top, final int right, final int bottom)
	{
		domainRect.left = left;
		domainRect.top = top;
		domainRect.right = right;
		domainRect.bottom = bottom;
	}
	
	public Rect getDomainRect()
	{
		return domainRect;
	}
	
	public boolean onTouchEvent(final MotionEvent event)
	{
		for (final AbstractGesture gesture : gestures)
		{
			// Stops at the first claiming gesture, so later gestures never see that event.
			if (gesture.onTouchEvent(event))
			{
				notifyGestureRecognized(gesture);
				return true;
			}
		}
		return false;
	}
	
	private void notifyGestureRecognized(final AbstractGesture gesture)
	{
		if (getFirstListener() != null)
		{
			getFirstListener().onGestureRecognized(gesture);
		}
	}
}

/*
 * Tracks a two-finger pinch. A second pointer going down records the starting finger distance and
 * the midpoint of the first two pointers. Each move updates the change in distance, and the first
 * release marks the gesture completed. Moves and that release return true, so the recognizer
 * reports the gesture.
 */
package pl.valsaro.map.gestures;

import android.graphics.Point;
import android.view.MotionEvent;

public class PinchGesture extends AbstractGesture
{
	private final Point pinchCenter = new Point();
	private float domainDistance;
	private float startDistance;
	private float currentDistance;
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if (event.getPointerCount() >= 2)
		{
			// Recomputed on every event, so a changed domain size applies at once.
			domainDistance = distance(getRecognizer().getDomainRect().width(), getRecognizer().getDomainRect().height());
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					if (!isCompleted())
					{
						setCompleted(true);
						return true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					currentDistance = eventDistance(event) - startDistance;
					return true;
				case MotionEvent.ACTION_OUTSIDE:
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					startDistance = eventDistance(event);
					currentDistance = 0;
					pinchCenter.x = (int) (event.getX(0) + ((event.getX(1) - event.getX(0)) / 2));
					pinchCenter.y = (int) (event.getY(0) + ((event.getY(1) - event.getY(0)) / 2));
					setCompleted(false);
					break;
			}
		}
		return false;
	}
	
	private float eventDistance(final MotionEvent event)
	{
		return distance(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
	
	private float distance(final float x, final float y)
	{
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Change of the pointer distance relative to the domain diagonal.
	 */
	public float getPinch()
	{
		// Example: a 300 by 400 domain gives a diagonal of 500. Fingers that start 100 apart and
		// are now 150 apart give 50 / 500 = 0.1; a negative value means they closed.
		return currentDistance / domainDistance;
	}
	
	public Point getPinchCenter()
	{
		return pinchCenter;
	}
}

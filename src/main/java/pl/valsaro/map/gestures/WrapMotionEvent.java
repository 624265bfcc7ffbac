/*
 * Gives gesture code a pointer-indexed view of a touch event. This base form ignores the pointer
 * index, reports the event's primary coordinates, a count of one and id 0. Its protected
 * constructor leaves creating instances to subclasses and this package.
 */
package pl.valsaro.map.gestures;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent as a single-pointer event: every pointer index reads the one pointer, whose
 * id is 0. Subclasses add the multi-touch values where the system has them.
 */
public class WrapMotionEvent
{
	private final MotionEvent event;
	
	protected WrapMotionEvent(final MotionEvent event)
	{
		this.event = event;
	}
	
	public MotionEvent getEvent()
	{
		return event;
	}
	
	public float getX(final int pointerIndex)
	{
		return event.getX();
	}
	
	public float getY(final int pointerIndex)
	{
		return event.getY();
	}
	
	public int getPointerCount()
	{
		return 1;
	}
	
	public int getPointerId(final int pointerIndex)
	{
		return 0;
	}
}

package pl.valsaro.map.gestures;

import android.view.MotionEvent;

/**
 * Gesture for scrolling.
 */
public class ScrollGesture extends AbstractGesture
{
	private static final float TOUCH_TOLERANCE = 1.f;
	
	private final ScrollGestureListener listener;
	
	/**
	 * Indexed by pointer id, not pointer index. Ids of 10 or more throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private final float[] pointerX = new float[10];
	
	private final float[] pointerY = new float[10];
	
	/**
	 * Pointers currently down. Down events raise it, and up and cancel events lower it.
	 */
	private int downCount = 0;
	
	public ScrollGesture(final ScrollGestureListener listener)
	{
		if (listener == null)
		{
			throw new IllegalStateException("OnGestureListener must not be null");
		}
		this.listener = listener;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
		switch (actionCode)
		{
			case MotionEvent.ACTION_DOWN:
				touchDown(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				++downCount;
				// The new pointer's start, so its first move is measured from where it went down.
				final int index = event.getActionIndex();
				pointerX[event.getPointerId(index)] = event.getX(index);
				pointerY[event.getPointerId(index)] = event.getY(index);
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(event);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				--downCount;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				touchUp(event);
				break;
			default:
				break;
		}
		// Never consumes the event, so gestures added after this one still receive every event.
		return false;
	}
	
	private void touchDown(final MotionEvent event)
	{
		for (int i = 0; i < event.getPointerCount(); ++i)
		{
			final int pid = event.getPointerId(i);
			++downCount;
			pointerX[pid] = event.getX(i);
			pointerY[pid] = event.getY(i);
		}
	}
	
	private void touchUp(final MotionEvent event)
	{
		for (int i = 0; i < event.getPointerCount(); ++i)
		{
			final int pid = event.getPointerId(i);
			--downCount;
			pointerX[pid] = event.getX(i);
			pointerY[pid] = event.getY(i);
		}
	}
	
	private void touchMove(final MotionEvent event)
	{
		for (int i = 0; i < event.getPointerCount(); ++i)
		{
			final int pid = event.getPointerId(i);
			final float x1 = pointerX[pid];
			final float y1 = pointerY[pid];
			
			final float x2 = event.getX(i);
			final float y2 = event.getY(i);
			
			final float dx = x2 - x1;
			final float dy = y2 - y1;
			// Moves under one pixel on both axes are not reported and the stored position is kept.
			// Small moves therefore add up: two 0.6 px moves give one 1.2 px scroll.
			if (Math.abs(dx) >= TOUCH_TOLERANCE || Math.abs(dy) >= TOUCH_TOLERANCE)
			{
				pointerX[pid] = x2;
				pointerY[pid] = y2;
				// Passes the pointer index, not the pointer id.
				listener.onScroll(downCount, i, dx, dy);
			}
		}
	}
	
	public interface ScrollGestureListener
	{
		/**
		 * 
		 * @param pointersDown number of fingers that are down on the screen 
		 * @param pointerIndex pointer index in the MotionEvent pointers
		 * @param dx delta of the x position
		 * @param dy delta of the y position
		 * @return if the triggering event was consumed or not
		 */
		boolean onScroll(int pointersDown, int pointerIndex, float dx, float dy);
	}
}

/*
 * Turns a press and vertical move on a row into a reorder. touchDown records the pressed row and
 * y. startDragIfMoved switches to dragging once the move passes the slop, each move shifts that
 * row's view, and the release asks positionAt for the target before drop reports it. Both
 * onInterceptTouchEvent and onTouchEvent feed the same two steps, because a move can arrive
 * through either, depending on whether a child took the press. dragFrom, downY, dragging and
 * dragView make up one drag, and endDrag resets them on each new press, release or cancel.
 */
package pl.valsaro.map.gestures;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be moved by touch: a row that is pressed and then moved up or down by
 * more than the touch slop follows the finger, and releasing it calls
 * {@link DropListener#drop(int, int)} with its old position and the position of the row it was
 * released on. While a drop listener is set, moving a row drags it instead of scrolling the list.
 */
public class TouchInterceptor extends ListView
{
	public interface DropListener
	{
		void drop(int from, int to);
	}
	
	private final int touchSlop;
	private DropListener dropListener;
	/**
	 * INVALID_POSITION when the press missed every row, and then no drag can start.
	 */
	private int dragFrom = INVALID_POSITION;
	private float downY;
	private boolean dragging;
	private View dragView;
	
	public TouchInterceptor(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	public void setDropListener(final DropListener dropListener)
	{
		this.dropListener = dropListener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			touchDown(ev);
		}
		else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDragIfMoved(ev))
		{
			// From now on the events come to onTouchEvent, and the touched child gets a cancel.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
		{
			touchDown(ev);
		}
		else if (action == MotionEvent.ACTION_MOVE)
		{
			startDragIfMoved(ev);
		}
		if (!dragging)
		{
			return super.onTouchEvent(ev);
		}
		switch (action)
		{
			case MotionEvent.ACTION_MOVE:
				if (dragView != null)
				{
					// The offset is measured from the press, not from the last move: pressed at y
					// 100 and now at 140, the row sits 40 px below its layout place.
					dragView.setTranslationY(ev.getY() - downY);
				}
				break;
			case MotionEvent.ACTION_UP:
				drop(ev.getY());
				break;
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				break;
			default:
				break;
		}
		return true;
	}
	
	private void touchDown(final MotionEvent ev)
	{
		endDrag();
		dragFrom = pointToPosition((int) ev.getX(), (int) ev.getY());
		downY = ev.getY();
	}
	
	private boolean startDragIfMoved(final MotionEvent ev)
	{
		// Example with a slop of 16: pressed at y 100, a move to 110 gives 10 and the list keeps
		// scrolling, while a move to 120 gives 20 and starts the drag; abs makes upward moves
		// count the same.
		if (!dragging && dropListener != null && dragFrom != INVALID_POSITION && Math.abs(ev.getY() - downY) > touchSlop)
		{
			// The list forgets the press, so the drag neither clicks nor long-clicks the row.
			final MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			dragging = true;
			// null when the pressed row is not among the visible children; the drop is still
			// reported, only nothing moves on screen.
			dragView = getChildAt(dragFrom - getFirstVisiblePosition());
		}
		return dragging;
	}
	
	private void drop(final float y)
	{
		final int from = dragFrom;
		final int to = positionAt(y);
		// The drag state is reset before the listener runs, so a listener that changes the list
		// starts from rows with no translation.
		endDrag();
		if (from != to && dropListener != null)
		{
			dropListener.drop(from, to);
		}
	}
	
	private void endDrag()
	{
		if (dragView != null)
		{
			dragView.setTranslationY(0);
			dragView = null;
		}
		dragging = false;
	}
	
	/**
	 * Position of the last row whose top is at or above y, so a release on a divider counts for
	 * the row above it, and one above the first or below the last row for that row.
	 */
	private int positionAt(final float y)
	{
		int position = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++)
		{
			// Example: rows with tops 0, 100 and 200 and first visible position 5; y 150 passes
			// the first two tops and gives 6, while y -10 passes none and keeps 5.
			if (y >= getChildAt(i).getTop())
			{
				position = getFirstVisiblePosition() + i;
			}
		}
		return position;
	}
}

package pl.valsaro.map.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

/**
 * Class responsible for drawing grouped overlays for the scale.
 */
public abstract class AbstractGroupedOverlay extends AbstractOverlay
{
	/**
	 * Origin of an item. Defines a pivot point for drawing. Used to draw images
	 * in a proper place in a proper orientation.
	 */
	public static enum ItemOrigin
	{
		/** Pivot point will be located at image center. */
		CENTER,
		
		/** Pivot point will be located at image bottom center. */
		BOTTOM_CENTER,
		
		BOTTOM,
		
		/** Pivot point will be located at image bottom left. */
		BOTTOM_LEFT;
	}
	
	/**
	 * Focus listener.
	 * 
	 * @see AbstractGroupedOverlay
	 */
	public interface OnFocusChangeListener
	{
		public void onFocusChanged(AbstractGroupedOverlay overlay, GroupedOverlayItem item);
	}
	
	/**
	 * Fixed to BOTTOM_LEFT, so applyOrgin always lifts the marker by its height.
	 */
	private final ItemOrigin origin = ItemOrigin.BOTTOM_LEFT;
	
	/** Help Point object. Used to obtain proper coordinates on the screen. */
	protected Point itemPosition = new Point();
	
	/** Focused overlay item. {@code null} is nothing is focused. */
	private GroupedOverlayItem focused;
	
	/** Overlay listener. {@code null} if there is none. */
	private OnFocusChangeListener listener;
	
	@Override
	public void onDraw(final Canvas canvas)
	{
		final List<GroupedOverlayItem> items = getGroupedOverlayItemsForScale();
		// Runs before drawing, so a focused item that is missing from this scale's list loses
		// focus.
		unfocusIfOverlayItemsChanged(items);
		for (final GroupedOverlayItem item : items)
		{
			getContainer().getProjection().toPixels(item.getPoint(), itemPosition, getContainer().getLevel());
			onDrawAt(canvas, item, itemPosition);
		}
	}
	
	/**
	 * Method draws the item. Can be used by the subclasses to custom draw.
	 */
	protected void onDrawAt(final Canvas canvas, final GroupedOverlayItem item, final Point itemPosition)
	{
		// Focus is matched by equals, not by identity.
		final Drawable marker = getItemMarker(item, item.equals(focused));
		applyOrgin(marker);
		final int x = itemPosition.x;
		final int y = itemPosition.y;
		// Save and restore keep this item's translation from shifting later items.
		final int saveCount = canvas.save();
		// Bounds start at zero. Placement is done only by the translate.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		canvas.translate(x, y);
		marker.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Returns a defined marker.
	 */
	protected Drawable getItemMarker(final GroupedOverlayItem item, final boolean isFocused)
	{
		return item.getMarker(isFocused);
	}
	
	/**
	 * Clears the focus if the focused item is not among the given items.
	 */
	private void unfocusIfOverlayItemsChanged(final List<GroupedOverlayItem> items)
	{
		boolean shouldStayFocused = false;
		for (final GroupedOverlayItem item : items)
		{
			if (item.equals(focused))
			{
				shouldStayFocused = true;
				break;
			}
		}
		if (!shouldStayFocused)
		{
			// This also runs when nothing was focused. The listener then gets null and the
			// container is notified on each such draw.
			focused = null;
			populate();
		}
	}
	
	public void setOnFocusChangeListener(final AbstractGroupedOverlay.OnFocusChangeListener listener)
	{
		this.listener = listener;
	}
	
	private void applyOrgin(final Drawable d)
	{
		if (origin == ItemOrigin.BOTTOM_LEFT)
		{
			// Mutates the shared itemPosition. Callers must project the item again with toPixels
			// before each use.
			itemPosition.y -= d.getIntrinsicHeight();
		}
	}
	
	public GroupedOverlayItem getFocused()
	{
		return focused;
	}
	
	public void setFocused(final GroupedOverlayItem focused)
	{
		// Does not notify the listener or request a redraw.
		this.focused = focused;
	}
	
	@Override
	public boolean onTouchEvent(final float x, final float y, final int action)
	{
		if (action == MotionEvent.ACTION_DOWN)
		{
			boolean processed = false;
			// The first matching item in list order takes the click. Overlapping later items are
			// ignored.
			for (final GroupedOverlayItem item : getGroupedOverlayItemsForScale())
			{
				if (overlayItemClicked(item, x, y))
				{
					invokeClicked(item);
					processed = true;
					break;
				}
			}
			if (processed)
			{
				populate();
			}
		}
		// Always returns false, so the touch continues to other handlers even after a click.
		return false;
	}
	
	private void invokeClicked(final GroupedOverlayItem item)
	{
		// Clicking the focused item again clears focus. Any other item takes it.
		if (item.equals(focused))
		{
			unfocus();
		}
		else
		{
			focused = item;
		}
	}
	
	private void unfocus()
	{
		focused = null;
	}
	
	private boolean overlayItemClicked(final GroupedOverlayItem item, final float x, final float y)
	{
		final Drawable marker = item.getMarker(item.equals(focused));
		getContainer().getProjection().toPixels(item.getPoint(), itemPosition, getContainer().getLevel());
		applyOrgin(marker);
		
		// dx lies in (0, width) exactly when x is strictly inside the marker. For example, left
		// 100, width 20 and x 110 give dx 10. Edge pixels do not count.
		final float dx = itemPosition.x + marker.getIntrinsicWidth() - x;
		final float dy = itemPosition.y + marker.getIntrinsicHeight() - y;
		
		return dx > 0 && dx < marker.getIntrinsicWidth() && dy > 0 && dy < marker.getIntrinsicHeight();
	}
	
	/**
	 * Notifies the focus listener and refreshes the overlay.
	 */
	private void populate()
	{
		if (listener != null)
		{
			listener.onFocusChanged(this, focused);
		}
		getContainer().notifyOverlayChanged(this);
	}
	
	/**
	 * Here you can filter what to do for a set of grouped points.
	 * 
	 * For example you can define here to show things for given scale or to
	 * create clusters.
	 * 
	 * @return items to be painted.
	 */
	public abstract List<GroupedOverlayItem> getGroupedOverlayItemsForScale();
}

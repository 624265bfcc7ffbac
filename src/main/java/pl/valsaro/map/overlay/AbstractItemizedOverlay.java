/*
 * Draws and hit-tests a set of map markers. Subclasses create the items through createItem, and
 * getItem caches them by index in items; size() gives the count. onDraw and onTouchEvent both
 * project each item's point into the shared scratch Point itemPosition, shift it through
 * applyOrigin, and then draw or test the marker rectangle. Focus is a single index, where -1 means
 * none. It changes through touch, nextFocus, setFocus and populate, and each change is reported to
 * the optional listener. The container must be set before drawing, touching or populating, because
 * all of these call getContainer.
 */
package pl.valsaro.map.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractItemizedOverlay<Item extends OverlayItem> extends AbstractOverlay {

	/**
	 * origin is fixed at BOTTOM_LEFT, so the origin branch in applyOrigin, which both onDrawAt and
	 * onTouchEvent use, always runs unless a subclass overrides it.
	 */
	protected final DrawableOrigin origin = DrawableOrigin.BOTTOM_LEFT;

	/**
	 * Optional; while null, focus changes are not reported.
	 */
	private OnFocusChangeListener<Item> listener;

	/**
	 * Position as used by getItem; -1 means nothing is focused.
	 */
	private int focusedItemIdx = -1;
	protected Drawable focusedItemDrawable;

	/**
	 * Scratch point overwritten for every item; it is only valid right after the toPixels call
	 * that fills it.
	 */
	protected Point itemPosition;
	/**
	 * Lazy cache from position to item; entries stay until clear.
	 */
	protected Map<Integer, Item> items;

	public AbstractItemizedOverlay(Drawable focusedItemDrawable) {
		focusedItemDrawable.setBounds(0, 0, focusedItemDrawable.getIntrinsicWidth(), focusedItemDrawable.getIntrinsicHeight());
		this.focusedItemDrawable = focusedItemDrawable;

		itemPosition = new Point();
		items = new HashMap<Integer, Item>();
	}

	/**
	 * After clearing, getItem rebuilds each item through createItem.
	 */
	public void clear() {
		focusedItemIdx = -1;
		items.clear();
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < size(); i++) {
			final Item item = getItem(i);
			// Must run before onDrawAt, which reads and shifts itemPosition.
			getContainer().getProjection().toPixels(item.getPoint(), itemPosition, getContainer().getLevel());
			onDrawAt(canvas, i, i == focusedItemIdx && focusedItemDrawable != null);
		}
	}

	/**
	 * A 20x30 drawable projected to (100,200): applyOrigin gives (110,185), and the translate
	 * moves to (100,170). It is drawn over x 100..120 and y 170..200, so its bottom-left corner
	 * sits on the point.
	 */
	protected void onDrawAt(Canvas canvas, int index, boolean focused) {
		final Drawable drawable = getItemDrawable(index, focused);
		// Mutates the shared point in place, so it must run once per projection.
		applyOrigin(index, drawable, itemPosition);
		final int saveCount = canvas.save();
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		int xCenterOffset = -drawable.getIntrinsicWidth() / 2;
		int yCenterOffset = -drawable.getIntrinsicHeight() / 2;
		canvas.translate(itemPosition.x + xCenterOffset, itemPosition.y + yCenterOffset);
		drawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	protected Drawable getItemDrawable(int index, boolean focused) {
		final Item item = getItem(index);
		return focused ? focusedItemDrawable : item.getMarker();
	}

	protected void applyOrigin(int index, Drawable drawable, Point itemPosition) {
		if (origin == DrawableOrigin.BOTTOM_LEFT) {
			itemPosition.x += drawable.getIntrinsicWidth() / 2;
			itemPosition.y -= drawable.getIntrinsicHeight() / 2;
		}
	}

	public Item getFocus() {
		// Null when nothing is focused or the focused index is not in the cache.
		return focusedItemIdx > -1 && !items.isEmpty() ? items.get(focusedItemIdx) : null;
	}

	protected abstract Item createItem(int i);

	/**
	 * Builds an item through createItem on its first request and caches it; a negative position
	 * gives null.
	 */
	public Item getItem(int position) {
		if (position < 0) {
			return null;
		}
		Item item = items.get(position);
		if (item == null) {
			item = createItem(position);
			Drawable d = item.getMarker();
			if (d instanceof BitmapDrawable) {
				// Bound the marker to the size of its bitmap
				final BitmapDrawable marker = (BitmapDrawable) d;
				marker.setBounds(0, 0, marker.getBitmap().getWidth(), marker.getBitmap().getHeight());
			}
			items.put(position, item);
		}
		return item;
	}

	public int getLastFocusedIndex() {
		return focusedItemIdx;
	}

	/**
	 * The index wraps within the number of cached items. With 3 cached, index 2 forward becomes 0,
	 * and -1 or 0 backward becomes 2.
	 */
	public Item nextFocus(boolean forwards) {
		Item newFocus;
		if (items.isEmpty()) {
			newFocus = null;
		} else {
			if (forwards) {
				focusedItemIdx++;
				focusedItemIdx %= items.size();
			} else {
				focusedItemIdx--;
				if (focusedItemIdx < 0) {
					focusedItemIdx = items.size() - 1;
				}
			}
			newFocus = getFocus();
			if (listener != null) {
				listener.onFocusChanged(this, newFocus, focusedItemIdx);
			}
		}
		return newFocus;
	}

	public abstract int size();

	@Override
	public boolean onTouchEvent(float x, float y, int action) {

		// Scans from the end, since later items are drawn on top, so the topmost hit wins and
		// break ends the search.
		for (int i = size() - 1; i >= 0; i--) {
			final Item item = getItem(i);
			getContainer().getProjection().toPixels(item.getPoint(), itemPosition, getContainer().getLevel());
			final Drawable d = item.getMarker();
			applyOrigin(i, d, itemPosition);

			// After applyOrigin, itemPosition is the centre of the drawn rectangle. So dx in (0,
			// width) means x lies between its left and right edges, and dy works the same way
			// vertically.
			float dx = itemPosition.x + (d.getIntrinsicWidth() / 2) - x;
			float dy = itemPosition.y + (d.getIntrinsicHeight() / 2) - y;
			if (dx > 0 && dx < d.getIntrinsicWidth() && dy > 0 && dy < d.getIntrinsicHeight()) {
				// Touching the focused item again clears the focus
				if (action == MotionEvent.ACTION_DOWN) {
					if (focusedItemIdx == i) {
						if (listener != null) {
							focusedItemIdx = -1;
							listener.onFocusChanged(this, null, -1);
						}
						getContainer().notifyOverlayChanged(this);
					} else {
						focusedItemIdx = i;
						populate();
					}
				}
				break;
			}
		}
		// Always false, so the touch is never reported as consumed.
		return false;
	}

	/**
	 * Requests a redraw. With a listener and nothing focused, nextFocus(true) moves focus from -1
	 * to index 0.
	 */
	protected void populate() {
		getContainer().notifyOverlayChanged(this);
		if (size() > 0 && listener != null) {
			OverlayItem newFocus;
			if (focusedItemIdx == -1) {
				newFocus = nextFocus(true);
			} else {
				newFocus = getFocus();
			}
			if (newFocus != null && listener != null) {
				listener.onFocusChanged(this, newFocus, focusedItemIdx);
			}
		}
	}

	/**
	 * Matches by equals; if no item matches, focus is unchanged. The scan goes through getItem, so
	 * it can create uncached items.
	 */
	public void setFocus(Item focus) {
		for (int i = 0; i < size(); i++) {
			final Item item = getItem(i);
			if (item.equals(focus)) {
				focusedItemIdx = i;
				if (listener != null) {
					listener.onFocusChanged(this, focus, focusedItemIdx);
				}
				break;
			}
		}
	}

	public void setOnFocusChangeListener(OnFocusChangeListener<Item> l) {
		listener = l;
	}

	public interface OnFocusChangeListener<Item extends OverlayItem> {

		void onFocusChanged(AbstractItemizedOverlay<Item> overlay, OverlayItem newFocus, int index);
	}

	public enum DrawableOrigin {
		BOTTOM, BOTTOM_LEFT
	};

}

/*
 * Draws one shared View for each geographic item on the map. setItems wraps the items. The first
 * draw of each item fills the view through setupView, lays it out at its preferred size and
 * renders it into a bitmap cached with that item. Later draws only project the item's point to
 * pixels, shift it by the origin and draw the cached bitmap. Touches are never consumed.
 */
package pl.valsaro.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.valsaro.map.GeographicalLocation;

/**
 * Instead of drawing bitmaps draw android Views on the map view.
 * 
 * @param <V>
 *            View class.
 * @param <Item>
 *            Item to be set on a view.
 */
public abstract class AbstractGroupedViewOverlay<V extends View, Item extends GeographicalLocation> extends
		AbstractOverlay
{
	/**
	 * Light weight class to store items together with their cached view bitmap.
	 */
	private static class ViewOverlayItem<I>
	{
		public I item;
		
		/**
		 * Null until the item is first drawn; it keeps the view as it was set up at that moment.
		 */
		public Bitmap viewCache;
	}
	
	/**
	 * List of overlay items.
	 */
	private final List<ViewOverlayItem<Item>> viewItems;
	
	/**
	 * Help Point object. Used to obtain proper coordinates on the screen.
	 */
	private final Point itemPosition = new Point();
	
	private final AbstractGroupedOverlay.ItemOrigin origin = AbstractGroupedOverlay.ItemOrigin.CENTER;
	
	/**
	 * Overlay view.
	 */
	private final V view;
	
	private boolean visible;
	
	public AbstractGroupedViewOverlay(final V view)
	{
		viewItems = new ArrayList<ViewOverlayItem<Item>>();
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.view = view;
		this.visible = true;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean isVisible) {
		this.visible = isVisible;
		getContainer().notifyOverlayChanged(this);
	}
	
	public void setItems(List<Item> items) {
		clear();
		if(items != null) {
			for(Item item : items) {
				ViewOverlayItem<Item> viewItem = new ViewOverlayItem<Item>();
				viewItem.item = item;
				viewItems.add(viewItem);
			}			
			getContainer().notifyOverlayChanged(this);
		}
	}
	
	public void clear() {
		// Bitmaps are recycled before the list is emptied, because clearViewsCache walks the list.
		clearViewsCache();
		viewItems.clear();
	}

	private void clearViewsCache() {
		for(ViewOverlayItem<Item> viewItem : viewItems) {
			if(viewItem.viewCache != null && !viewItem.viewCache.isRecycled()) {
				viewItem.viewCache.recycle();
			}
		}
		
	}
	
	@Override
	public void onDraw(final Canvas canvas)
	{
		if (visible) {
			for (ViewOverlayItem<Item> viewItem : viewItems)
			{
				drawCachedView(canvas, viewItem);
			}
		}

	}
	
	private void drawCachedView(final Canvas canvas, final ViewOverlayItem<Item> viewItem)
	{
		if (viewItem.viewCache == null)
		{
			setupView(view, viewItem.item);
			// Unspecified measure specs let the view report its own preferred size. Layout turns
			// that size into the width and height used for the bitmap.
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			viewItem.viewCache = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			final Canvas cacheCanvas = new Canvas(viewItem.viewCache);
			view.draw(cacheCanvas);
		}
		getContainer().getProjection().toPixels(viewItem.item.getGeoPoint(), itemPosition, getContainer().getLevel());
		final int saveCount = canvas.save();
		// itemPosition is reused for every item and holds the freshly projected point here, so the
		// origin shift is applied once per draw.
		applyOrgin(viewItem.viewCache);
		canvas.translate(itemPosition.x, itemPosition.y);
		canvas.drawBitmap(viewItem.viewCache, 0, 0, null);
		canvas.restoreToCount(saveCount);		
	}
	
	private void applyOrgin(final Bitmap bitmap)
	{
		if (origin == AbstractGroupedOverlay.ItemOrigin.BOTTOM_LEFT)
		{
			itemPosition.y -= bitmap.getHeight();
		}
		else if (origin == AbstractGroupedOverlay.ItemOrigin.BOTTOM_CENTER)
		{
			itemPosition.y -= bitmap.getHeight();
			itemPosition.x -= bitmap.getWidth() / 2;
		}
		else if (origin == AbstractGroupedOverlay.ItemOrigin.CENTER)
		{
			// Example for CENTER: a 40 by 20 bitmap projected at (100, 100) is drawn from (80,
			// 90), centred on the point.
			itemPosition.y -= bitmap.getHeight() / 2;
			itemPosition.x -= bitmap.getWidth() / 2;
		}
	}
	
	/**
	 * Called on the single shared view once per item before its bitmap is cached. It must
	 * therefore set every view property that varies between items.
	 */
	protected abstract void setupView(V view, Item item);
	
	@Override
	public boolean onTouchEvent(final float x, final float y, final int action)
	{
		return false;
	}
}

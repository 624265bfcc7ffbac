/*
 * Places one Android view on the map at a geographic point by rendering it into a bitmap once and
 * drawing that bitmap each frame. The bitmap is centered horizontally on the projected point, with
 * its top edge at the point. A touch inside the bitmap is moved into the view's own coordinates
 * and passed to the view. The cached bitmap is then dropped so that the next draw renders the view
 * again in its new state. setVisible, setLocation and a handled touch each notify the container so
 * it redraws.
 */
package pl.valsaro.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import pl.valsaro.map.GeoPoint;

public class ViewOverlay<V extends View> extends AbstractOverlay {
    private final V view;
    private final GeoPoint itemLocation = new GeoPoint();
    private final Point itemPosition = new Point();
    private static final String TAG = ViewOverlay.class.getSimpleName();
    private boolean visible;
    /**
     * Rendered image of the view; null means the next onDraw must measure, lay out and draw the
     * view again.
     */
    public Bitmap viewCache;


    public ViewOverlay(V view) {
        // Wrap-content params let the view take its size from its content when onDraw measures it
        // with unspecified specs.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.view = view;
        view.setClickable(true);
        view.setFocusable(true);
        visible = true;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        getContainer().notifyOverlayChanged(this);
    }

    public void setLocation(GeoPoint location) {
        itemLocation.setLongitude1e6(location.getLongitude1e6());
        itemLocation.setLatitude1e6(location.getLatitude1e6());
        // Dropping the bitmap makes the next onDraw render the view again.
        if (viewCache != null && !viewCache.isRecycled()) {
            viewCache.recycle();
            viewCache = null;
        }
        getContainer().notifyOverlayChanged(this);
    }

    @Override
    public boolean onTouchEvent(float x, float y, int action) {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (visible) {
            if (viewCache == null) {
                // Unspecified specs of size 0 let the view pick its natural size; layout then
                // fixes the width and height used for the bitmap and for centering.
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                viewCache = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(viewCache);
                view.draw(c);
            }
            // The projection writes the screen pixel of itemLocation at the current level into
            // itemPosition.
            getContainer().getProjection().toPixels(itemLocation, itemPosition, getContainer().getLevel());
            int saveCount = canvas.save();
            // Shifting left by half the width centers the bitmap; e.g. width 120 at x 400 draws
            // from 340 to 460.
            itemPosition.x = itemPosition.x - view.getWidth() / 2;
            canvas.translate(itemPosition.x, itemPosition.y);
            canvas.drawBitmap(viewCache, 0, 0, null);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result;
        getContainer().getProjection().toPixels(itemLocation, itemPosition, getContainer().getLevel());
        // Reverses the shift made in onDraw; with the point at x 400 and width 120, a tap at 350
        // gives dX 10.
        float dX = e.getX() - itemPosition.x + view.getWidth() / 2.0F;
        float dY = e.getY() - itemPosition.y;
        Log.v(TAG, "d " + dX + " " + dY);
        // Only points strictly inside count, so dX or dY equal to 0 or to the view size fall
        // through.
        if (inVisibleRegion(dX, dY)) {
            // A copy is moved so the caller's event keeps its coordinates, and the copy is
            // recycled after use.
            MotionEvent localEvent = MotionEvent.obtain(e);
            localEvent.setLocation(dX, dY);
            result = view.onTouchEvent(localEvent);
            localEvent.recycle();
            Log.v(TAG, "handled " + result);
            // Any change the touch made to the view shows only once the stale bitmap is dropped
            // and the view is redrawn.
            recycle();
            getContainer().notifyOverlayChanged(this);
        } else {
            result = super.onTouchEvent(e);
        }
        return result;
    }

    private void recycle() {
        if (viewCache != null) {
            if (!viewCache.isRecycled()) {
                viewCache.recycle();
            }
            viewCache = null;
        }
    }

    private boolean inVisibleRegion(float dX, float dY) {
        return dX > 0 && dX < view.getWidth() && dY > 0 && dY < view.getHeight();
    }
}

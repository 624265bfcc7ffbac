/*
 * Base type for map layers: each draws itself and answers touches, and reaches the map through a
 * container that must be set first.
 */
package pl.valsaro.map.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

abstract public class AbstractOverlay {

	private OverlayContainer container;

	public abstract void onDraw(Canvas canvas);

    public abstract boolean onTouchEvent(float x, float y, int action);
	
	/**
	 * Default for the MotionEvent form: it never consumes the event.
	 */
	public boolean onTouchEvent(MotionEvent motionEvent) {
		return false;
	}
	
	protected OverlayContainer getContainer() {
		// Null until setContainer is called.
		return container;
	}

	public void setContainer(OverlayContainer container) {
		this.container = container;
	}

}

/*
 * Draws a fixed bitmap centred horizontally near the bottom of the canvas, ignoring the map's
 * transform, and never handles touches.
 */
package pl.valsaro.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * LogoOverlay draws a logo bitmap centered near the bottom of the canvas.
 *
 */
public class LogoOverlay extends AbstractOverlay {

	private final Bitmap bitmap;

	private final Matrix matrix;

	public LogoOverlay(Bitmap bitmap) {
		this.bitmap = bitmap;

		this.matrix = new Matrix();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		// A new Matrix is the identity, so the logo stays at screen position.
		canvas.setMatrix(matrix);
		Rect bounds = canvas.getClipBounds();
		// The top edge sits 1.25 bitmap heights above the clip bottom. A 40px bitmap with bottom
		// 800 is drawn from 750 to 790, leaving a quarter-height gap.
		canvas.drawBitmap(bitmap, (bounds.left + bounds.right - bitmap.getWidth())/2, bounds.bottom - bitmap.getHeight() * 5 / 4, null);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(float x, float y, int action) {
		return false;
	}
}

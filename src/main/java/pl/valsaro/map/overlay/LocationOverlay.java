/*
 * Draws the location marker as SimpleOverlay does, plus a translucent circle whose radius scales
 * the stored accuracy by the map level.
 */
package pl.valsaro.map.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public class LocationOverlay extends SimpleOverlay {

	private final Paint accuracyPaint;
	private float accuracy;

	public LocationOverlay(Drawable locationDrawable) {
		super(locationDrawable);

		locationDrawable.setBounds(0, 0, locationDrawable.getIntrinsicWidth(), locationDrawable.getIntrinsicHeight());

		accuracyPaint = new Paint();
		accuracyPaint.setColor(0xFF84BCE4);
		accuracyPaint.setStrokeWidth(3);
		accuracyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		accuracyPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// Called after setColor, because setColor would reset the alpha; 96 of 255 makes the fill
		// translucent.
		accuracyPaint.setAlpha(96);
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	@Override
	public void onDrawAt(Canvas canvas, Drawable drawable, int x, int y) {
		// The centre is half the marker's height above the point, at the middle of the
		// bottom-anchored marker. The radius is accuracy / (level - 2), so accuracy 100 at level
		// 12 gives 10.
		canvas.drawCircle(x, y - drawable.getIntrinsicHeight() / 2, accuracy / (getContainer().getLevel() -2) , accuracyPaint);
		super.onDrawAt(canvas, drawable, x, y);
	}
}

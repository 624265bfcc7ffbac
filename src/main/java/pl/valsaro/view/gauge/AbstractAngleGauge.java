/*
 * Base for round needle gauges: a subclass constructor supplies the images, the value range and
 * the angle range, then sets a value. setValue clamps the value and converts it to a stored
 * rotation angle, and dispatchDraw paints the arrow at that angle and the pin over the centered
 * background and glass images. Both ranges must be set before setValue, because the angle is
 * computed only there. setGaugeResource must run before the first draw, which uses both bitmaps.
 */
package pl.valsaro.view.gauge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class AbstractAngleGauge extends RelativeLayout {

	private Bitmap pin;
	private Bitmap arrow;
	private int minAngle;
	private int maxAngle;
	private int minValue;
	private int maxValue;
	private int value;
	private int valueAngle;

	private final ImageView background;
	private final ImageView glass;

	public AbstractAngleGauge(Context context, AttributeSet attrs) {
		super(context, attrs);

		// add background and glass, both centered
		background = new ImageView(context);
		glass = new ImageView(context);
		addView(background);
		// The layout params are read only after addView, since RelativeLayout creates them when
		// the child is added; centering both images puts them on the same point.
		LayoutParams lp = (RelativeLayout.LayoutParams) background.getLayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		addView(glass);
		lp = (RelativeLayout.LayoutParams)glass.getLayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	protected void setGaugeResource(Context c, int backgroundRes, int glassRes, int pinRes, int arrowRes) {
		background.setBackgroundResource(backgroundRes);
		glass.setBackgroundResource(glassRes);
		pin = BitmapFactory.decodeResource(c.getResources(), pinRes);
		arrow = BitmapFactory.decodeResource(c.getResources(), arrowRes);
	}

	protected void setValueRange(int min, int max) {
		minValue = min;
		maxValue = max;
	}
	
	protected void setRange(int min, int max) {
		minAngle = min;
		maxAngle = max;
	}
	
	public int getValue() {
		return value;
	}

	/**
	 * Clamps to [minValue, maxValue], then interpolates with integer division over an angle span
	 * of 360 - (minAngle - maxAngle); maxValue must differ from minValue. For the fuel gauge
	 * (values 0 to 100, angles 225 and -45) the span is 90, so 50 gives 225 + 50*90/100 = 270.
	 */
	public void setValue(int val) {
		value = Math.min(Math.max(minValue, val), maxValue);
		valueAngle = minAngle + ((value - minValue) * (360 - (minAngle - maxAngle)) / (maxValue - minValue));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		drawArrow(canvas, valueAngle);
		drawPin(canvas);
	}
	
	// the pivot of the arrow lies at 181/254 of the background height
	private void drawPin(Canvas canvas) {
		int saveCount = canvas.save();
        
        // Centers the pin horizontally on the background and vertically on the pivot row; with a
        // background height of 254 that row is 181 pixels below its top.
        int centerX = background.getLeft() + (background.getWidth() - pin.getWidth()) / 2;
        int centerY = background.getTop() + (181*background.getHeight() / 254) - pin.getHeight() / 2;
        
        canvas.translate(centerX, centerY);
        canvas.drawBitmap(pin, 0, 0, null);

        canvas.restoreToCount(saveCount);
	}

	private void drawArrow(Canvas canvas, int angle) {
        int saveCount = canvas.save();
        
        int centerX = background.getLeft() + background.getWidth() / 2;
        int centerY = background.getTop() + (181*background.getHeight() / 254) - arrow.getHeight() / 2;

        canvas.translate(centerX, centerY);
        // Rotating about (0, half the arrow height) keeps the arrow's left-middle point on the
        // pivot while the rest of the bitmap swings around it; save and restoreToCount keep this
        // transform from reaching later drawing.
        canvas.rotate(angle, 0, arrow.getHeight() / 2.0f);
        
        canvas.drawBitmap(arrow, 0, 0, null);

        canvas.restoreToCount(saveCount);
	}
}

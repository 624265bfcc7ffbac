/*
 * Holds one shared red Paint, set up once when the class loads, that draws outlines and text for
 * debug marks.
 */
package pl.valsaro;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Paints for debug drawing.
 */
public class Debug {

	/** Red outline and text, for marking tiles and printing values over the map. */
	public static final Paint RED_PAINT = new Paint();

	static {
		// The style is STROKE, so shapes are outlined rather than filled, and the text size is 14.
		RED_PAINT.setColor(Color.RED);
		RED_PAINT.setStyle(Paint.Style.STROKE);
		RED_PAINT.setTextSize(14);
	}

	private Debug() {
	}
}

/*
 * Holds a static distance helper for integer points, computed in double precision.
 */
package pl.valsaro.utils;

public final class MathUtils {

	private MathUtils() {
		// prevent from initialization
	}

	/**
	 * Euclidean distance between (x1, y1) and (x2, y2), for example 5.0 for (0, 0) and (3, 4).
	 */
	public static double distance(int x1, int y1, int x2, int y2) {
		// Differences are taken in double so large coordinates cannot overflow.
		final double dx = (double) x2 - x1;
		final double dy = (double) y2 - y1;
		// The sum of squares is a double as well, so distances beyond the int range stay finite.
		return Math.sqrt(dx * dx + dy * dy);
	}
}

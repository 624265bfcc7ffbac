/*
 * Gives any Closeable a close that tolerates null and swallows IOException, so a failed close in a
 * finally block cannot replace an exception already thrown.
 */
package pl.valsaro.utils;

import java.io.Closeable;
import java.io.IOException;

public final class StreamUtils {

	private StreamUtils() {
		// prevent from initialization
	}

	/**
	 * Closes the stream if there is one. An IOException on close is swallowed.
	 */
	public static void closeStreamIfNotNull(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing more can be done with this stream
			}
		}
	}
}

/*
 * Produces random version 4 UUIDs as standard hyphenated strings.
 */
package pl.valsaro.utils;

import java.util.UUID;

public final class GUID {

	private GUID() {
		// prevent from initialization
	}

	/**
	 * A new random UUID, for example "3f2504e0-4f89-41d3-9a0c-0305e82c3301".
	 */
	public static String random() {
		return UUID.randomUUID().toString();
	}
}

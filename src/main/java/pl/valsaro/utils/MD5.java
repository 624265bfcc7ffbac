/*
 * Returns the MD5 hex digest of a string's UTF-8 bytes as 32 lowercase characters, reusing one
 * lazily created MessageDigest under the class lock.
 */
package pl.valsaro.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

	private static MessageDigest digest;

	private MD5() {
		// prevent from initialization
	}

	public static String get(final String input) {
		synchronized (MD5.class) {
			if (digest == null) {
				try {
					digest = MessageDigest.getInstance("MD5");
				} catch (final NoSuchAlgorithmException e) {
					throw new IllegalStateException("cannot create instance of md5", e);
				}
			}

			final byte[] bytes;

			try {
				bytes = input.getBytes("UTF-8");
			} catch (final UnsupportedEncodingException e) {
				throw new IllegalStateException("cannot convert text '" + input
						+ "' to bytes array", e);
			}

			final byte[] messageDigest = digest.digest(bytes);
			final BigInteger number = new BigInteger(1, messageDigest);

			// BigInteger drops leading zeros, so a digest that starts with byte 0x0a gives 31 hex
			// digits; padding to width 32 and replacing the spaces restores the leading zero.
			return String.format("%32s", number.toString(16)).replace(' ', '0');
		}
	}

}

package pl.valsaro.utils;

/**
 * Argument checks that throw IllegalArgumentException naming the offending parameter.
 */
public final class Validator {

	private Validator() {
		// prevent from initialization
	}

	/** Throw {@link IllegalArgumentException} if o is <code>null</code>
	 * 
	 * @param o
	 * @param parameter
	 */
	public static void throwIllegalArgumentExceptionIfNull(final Object o, final String parameter) {
		// For example, a null identifier gives "Parameter 'identifier' cannot be null ".
		if (o == null) {
			throw new IllegalArgumentException("Parameter '" + parameter + "' cannot be null ");
		}
	}
	
	/** Throw {@link IllegalArgumentException} if o is <code>null</code> or empty
	 * 
	 * @param o
	 * @param parameter
	 */
	public static void throwIllegalArgumentExceptionIfNullOrEmpty(final String o, final String parameter) {
		if (o == null || o.length() == 0) {
			throw new IllegalArgumentException("Parameter '" + parameter + "' cannot be null or empty ");
		}
	}

}

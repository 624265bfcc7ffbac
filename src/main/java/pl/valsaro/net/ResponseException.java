/*
 * Carries a numeric error code alongside either a message or a cause. Callers branch on
 * getErrorCode instead of parsing the message text.
 */
package pl.valsaro.net;

/**
 * A failed request, with one of the {@link NetworkErrors} codes.
 */
public class ResponseException extends Exception {

	private static final long serialVersionUID = 6102771469154235512L;

	private final int errorCode;

	public ResponseException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ResponseException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}

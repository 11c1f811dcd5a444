package ej.sni;

/**
 * Stand-in for the unchecked exception that a native throws to the application.
 */
public class NativeException extends RuntimeException {

	private final int errorCode;

	/**
	 * Creates the exception with an error code and a message.
	 */
	public NativeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}

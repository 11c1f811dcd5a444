package ej.sni;

import java.io.IOException;

/**
 * Stand-in for the I/O exception that a native throws to the application.
 */
public class NativeIOException extends IOException {

	private final int errorCode;

	/**
	 * Creates the exception with an error code and a message.
	 */
	public NativeIOException(int errorCode, String message) {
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

package ej.audio;

/**
 * Error types.
 */
public class AudioException {

	/**
	 * Specified device is unavailable.
	 */
	public static final int UNAVAILABLE_DEVICE = -1;

	/**
	 * The format is not supported.
	 */
	public static final int UNSUPPORTED_FORMAT = -2;

	/**
	 * Not enough memory.
	 */
	public static final int OUT_OF_MEMORY = -3;

	/**
	 * Other failure.
	 */
	public static final int UNSPECIFIED_OPEN_ERROR = -4;

	/**
	 * Only holds negative error codes passed to NativeIOException; it is not a Throwable and is
	 * never instantiated.
	 */
	private AudioException() {
		// Prevents instantiation.
	}
}

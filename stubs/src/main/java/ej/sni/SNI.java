package ej.sni;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native interface's helpers.
 */
public class SNI {

	private SNI() {
		// Prevents instantiation.
	}

	/**
	 * Returns the characters before the first 0 byte, or the whole array where there is none.
	 */
	public static String toJavaString(byte[] cString) {
		int length = 0;
		while (length < cString.length && cString[length] != 0) {
			length++;
		}
		return new String(cString, 0, length, StandardCharsets.ISO_8859_1);
	}
}

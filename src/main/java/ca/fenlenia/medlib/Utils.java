package ca.fenlenia.medlib;

import android.util.Log;

/**
 * Small helpers shared by the device classes: waits, byte logging and byte-to-number conversion.
 */
public class Utils {

	private static final String TAG = "Utils";

	/**
	 * Sleep for howlong milliseconds; 0 or less means no wait. An interrupt ends the wait and is
	 * logged under tag.
	 */
	public static void waitABit(int howlong, String tag) {
		if (howlong <= 0) {
			return;
		}
		try {
			Thread.sleep(howlong);
		} catch (InterruptedException e) {
			Log.w(tag, "wait interrupted", e);
		}
	}

	public static void waitABit(int howlong) {
		waitABit(howlong, TAG);
	}

	/**
	 * The first len bytes as hex pairs, e.g. "FE 08 F7". A len below 1 (a read's -1 at the end of
	 * a stream) gives an empty string.
	 */
	public static String hexString(byte[] b, int len) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				s.append(' ');
			}
			s.append(String.format("%02X", b[i] & 0xFF));
		}
		return s.toString();
	}

	/** The byte's eight bits, most significant first, e.g. "01001111". */
	public static String bitString(byte b) {
		StringBuilder s = new StringBuilder();
		for (int i = 7; i >= 0; i--) {
			s.append((b >> i) & 1);
		}
		return s.toString();
	}

	/**
	 * The bytes as one number, b[0] the most significant. With signed, the top bit of b[0] is the
	 * sign; without it the bytes are unsigned.
	 */
	public static int bytesToInteger(byte[] b, boolean signed) {
		int result = signed ? b[0] : b[0] & 0xFF;
		for (int i = 1; i < b.length; i++) {
			result = (result << 8) | (b[i] & 0xFF);
		}
		return result;
	}
}

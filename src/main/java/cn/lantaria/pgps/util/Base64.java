package cn.lantaria.pgps.util;

/**
 * Standard Base64 (with padding, no line breaks) for the text fields the app sends and receives.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String str) {
		return android.util.Base64.decode(str.trim(), android.util.Base64.DEFAULT);
	}
}

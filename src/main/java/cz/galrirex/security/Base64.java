/*
 * Encodes bytes as Base64 text on one line, since NO_WRAP keeps line breaks out of the result.
 */
package cz.galrirex.security;

/**
 * Base64 for WebView.loadData(..., "base64") and data: URIs, handed on to android.util.Base64.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}

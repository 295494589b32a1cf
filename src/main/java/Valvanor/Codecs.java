package Valvanor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

class Codecs {

	/**
	 * Base64 of the text's UTF-8 bytes, as used for HTTP basic authentication.
	 */
	public static String base64Encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}

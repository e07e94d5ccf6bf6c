// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.util.x4documents;

/**
 * MIME type checks.
 */
public final class MimeTypeUtils {

	private MimeTypeUtils() {
	}

	/**
	 * True for text/plain and text/html, parameters such as a charset aside.
	 */
	public static boolean isPlainTextOrHTML(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		String type = mimeType.split(";")[0].trim();
		return type.equalsIgnoreCase("text/plain") || type.equalsIgnoreCase("text/html");
	}
}

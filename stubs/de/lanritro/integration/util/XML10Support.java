// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.util;

/**
 * Keeps text within the characters that XML 1.0 allows.
 */
public final class XML10Support {

	private XML10Support() {
	}

	/**
	 * Drops every character outside #x9, #xA, #xD, #x20-#xD7FF, #xE000-#xFFFD and #x10000-#x10FFFF.
	 */
	public static String filterToValidXmlString(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder valid = new StringBuilder(text.length());
		text.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
				|| (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)).forEach(valid::appendCodePoint);
		return valid.toString();
	}
}

// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.util;

/**
 * String checks.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * True for null, empty and whitespace-only text.
	 */
	public static boolean isEmptyTrim(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotEmptyTrim(String text) {
		return !isEmptyTrim(text);
	}
}

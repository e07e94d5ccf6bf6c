/*
 * Static helpers: two non-blank input checks and three shared date formats.
 */
package de.lanritro.integration.adapter.imap;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Tools {
	public static boolean isValidEmailAddress(String address) {
		// Only checks for non-blank text containing '@', so "a@" passes and "user.example" fails.
		return (address != null && address.trim().length() > 0 && address.indexOf('@') > -1);
	}
	// Check that a string contains a value
	public static boolean isValidString(String s) {
		return (s != null && s.trim().length() > 0);
	}
	public static final SimpleDateFormat RFC822_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	/**
	 * Same pattern as the US format but with German day and month names.
	 */
	public static final SimpleDateFormat RFC822_DATE_FORMAT_GERMAN = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.GERMAN);
	/**
	 * Has no zone field, so parsed values use the default time zone.
	 */
	public static final SimpleDateFormat ISO_DATE_FORMAT_GERMAN = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMAN);
}

// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.logging.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * Messages from the properties file at a class path location (without ".properties").
 */
public final class ResourceBundle {

	private final Properties messages = new Properties();

	private final String path;

	private ResourceBundle(String path) {
		this.path = path;
		try (InputStream in = ResourceBundle.class.getClassLoader().getResourceAsStream(path + ".properties")) {
			if (in == null) {
				throw new MissingResourceException("No bundle " + path, path, "");
			}
			messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static ResourceBundle getInstance(String path) {
		return new ResourceBundle(path);
	}

	public String getString(String key) {
		String message = messages.getProperty(key);
		if (message == null) {
			throw new MissingResourceException("No key " + key + " in " + path, path, key);
		}
		return message;
	}
}

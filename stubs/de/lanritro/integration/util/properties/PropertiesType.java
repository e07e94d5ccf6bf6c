// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Formats of a properties file: TEXT (key=value lines) or XML (java.util.Properties XML).
 */
public enum PropertiesType {
	TEXT, XML;

	/**
	 * Reads the properties at the URL in the named format; a null or empty type means TEXT.
	 */
	public static Properties initNewProperties(URL url, String type) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = url.openStream()) {
			if (type != null && !type.isEmpty() && valueOf(type.trim().toUpperCase()) == XML) {
				properties.loadFromXML(in);
			} else {
				properties.load(in);
			}
		}
		return properties;
	}
}

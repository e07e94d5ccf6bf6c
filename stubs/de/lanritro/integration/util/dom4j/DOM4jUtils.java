// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.util.dom4j;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * dom4j helpers.
 */
public final class DOM4jUtils {

	private DOM4jUtils() {
	}

	/**
	 * Adds the attribute only for a value that is there (not null).
	 */
	public static void addTextAtttribute(Element element, String name, String value) {
		if (value != null) {
			element.addAttribute(name, value);
		}
	}

	public static Document createDocumentWithRootElement(String name) {
		Document doc = DocumentHelper.createDocument();
		doc.addElement(name);
		return doc;
	}
}

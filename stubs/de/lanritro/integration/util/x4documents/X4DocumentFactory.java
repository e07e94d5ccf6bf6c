// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Creates documents. A missing encoding means UTF-8, a missing MIME type text/plain (text/xml for
 * XML).
 */
public final class X4DocumentFactory {

	private static final String UTF_8 = StandardCharsets.UTF_8.name();

	private X4DocumentFactory() {
	}

	public static X4Document createX4Document(Document doc) {
		return createX4Document(doc, UTF_8, "text/xml");
	}

	/**
	 * Writes the document as XML in the given encoding.
	 */
	public static X4Document createX4Document(Document doc, String encoding, String mimeType) {
		String charset = encoding == null ? UTF_8 : encoding;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			XMLWriter writer = new XMLWriter(out, new OutputFormat("", false, charset));
			writer.write(doc);
			writer.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new X4Document(out.toByteArray(), charset, mimeType == null ? "text/xml" : mimeType);
	}

	public static X4Document createX4Document(String text, String encoding, String mimeType) {
		String charset = encoding == null ? UTF_8 : encoding;
		try {
			return createX4Document(text.getBytes(charset), charset, mimeType);
		} catch (UnsupportedEncodingException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static X4Document createX4Document(byte[] data, String encoding, String mimeType) {
		return new X4Document(data, encoding == null ? UTF_8 : encoding, mimeType == null ? "text/plain" : mimeType);
	}

	public static X4Document createX4Document(InputStream in, String encoding, String mimeType) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return createX4Document(out.toByteArray(), encoding, mimeType);
	}

	/**
	 * A text document of the exception and its stack trace.
	 */
	public static X4Document createX4Document(Exception e) {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		return createX4Document(text.toString(), UTF_8, "text/plain");
	}
}

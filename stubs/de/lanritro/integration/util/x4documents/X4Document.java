// Stands in for the integration server's API, which is not part of this project.
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The document passed between actions: its bytes, their character encoding and its MIME type.
 */
public class X4Document {

	private final byte[] data;

	private final String encoding;

	private final String mimeType;

	X4Document(byte[] data, String encoding, String mimeType) {
		this.data = data;
		this.encoding = encoding;
		this.mimeType = mimeType;
	}

	public byte[] getAsByteArray() {
		return data.clone();
	}

	public InputStream getAsInputStream() {
		return new ByteArrayInputStream(data);
	}

	public String getAsString() {
		return new String(data, Charset.forName(encoding));
	}

	public String getEncoding() {
		return encoding;
	}

	public String getMimeType() {
		return mimeType;
	}
}

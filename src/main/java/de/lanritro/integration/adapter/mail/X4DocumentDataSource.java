/*
 * Wraps an X4Document as an activation DataSource so that it can serve as mail content. Each
 * getInputStream call builds a new stream over the document's byte array. getOutputStream returns
 * a new buffer that this class does not keep.
 */
package de.lanritro.integration.adapter.mail;

import de.lanritro.integration.util.x4documents.X4Document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class X4DocumentDataSource implements DataSource {
	private X4Document x4Doc = null;
	private String name = null;

	public X4DocumentDataSource(String name, X4Document x4Doc) {
		super();
		if (x4Doc == null) {
			throw new NullPointerException("x4Doc is null.");
		}
		this.x4Doc = x4Doc;
		this.name = name;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(x4Doc.getAsByteArray());
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return new ByteArrayOutputStream();
	}

	@Override
	public String getContentType() {
		// A null or empty MIME type falls back to the generic binary type.
		if ((x4Doc.getMimeType() != null) && x4Doc.getMimeType().length() > 0) {
			return x4Doc.getMimeType();
		}
		return "application/octet-stream";
	}

	@Override
	public String getName() {
		// A null name is reported as "unknown.name".
		return (name != null) ? name : "unknown.name";
	}

}

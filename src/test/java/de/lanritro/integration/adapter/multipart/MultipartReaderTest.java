package de.lanritro.integration.adapter.multipart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.Runner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class MultipartReaderTest {

	private static final X4Document PARTS = X4DocumentFactory.createX4Document("--XYZ\r\n"
			+ "Content-Type: text/plain; charset=ISO-8859-1\r\n\r\nGr\u00fc\u00dfe\r\n--XYZ\r\n"
			+ "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n\r\nAAEC\r\n--XYZ\r\n"
			+ "Content-Type: text/html\r\n\r\n<p>three</p>\r\n--XYZ--\r\n", "ISO-8859-1", "multipart/mixed");

	/** One engine context and one action id, as for one action of a process. */
	private final EngineContext context = new EngineContext(1);

	private Runner.Result run(String operation, X4Document input, String... params) throws Exception {
		List<X4Document> inputs = input == null ? Collections.<X4Document>emptyList() : Collections.singletonList(input);
		return Runner.run(context, 1, MultipartReader.class.getName(), operation, Runner.parameters(params), inputs);
	}

	@Test
	void getDocument() throws Exception {
		Runner.Result binary = run("Get Document", PARTS, "index=1");
		assertEquals(1, binary.status);
		assertEquals("application/octet-stream", binary.document.getMimeType());
		assertArrayEquals(new byte[] { 0, 1, 2 }, binary.document.getAsByteArray());

		Runner.Result text = run("Get Document", PARTS, "index=0");
		assertEquals("ISO-8859-1", text.document.getEncoding());
		assertEquals("Gr\u00fc\u00dfe", text.document.getAsString());
		X4Document quoted = X4DocumentFactory.createX4Document("--XYZ\r\nContent-Type: text/plain; charset = \"ISO-8859-1\"\r\n\r\n"
				+ "Gr\u00fc\u00dfe\r\n--XYZ--\r\n", "ISO-8859-1", "multipart/mixed");
		assertEquals("ISO-8859-1", run("Get Document", quoted, "index=0").document.getEncoding());

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document><headers><header><name>Content-Type</name>"
				+ "<value>text/plain; charset=ISO-8859-1</value></header></headers><content encoding=\"base64\">R3L832U="
				+ "</content></document>", run("Get Document", PARTS, "index=0", "toXML=true").document.getAsString());
	}

	@Test
	void traverse() throws Exception {
		assertEquals("Gr\u00fc\u00dfe", run("Traverse", PARTS).document.getAsString());
		assertArrayEquals(new byte[] { 0, 1, 2 }, run("Traverse", PARTS).document.getAsByteArray());
		Runner.Result last = run("Traverse", PARTS, "toXML=true");
		assertEquals(1, last.status);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document><headers><header><name>Content-Type</name>"
				+ "<value>text/html</value></header></headers><content encoding=\"base64\">PHA+dGhyZWU8L3A+</content></document>",
				last.document.getAsString());

		Runner.Result end = run("Traverse", PARTS);
		assertEquals(0, end.status);
		assertNull(end.document);
		assertEquals("Gr\u00fc\u00dfe", run("Traverse", PARTS).document.getAsString());
	}

	@Test
	void errors() throws Exception {
		Runner.Result past = run("Get Document", PARTS, "index=3");
		assertEquals(-1, past.status);
		assertEquals("No such part.", past.document.getAsString());

		Runner.Result noInput = run("Traverse", null);
		assertEquals(-1, noInput.status);
		assertEquals("No Input.", noInput.document.getAsString());

		assertEquals("No input.", run("Get Document", null).document.getAsString());
		Runner.Result notMultipart = run("Traverse", X4DocumentFactory.createX4Document("plain", "UTF-8", "text/plain"));
		assertEquals(-1, notMultipart.status);
		assertEquals("Input no multipart message.", notMultipart.document.getAsString());
		Runner.Result next = run("Traverse", PARTS);
		assertEquals(1, next.status);
		assertEquals("Gr\u00fc\u00dfe", next.document.getAsString());
	}
}

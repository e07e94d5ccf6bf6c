package de.lanritro.integration.adapter.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.Runner;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

class MSGConverterTest {

	private static void put(DirectoryEntry dir, String property, byte[] data) throws Exception {
		dir.createDocument("__substg1.0_" + property, new ByteArrayInputStream(data));
	}

	private static void put(DirectoryEntry dir, String id, String text) throws Exception {
		put(dir, id + "001E", text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** An Outlook message with a file attachment and an embedded message, in the streams msgparser reads. */
	private static byte[] msg() throws Exception {
		POIFSFileSystem fs = new POIFSFileSystem();
		DirectoryEntry root = fs.getRoot();
		put(root, "0037", "Hello");
		put(root, "0042", "Me");
		put(root, "0C1F", "me@localhost");
		put(root, "3001", "User");
		put(root, "0076", "user@localhost");
		put(root, "1000", "the body");
		put(root, "007D", "X-Mailer: test");
		DirectoryEntry file = root.createDirectory("__attach_version1.0_#00000000");
		put(file, "3707", "a.txt");
		put(file, "370E", "text/plain");
		put(file, "37010102", "attached".getBytes(StandardCharsets.US_ASCII));
		DirectoryEntry inner = root.createDirectory("__attach_version1.0_#00000001").createDirectory("__substg1.0_3701000D");
		put(inner, "0037", "Inner");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fs.writeFilesystem(out);
		return out.toByteArray();
	}

	private static Runner.Result convert(byte[] input) throws Exception {
		return Runner.run(new EngineContext(1), 1, MSGConverter.class.getName(), "Convert", Collections.emptyMap(),
				Collections.singletonList(X4DocumentFactory.createX4Document(input, null, "application/vnd.ms-outlook")));
	}

	@Test
	void convert() throws Exception {
		Runner.Result result = convert(msg());

		assertEquals(1, result.status);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mail><from>Me<email>me@localhost</email></from>"
				+ "<to>User<email>user@localhost</email></to><subject>Hello</subject><headers>X-Mailer: test</headers>"
				+ "<body>dGhlIGJvZHk=</body><attachments><attachment filename=\"a.txt\" mimetype=\"text/plain\" size=\"8\">"
				+ "YXR0YWNoZWQ=</attachment><mail><from/><to/><subject>Inner</subject><attachments/></mail></attachments></mail>",
				result.document.getAsString());
	}

	@Test
	void brokenInputGivesAnErrorDocument() throws Exception {
		Runner.Result result = convert("not an Outlook message".getBytes(StandardCharsets.US_ASCII));

		assertEquals(-1, result.status);
		assertTrue(result.document.getAsString().startsWith("java.io.IOException"), result.document.getAsString());
	}
}

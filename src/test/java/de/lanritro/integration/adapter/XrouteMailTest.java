/*
 * Tests the mail adapter's send and receive actions end to end against an in-memory GreenMail
 * server: each test sends through SMTP on port 3025, then checks what arrived or reads it back
 * through POP3 on port 3110. Most calls go through the runner, so results come back as a status (1
 * for success, -1 for an error) plus an optional document that holds the received mail as XML or
 * the error text. The S/MIME tests build PKCS12 key stores with TestKeys, and the same store
 * serves both sending and receiving.
 */
package de.lanritro.integration.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.lanritro.integration.adapter.mail.TestKeys;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.Runner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class XrouteMailTest {

	/**
	 * One account, login "user" with password "secret", backs both POP3 reads and the SMTP
	 * authentication test; the count and index assertions below assume each test starts with an
	 * empty server.
	 */
	@RegisterExtension
	static final GreenMailExtension MAIL = new GreenMailExtension(ServerSetupTest.SMTP_POP3)
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("user@localhost", "user", "secret"));

	/**
	 * Defaults for every send; a test's own parameters are merged over these, so a test can blank
	 * or replace any of them.
	 */
	private static final String[] SMTP = { "smtp=127.0.0.1", "smtpPort=3025", "from=me@localhost" };

	private static final String[] POP3 = { "pop3=127.0.0.1", "pop3Port=3110", "login=user", "password=secret" };

	/** Runs one action of XrouteMail, as the runner does. */
	private static Runner.Result run(String action, List<X4Document> inputs, String[] defaults, String... params)
			throws Exception {
		// Defaults go in first and putAll lets the test's parameters override them, which is how a
		// test passes "from=" to simulate a missing sender.
		Map<String, String> map = Runner.parameters(defaults);
		map.putAll(Runner.parameters(params));
		return Runner.run(new EngineContext(1), 1, XrouteMail.class.getName(), action, map, inputs);
	}

	private static Runner.Result send(List<X4Document> inputs, String... params) throws Exception {
		return run("send", inputs, SMTP, params);
	}

	private static Runner.Result send(String... params) throws Exception {
		return send(Collections.<X4Document>emptyList(), params);
	}

	private static Runner.Result receive(String... params) throws Exception {
		return run("receive", Collections.<X4Document>emptyList(), POP3, params);
	}

	private static X4Document text(String text, String mimeType) {
		// Text inputs are always UTF-8 encoded, so umlauts and HTML bodies survive the round trip.
		return X4DocumentFactory.createX4Document(text, "UTF-8", mimeType);
	}

	@Test
	void send() throws Exception {
		Runner.Result result = send("to=user@localhost", "cc=a@localhost;b@localhost", "bcc=c@localhost",
				"replyTo=reply@localhost", "sender=sender@localhost", "subject=Grüße", "body=<b>Grüße</b>", "charset=UTF-8",
				"mimeTypeBody=text/html", "priority=1");

		// A send that succeeds returns status 1 and no document.
		assertEquals(1, result.status);
		assertNull(result.document);
		// GreenMail keeps one copy per delivered recipient: the To address, the two CC addresses
		// split from "a@localhost;b@localhost", and the BCC address make four.
		assertEquals(4, MAIL.getReceivedMessages().length);
		MimeMessage mail = MAIL.getReceivedMessagesForDomain("user@localhost")[0];
		assertEquals("Grüße", mail.getSubject());
		assertEquals("me@localhost", mail.getFrom()[0].toString());
		assertEquals("sender@localhost", mail.getSender().toString());
		assertEquals("reply@localhost", mail.getReplyTo()[0].toString());
		assertEquals("[a@localhost, b@localhost]", Arrays.toString(mail.getRecipients(RecipientType.CC)));
		assertEquals("1", mail.getHeader("X-Priority")[0]);
		assertTrue(mail.getContentType().startsWith("text/html; charset=UTF-8"), mail.getContentType());
		assertEquals("<b>Grüße</b>", mail.getContent());
	}

	@Test
	void sendWithSmtpAuthentication() throws Exception {
		// Wrong credentials make the send fail with -1; the count below shows that nothing was
		// delivered by the failed attempt.
		assertEquals(-1, send("to=user@localhost", "body=x", "login=user", "password=wrong").status);
		assertEquals(1, send("to=user@localhost", "body=x", "login=user", "password=secret").status);
		assertEquals(1, MAIL.getReceivedMessages().length);
	}

	@Test
	void sendAttachmentsAndTakeTheBodyFromAnInput() throws Exception {
		X4Document pdf = X4DocumentFactory.createX4Document(new byte[] { 37, 80, 0, -1 }, "UTF-8", "application/pdf");
		// The body parameter becomes part 0, and the inputs follow as attachments named in order
		// by the semicolon list, which gives three parts.
		assertEquals(1, send(Arrays.asList(text("first", "text/plain"), pdf), "to=user@localhost", "body=the body",
				"documentname=a.txt;b.pdf").status);
		// With no body parameter, the text input becomes the body part even though the PDF input
		// comes first.
		assertEquals(1, send(Arrays.asList(pdf, text("input body", "text/plain")), "to=user@localhost").status);

		Multipart withBody = (Multipart) MAIL.getReceivedMessages()[0].getContent();
		assertEquals(3, withBody.getCount());
		assertEquals("the body", withBody.getBodyPart(0).getContent());
		assertEquals("a.txt", withBody.getBodyPart(1).getFileName());
		assertEquals("first", withBody.getBodyPart(1).getContent());
		assertEquals("b.pdf", withBody.getBodyPart(2).getFileName());
		Multipart fromInput = (Multipart) MAIL.getReceivedMessages()[1].getContent();
		assertEquals("input body", fromInput.getBodyPart(0).getContent());
		assertTrue(fromInput.getBodyPart(1).isMimeType("application/pdf"));
	}

	@Test
	void sendFromDirectory(@TempDir Path dir) throws Exception {
		for (String name : new String[] { "1.txt", "2.txt", "3.txt", "4.pdf" }) {
			Files.write(dir.resolve(name), name.getBytes(StandardCharsets.UTF_8));
		}
		// Three .txt files match the filter, but file_limit=2 caps the attachments, so the mail
		// has the body plus two text files and the PDF is never included.
		assertEquals(1, send("to=user@localhost", "body=files", "input_type=directory", "dir=" + dir, "filter=*.txt",
				"file_limit=2").status);

		Multipart parts = (Multipart) MAIL.getReceivedMessages()[0].getContent();
		assertEquals(3, parts.getCount());
		// The file names are only matched by pattern because the code does not fix which two of
		// the three files get picked.
		assertTrue(parts.getBodyPart(1).getFileName().matches("\\d\\.txt"));
		assertTrue(parts.getBodyPart(2).getFileName().matches("\\d\\.txt"));
	}

	@Test
	void sendEml() throws Exception {
		X4Document eml = text("From: old@localhost\r\nTo: old@localhost\r\nSubject: old\r\n\r\nthe eml body\r\n",
				"message/rfc822");
		// With EML=true the message/rfc822 input is sent as the mail itself, but the subject
		// parameter and the configured sender replace its own headers.
		assertEquals(1, send(Collections.singletonList(eml), "to=user@localhost", "subject=new", "EML=true").status);

		MimeMessage mail = MAIL.getReceivedMessages()[0];
		assertEquals("new", mail.getSubject());
		assertEquals("me@localhost", mail.getFrom()[0].toString());
		assertEquals("the eml body", ((String) mail.getContent()).trim());
	}

	@Test
	void sendAndReceiveSmime(@TempDir Path dir) throws Exception {
		String keys = "Pkcs12=" + TestKeys.create(dir);
		// Each row is one kind of S/MIME mail: encrypted only, signed only, and encrypted and
		// signed; they arrive in this order.
		String[][] kinds = { { "encrypt=true", "sign=false" }, { "encrypt=false", "sign=true" }, { "encrypt=true", "sign=true" } };
		for (String[] kind : kinds) {
			assertEquals(1, send("to=user@localhost", "body=secret text", kind[0], kind[1], keys, "passphrase=secret",
					"publicKeyAlias=mail", "privateKeyAlias=mail").status);
		}
		// Encryption alone gives an application/pkcs7-mime message, and signing alone gives
		// multipart/signed.
		assertTrue(MAIL.getReceivedMessages()[0].isMimeType("application/pkcs7-mime"));
		assertTrue(MAIL.getReceivedMessages()[1].isMimeType("multipart/signed"));

		// Each receive reads the first message in the mailbox, and delete=true removes it, so the
		// loop reads the three mails in the order they were sent and uses the matching decrypt and
		// verify settings.
		for (String[] kind : kinds) {
			Runner.Result result = receive("delete=true", kind[0], kind[1], keys, "passphrase=secret");
			assertEquals(1, result.status);
			assertTrue(result.document.getAsString().contains("<content>secret text</content>"), result.document.getAsString());
		}

		assertEquals(1, send("to=user@localhost", "body=secret text", "encrypt=true", keys, "passphrase=secret",
				"publicKeyAlias=mail").status);
		// The key store has no entry "other", so decryption has no private key; the result is
		// status -1 with the exception text as the document.
		Runner.Result noKey = receive("encrypt=true", keys, "passphrase=secret", "privateKeyAlias=other");
		assertEquals(-1, noKey.status);
		assertTrue(noKey.document.getAsString().startsWith("java.lang.NullPointerException"), noKey.document.getAsString());
	}

	@Test
	void receiveSmimeOfAnUntrustedSignerGivesNoContent(@TempDir Path dir) throws Exception {
		Path mail = TestKeys.create(dir);
		String other = "Pkcs12=" + TestKeys.createOther(dir, mail);
		// The signing key "other" is self-signed and absent from the receiver's store "mail", so
		// no certificate path leads to any of the receiver's certificates.
		assertEquals(1, send("to=user@localhost", "body=other text", "sign=true", other, "passphrase=secret",
				"privateKeyAlias=other").status);
		// The other store holds the certificate of "mail", so it can encrypt to the receiver while
		// still signing with the untrusted key.
		assertEquals(1, send("to=user@localhost", "body=other text", "encrypt=true", "sign=true", other,
				"passphrase=secret", "publicKeyAlias=mail", "privateKeyAlias=other").status);

		for (String encrypt : new String[] { "encrypt=false", "encrypt=true" }) {
			// The receive still succeeds with status 1, but the content of a mail whose signer is
			// not trusted is left out of the document.
			Runner.Result result = receive("delete=true", encrypt, "sign=true", "Pkcs12=" + mail, "passphrase=secret");
			assertEquals(1, result.status);
			assertFalse(result.document.getAsString().contains("other text"), result.document.getAsString());
		}
	}

	@Test
	void receiveAnAttachedMessage() throws Exception {
		X4Document eml = text("Subject: inner\r\n\r\ninner body\r\n", "message/rfc822");
		// The message/rfc822 input is attached as part 2 under the name in.eml, after the body
		// part "see".
		assertEquals(1, send(Collections.singletonList(eml), "to=user@localhost", "body=see", "documentname=in.eml").status);

		String xml = receive().document.getAsString();
		assertTrue(xml.matches("(?s).*<part number=\"2\" type=\"message/rfc822\" name=\"in.eml\">.*Subject: inner.*inner body.*"), xml);
	}

	@Test
	void receiveTheFirstMessage() throws Exception {
		// GreenMail sends these directly over SMTP, so the first mail in the mailbox is "first".
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "first", "one", ServerSetupTest.SMTP);
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "second", "two", ServerSetupTest.SMTP);

		Runner.Result first = receive();
		assertEquals(1, first.status);
		// The XML lists each address as a numbered element, with the recipient type on <to>, then
		// the subject, the send date and the content.
		assertTrue(first.document.getAsString().matches("(?s)<\\?xml.*<mailbox><mail><from number=\"1\"><email>a@localhost</email>"
				+ "</from><to number=\"1\" type=\"to\"><email>user@localhost</email></to>.*<subject>first</subject>"
				+ "<send_date>.*<content>one\\s*</content></mail></mailbox>"), first.document.getAsString());
		// The earlier receive did not delete, so this one returns "first" again, with its content
		// Base64-encoded, and then deletes it.
		assertTrue(receive("base64=true", "delete=true").document.getAsString().contains("<content encoding=\"base64\">b25l"));
		// Only "second" is left now.
		assertTrue(receive().document.getAsString().contains("<subject>second</subject>"));
	}

	@Test
	void receiveEml() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "raw", "raw body", ServerSetupTest.SMTP);

		Runner.Result result = receive("EML=true");
		assertEquals(1, result.status);
		assertEquals("message/rfc822", result.document.getMimeType());
		// EML=true returns the raw message with its CRLF header lines and a blank line before the
		// body, instead of XML.
		assertTrue(result.document.getAsString().matches("(?s).*Subject: raw\r\n.*\r\n\r\nraw body.*"));
	}

	@Test
	void staticSendMailUsesPort25() throws Exception {
		// sendMail takes no port argument, so the test runs a separate server on port 25 and stops
		// it in finally to free the port even when an assertion fails.
		GreenMail port25 = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		port25.start();
		try {
			XrouteMail.sendMail("me@localhost", "user@localhost", "static", null, null, "static body", "127.0.0.1");
			assertEquals("static", port25.getReceivedMessages()[0].getSubject());
		} finally {
			port25.stop();
		}
	}

	@Test
	void missingOrInvalidParametersGiveAnErrorDocument() throws Exception {
		// Each pair is an override and a text the error document must contain; an address without
		// a domain is reported the same way as an empty sender, and encryption without a key store
		// fails on the Pkcs12 check.
		String[][] cases = { { "from=", "Missing parameter from." }, { "from=nobody", "Missing parameter from." },
				{ "to=nobody", "requires at least one of parameters" }, { "smtp=", "Missing parameter smtp." },
				{ "input_type=directory", "Missing parameter dir." },
				{ "encrypt=true", "Pkcs12Exception: Pkcs12 parameter is required" } };
		for (String[] c : cases) {
			Runner.Result result = send("to=user@localhost", "body=x", c[0]);
			assertEquals(-1, result.status, c[0]);
			assertTrue(result.document.getAsString().contains(c[1]), result.document.getAsString());
		}
		for (String param : new String[] { "pop3", "login", "password" }) {
			// An empty value counts as missing, and the whole document is the message.
			Runner.Result result = receive(param + "=");
			assertEquals(-1, result.status);
			assertEquals("Missing parameter " + param + ".", result.document.getAsString());
		}
		// None of the failing sends delivered anything, so each check stops the send before any
		// mail goes out.
		assertEquals(0, MAIL.getReceivedMessages().length);
	}

	@Test
	void unsupportedAction() throws Exception {
		// An action name the adapter does not know gives -1 and a fixed message.
		Runner.Result result = run("forward", Collections.<X4Document>emptyList(), SMTP);
		assertEquals(-1, result.status);
		assertEquals("Unsupported operation", result.document.getAsString());
	}

	@Test
	void propertiesUrlReplacesTheBuiltProperties(@TempDir Path dir) throws Exception {
		Path properties = dir.resolve("smtp.properties");
		Files.write(properties, "mail.smtp.host=127.0.0.1\nmail.smtp.port=3025\n".getBytes(StandardCharsets.UTF_8));

		// smtpPort=1 would make the send fail, so success shows that the properties file replaces
		// the properties built from the parameters; the host and port 3025 come from the file.
		assertEquals(1, send("to=user@localhost", "body=x", "smtpPort=1", "propertiesUrl=" + properties.toUri()).status);
		assertEquals("x", ((String) MAIL.getReceivedMessages()[0].getContent()).trim());
	}
}

/*
 * Tests the IMAP adapter's operations (list, receive, receive EML, copy, move, delete, set flag)
 * against GreenMail's SMTP, IMAP and IMAPS servers. Most tests first deliver mail over SMTP,
 * either with GreenMailUtil or through the mail adapter's send action, then run one operation by
 * name through the runner with connection defaults for the test account and check its status and
 * XML document. Statuses are 1 for success, 0 when no matching message is found and -1 for a
 * failed copy or move; a missing parameter or a failed connection instead throws
 * AdapterExecutionException. Some tests build an Adapter directly and fill its ConfigurationBean
 * so that several operations share one instance, or they check folders through GreenMail's own
 * host manager. The last test checks the address-parsing helper on its own.
 */
package de.lanritro.integration.adapter.imap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.mail.imap.IMAPStore;

import de.lanritro.integration.adapter.XrouteMail;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.imap.util.MailboxListHelper;
import de.lanritro.integration.adapter.mail.TestKeys;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.server.Runner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.extension.RegisterExtension;

class AdapterTest {

	/**
	 * The IMAP test port 3143 and the IMAPS test port 3993 used below are GreenMail's test ports;
	 * SMTP on 3025 delivers the mail.
	 */
	@RegisterExtension
	static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.IMAP, ServerSetupTest.IMAPS })
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("user@localhost", "user", "secret"));

	/**
	 * One engine context per test instance, passed to every run; its process id also forms part of
	 * the key for the cached session used later.
	 */
	private final EngineContext context = new EngineContext(7);

	/** Runs one operation of the adapter against the test server, as the runner does. */
	private Runner.Result run(String operation, String... params) throws Exception {
		// Connection defaults come first, and the test's parameters are merged over them, so a
		// test can override the port or blank out the login.
		Map<String, String> map = Runner.parameters("imapServer=127.0.0.1", "port=3143", "login=user", "password=secret");
		map.putAll(Runner.parameters(params));
		return Runner.run(context, 1, Adapter.class.getName(), operation, map, Collections.emptyList());
	}

	@Test
	void listMessages() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "first", "one", ServerSetupTest.SMTP);
		GreenMailUtil.sendTextEmail("user@localhost", "b@localhost", "second", "two", ServerSetupTest.SMTP);

		Runner.Result all = run("List Messages", "folder=INBOX");
		String xml = all.document.getAsString();
		assertEquals(1, all.status);
		// A MessageID is the folder name, a slash and the Message-ID header in angle brackets,
		// which are escaped in the XML; flags are attributes, and a new mail is unseen.
		assertTrue(xml.matches("(?s)<\\?xml.*<list><mail MessageID=\"INBOX/&lt;.*UID=\"1\"><from>a@localhost</from>"
				+ "<to type=\"to\">user@localhost</to>.*<subject>first</subject>.*<size>.*<flags .*seen=\"false\".*"), xml);
		assertTrue(xml.contains("<subject>second</subject>"), xml);

		// maxMessages=1 keeps only the first mail in folder order.
		String one = run("List Messages", "folder=INBOX", "maxMessages=1").document.getAsString();
		assertTrue(one.contains("<subject>first</subject>") && !one.contains("second"), one);
	}

	/**
	 * Reads or creates the folder directly in GreenMail's store, so tests can set up and inspect
	 * folders without the adapter.
	 */
	private MailFolder folder(String name) throws Exception {
		GreenMailUser user = MAIL.getUserManager().getUser("user");
		MailFolder existing = MAIL.getManagers().getImapHostManager().getFolder(user, name);
		return existing != null ? existing : MAIL.getManagers().getImapHostManager().createMailbox(user, name);
	}

	/**
	 * Lists INBOX and returns the MessageID of the mail at the given zero-based position,
	 * unescaped so it can be passed back as a parameter; for index 1 the matcher must find two
	 * IDs, or the assert fails.
	 */
	private String messageIdOf(int index) throws Exception {
		String list = run("List Messages", "folder=INBOX").document.getAsString();
		// The character class stops at the first ampersand, which is the escaped closing bracket,
		// so this works only for IDs that contain no ampersand.
		Matcher id = Pattern.compile("MessageID=\"(INBOX/&lt;[^&]*&gt;)\"").matcher(list);
		for (int i = 0; i <= index; i++) {
			assertTrue(id.find(), list);
		}
		return id.group(1).replace("&lt;", "<").replace("&gt;", ">");
	}

	@Test
	void receiveMessageByMessageIdAndByUid() throws Exception {
		GreenMailUtil.sendAttachmentEmail("user@localhost", "a@localhost", "files", "see the file", new byte[] { 0, 1, 2 },
				"application/octet-stream", "data.bin", "the data", ServerSetupTest.SMTP);

		Runner.Result byId = run("Receive Message", "messageID=" + messageIdOf(0));
		String xml = byId.document.getAsString();
		assertEquals(1, byId.status);
		// Text parts are written as text, and binary attachments are Base64-encoded along with
		// their type and file name.
		assertTrue(xml.matches("(?s).*<mailbox><mail><from number=\"1\"><email>a@localhost</email></from>"
				+ "<to number=\"1\" type=\"to\"><email>user@localhost</email></to>.*<subject>files</subject>.*"
				+ "<multipart><part number=\"1\"[^>]*>see the file</part>"
				+ "<part number=\"2\" type=\"application/octet-stream\" name=\"data.bin\" encoding=\"base64\">AAEC</part>.*"), xml);
		// Receiving a message marks it as seen on the server.
		assertTrue(run("List Messages", "folder=INBOX").document.getAsString().contains("seen=\"true\""));

		// With base64=true even the text part is encoded.
		Runner.Result byUid = run("Receive Message", "srcFolder=INBOX", "uid=1", "base64=true");
		assertTrue(byUid.document.getAsString().contains("encoding=\"base64\">c2VlIHRoZSBmaWxl</part>"));
	}

	@Test
	void receiveSmimeMessage(@TempDir Path dir) throws Exception {
		String keys = TestKeys.create(dir).toString();
		Map<String, String> send = Runner.parameters("from=me@localhost", "to=user@localhost", "subject=secret",
				"body=the plain text", "smtp=127.0.0.1", "smtpPort=3025", "encrypt=true", "sign=true", "Pkcs12=" + keys,
				"passphrase=secret", "publicKeyAlias=mail", "privateKeyAlias=mail");
		assertEquals(1, Runner.run(context, 1, XrouteMail.class.getName(), "send", send, Collections.emptyList()).status);

		// The receive side names the key with "alias", whereas the send side uses publicKeyAlias
		// and privateKeyAlias.
		Runner.Result result = run("Receive Message", "srcFolder=INBOX", "uid=1", "encrypt=true", "sign=true",
				"Pkcs12=" + keys, "passphrase=secret", "alias=mail");
		assertEquals(1, result.status);
		assertTrue(result.document.getAsString().contains(">the plain text</content>"), result.document.getAsString());
	}

	@Test
	void receiveSmimeOfAnUntrustedSignerGivesNoContent(@TempDir Path dir) throws Exception {
		Path mail = TestKeys.create(dir);
		String other = "Pkcs12=" + TestKeys.createOther(dir, mail);
		String[] kinds = { "encrypt=false", "encrypt=true" };
		for (String encrypt : kinds) {
			Map<String, String> send = Runner.parameters("from=me@localhost", "to=user@localhost", "body=other text",
					"smtp=127.0.0.1", "smtpPort=3025", encrypt, "sign=true", other, "passphrase=secret",
					"publicKeyAlias=mail", "privateKeyAlias=other");
			assertEquals(1, Runner.run(context, 1, XrouteMail.class.getName(), "send", send, Collections.emptyList()).status);
		}

		// Mails got UIDs 1 and 2 in send order, so kinds[uid - 1] picks the settings each was sent
		// with; the untrusted signer's text must not appear in either, yet the status is 1.
		for (int uid = 1; uid <= kinds.length; uid++) {
			Runner.Result result = run("Receive Message", "srcFolder=INBOX", "uid=" + uid, kinds[uid - 1], "sign=true",
					"Pkcs12=" + mail, "passphrase=secret");
			assertEquals(1, result.status);
			assertFalse(result.document.getAsString().contains("other text"), result.document.getAsString());
		}
	}

	/** An adapter with its bean filled for the test server, for more than one operation. */
	private Adapter adapter(Status status) {
		// Set before the adapter is created, because the adapter is not run through the runner,
		// which would otherwise supply the context.
		ProcessContext.setEngineContext(context);
		Adapter adapter = new Adapter();
		adapter.init(status, 1);
		// Filling the bean directly stands in for the parameter map, so the same adapter and bean
		// can be changed between operations.
		ConfigurationBean bean = (ConfigurationBean) adapter.getConfigurationBean();
		bean.setImapServer("127.0.0.1");
		bean.setPort("3143");
		bean.setLogin("user");
		bean.setPassword("secret");
		return adapter;
	}

	@Test
	void receiveAnAttachedMessageUnparsed() throws Exception {
		Map<String, String> send = Runner.parameters("from=me@localhost", "to=user@localhost", "body=see",
				"smtp=127.0.0.1", "smtpPort=3025", "documentname=in.eml");
		X4Document eml = X4DocumentFactory.createX4Document("Subject: inner\r\n\r\ninner body\r\n", "UTF-8", "message/rfc822");
		assertEquals(1, Runner.run(context, 1, XrouteMail.class.getName(), "send", send, Collections.singletonList(eml)).status);

		Adapter adapter = adapter(new Status());
		ConfigurationBean bean = (ConfigurationBean) adapter.getConfigurationBean();
		bean.setSrcFolder("INBOX");
		bean.setUid("1");
		// With attached-message parsing off, the attached mail is written as a raw message/rfc822
		// part with its headers as text.
		bean.setDisableAttachedMessageParsing(true);
		String xml = adapter.doReceiveMessage(null).getAsString();
		assertTrue(xml.matches("(?s).*<part number=\"2\" type=\"message/rfc822\" name=\"in.eml\">.*Subject: inner.*inner body.*"), xml);
	}

	@Test
	void aSecondOperationOnTheSameAdapterUsesItsFolder() throws Exception {
		folder("Archive");
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "in the inbox", "body", ServerSetupTest.SMTP);

		Status status = new Status();
		Adapter adapter = adapter(status);
		ConfigurationBean bean = (ConfigurationBean) adapter.getConfigurationBean();
		bean.setFolder("INBOX");
		assertTrue(adapter.doListMessages(null).getAsString().contains("in the inbox"));
		// Changing the bean's folder on the same instance must take effect; the second list reads
		// the empty Archive folder.
		bean.setFolder("Archive");
		assertFalse(adapter.doListMessages(null).getAsString().contains("in the inbox"));
		// The Status given to init still reads 0 after both direct calls.
		assertEquals(0, status.getStatus());
	}

	@Test
	void receiveEmlMessage() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "raw", "raw body", ServerSetupTest.SMTP);

		Runner.Result result = run("Receive EML Message", "srcFolder=INBOX", "uid=1");
		assertEquals(1, result.status);
		assertEquals("message/rfc822", result.document.getMimeType());
		// Parsing the document back into a MimeMessage shows it is a complete message with headers
		// and body.
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), result.document.getAsInputStream());
		assertEquals("raw", mail.getSubject());
		assertEquals("raw body", mail.getContent());
	}

	@Test
	void copyMessage() throws Exception {
		folder("Archive");
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "copied", "one", ServerSetupTest.SMTP);

		// Copying leaves the original in INBOX, so both folders hold the mail.
		assertEquals(1, run("Copy Message", "messageID=" + messageIdOf(0), "folder=Archive").status);
		assertEquals(1, folder("INBOX").getMessageCount());
		assertEquals("copied", folder("Archive").getMessages().get(0).getMimeMessage().getSubject());
	}

	@Test
	void moveMessage() throws Exception {
		folder("Archive");
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "moved", "one", ServerSetupTest.SMTP);

		// A move leaves INBOX empty.
		assertEquals(1, run("Move Message", "srcFolder=INBOX", "uid=1", "folder=Archive").status);
		assertEquals(0, folder("INBOX").getMessageCount());
		assertEquals("moved", folder("Archive").getMessages().get(0).getMimeMessage().getSubject());
	}

	@Test
	void deleteMessage() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "kept", "one", ServerSetupTest.SMTP);
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "deleted", "two", ServerSetupTest.SMTP);

		// Only UID 2 is removed; UID 1 stays as the single message.
		assertEquals(1, run("Delete Message", "srcFolder=INBOX", "uid=2").status);
		assertEquals(1, folder("INBOX").getMessageCount());
		assertEquals("kept", folder("INBOX").getMessages().get(0).getMimeMessage().getSubject());
	}

	@Test
	void imapsTrustedThroughPropertiesUrl(@TempDir Path dir) throws Exception {
		Path xml = dir.resolve("imaps.xml");
		// mail.imaps.ssl.trust set to "*" makes JavaMail trust the certificate of any IMAPS host,
		// including GreenMail's test certificate.
		Files.write(xml, ("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
				+ "<properties><entry key=\"mail.imaps.ssl.trust\">*</entry></properties>").getBytes(StandardCharsets.UTF_8));
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "secure", "body", ServerSetupTest.SMTP);

		// Without that property the TLS connection fails, and the adapter throws instead of
		// returning a status.
		assertThrows(AdapterExecutionException.class, () -> run("List Messages", "folder=INBOX", "ssl=true", "port=3993"));
		// propertiesType=XML makes the file load in Java's XML properties format.
		Runner.Result result = run("List Messages", "folder=INBOX", "ssl=true", "port=3993", "propertiesUrl=" + xml.toUri(),
				"propertiesType=XML");
		assertTrue(result.document.getAsString().contains("<subject>secure</subject>"));
	}

	@Test
	void setFlag() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "flag me", "body", ServerSetupTest.SMTP);

		// A leading backslash marks a system flag, and a bare word such as Work becomes a user
		// keyword; the list shows them as flagged, seen and a Work attribute.
		assertEquals(1, run("Set Flag", "srcFolder=INBOX", "uid=1", "flags=\\Seen;\\Flagged;Work").status);
		String list = run("List Messages", "folder=INBOX").document.getAsString();
		assertTrue(list.matches("(?s).*flagged=\"true\".*seen=\"true\".* Work=\"true\".*"), list);
	}

	@Test
	void listMessagesWritesKeywordsThatAreNoAttributeNamesAsElements() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "keywords", "body", ServerSetupTest.SMTP);

		// Without a backslash, "seen" is a keyword rather than the system flag, so the seen
		// attribute stays false.
		assertEquals(1, run("Set Flag", "srcFolder=INBOX", "uid=1", "flags=$Forwarded;seen;Work").status);
		Runner.Result result = run("List Messages", "folder=INBOX");
		String list = result.document.getAsString();
		assertEquals(1, result.status);
		assertTrue(list.contains(" seen=\"false\"") && list.contains(" Work=\"true\""), list);
		// Keywords that cannot be attribute names, such as $Forwarded, or that clash with a flag
		// attribute, such as seen, are written as keyword elements instead.
		assertTrue(list.contains("<keyword>$Forwarded</keyword>") && list.contains("<keyword>seen</keyword>"), list);
	}

	@Test
	void setFlagParsesTheFlagList() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "flags", "body", ServerSetupTest.SMTP);

		// The value received is \\\Answered;\Recent;\Custom;Plain: the leading backslashes still
		// give the ANSWERED system flag, \Recent is dropped, \Custom becomes the user flag Custom,
		// and Plain is a user flag.
		assertEquals(1, run("Set Flag", "messageID=" + messageIdOf(0), "flags=\\\\\\Answered;\\Recent;\\Custom;Plain").status);
		Flags flags = folder("INBOX").getMessages().get(0).getFlags();
		assertTrue(flags.contains(Flags.Flag.ANSWERED));
		assertTrue(flags.contains("Custom") && flags.contains("Plain"), Arrays.toString(flags.getUserFlags()));
		assertFalse(flags.contains("\\Custom") || flags.contains("Recent") || flags.contains("\\Recent"));
	}

	@Test
	void missingConnectionParametersFailBeforeConnecting() {
		for (String param : new String[] { "imapServer", "login", "password" }) {
			// A value of a single space counts as missing, and port=1 would make any connection
			// fail, so the error text shows the check runs before connecting.
			AdapterExecutionException e = assertThrows(AdapterExecutionException.class,
					() -> run("List Messages", "port=1", param + "= "));
			// The error names the server parameter "imap", not "imapServer".
			String name = param.equals("imapServer") ? "imap" : param;
			assertEquals("Adapter List Messages: the parameter \"" + name + "\" is missing.", e.getMessage());
		}
	}

	@Test
	void sessionContainerInTheEngineContextIsUsed() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "cached", "body", ServerSetupTest.SMTP);
		IMAPStore store = (IMAPStore) Session.getInstance(new Properties()).getStore("imap");
		store.connect("127.0.0.1", 3143, "user", "secret");
		SessionContainer container = new SessionContainer();
		container.setImapStore(store);
		// The key joins the login, a space, the server and the context's process id; a store
		// connected in advance under that key is reused.
		context.setObject("user 127.0.0.1" + context.getPID(), container);

		// The wrong password would fail a fresh login, so success proves the cached store was
		// used.
		Runner.Result result = run("List Messages", "folder=INBOX", "password=wrong");
		assertEquals(1, result.status);
		assertTrue(result.document.getAsString().contains("<subject>cached</subject>"));
	}

	@Test
	void messageNotFoundGivesStatusZero() throws Exception {
		folder("Empty");
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "here", "body", ServerSetupTest.SMTP);

		// An unknown MessageID, an unknown UID or an empty folder gives status 0 for receive and
		// set flag alike.
		assertEquals(0, run("Receive Message", "messageID=INBOX/<missing@localhost>").status);
		assertEquals(0, run("Set Flag", "messageID=INBOX/<missing@localhost>", "flags=\\Seen").status);
		assertEquals(0, run("Set Flag", "srcFolder=INBOX", "uid=99", "flags=\\Seen").status);
		assertEquals(0, run("Receive EML Message", "srcFolder=Empty", "uid=1").status);
		// None of the not-found calls touched the existing mail, so it is still unseen.
		assertFalse(folder("INBOX").getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));
	}

	@Test
	void copyOrMoveToAMissingFolderGivesStatusMinusOne() throws Exception {
		GreenMailUtil.sendTextEmail("user@localhost", "a@localhost", "stays", "body", ServerSetupTest.SMTP);

		// A missing target folder gives -1 for copy and for move, and the move does not remove the
		// source mail.
		assertEquals(-1, run("Copy Message", "srcFolder=INBOX", "uid=1", "folder=Nowhere").status);
		assertEquals(-1, run("Move Message", "srcFolder=INBOX", "uid=1", "folder=Nowhere").status);
		assertEquals(1, folder("INBOX").getMessageCount());
	}

	@Test
	void mailboxListHelper() {
		// Commas inside a quoted display name or a comment do not split the list, and the second
		// entry keeps its leading space.
		assertEquals(Arrays.asList("\"Hallo, Welt!\" <a@x.test>", " (b, c) d@y.test"),
				MailboxListHelper.splitMailboxList("\"Hallo, Welt!\" <a@x.test>, (b, c) d@y.test"));
		// The address is taken from inside the angle brackets, with its comments kept, and the
		// escaped parenthesis in the display comment does not end that comment early.
		assertEquals("pete(his account)@silly.test(his host)",
				MailboxListHelper.extractEmail("Pete(A nice \\) chap) <pete(his account)@silly.test(his host)>"));
		// The display text loses its outer quotes and the backslashes before the inner quotes, and
		// the semicolon is kept.
		assertEquals("Giant; \"Big\" Box",
				MailboxListHelper.getDisplaytext("\"Giant; \\\"Big\\\" Box\" <sysservices@example.net>"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints to System.out, so the output is captured here and the original stream is
		// restored in finally even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			MailboxListHelper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// For each sample, main prints the input, then the address after "## ", then the display
		// text after "** ".
		assertTrue(printed.toString().contains("Mary Smith <mary@x.test>\n## mary@x.test\n** Mary Smith\n"), printed.toString());
	}
}

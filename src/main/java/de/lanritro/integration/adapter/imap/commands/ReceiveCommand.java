/*
 * Fetches a single message from an IMAP folder, selected by numeric UID or else by Message-ID, and
 * renders it as a dom4j document with a mailbox root, wrapped in an X4Document and stored as the
 * command result. Control runs from execute to one of the two receiveMail variants, then
 * parseMail, which writes addresses, subject and dates and hands the body to either the plain
 * renderer or the S/MIME path. The S/MIME path loads a PKCS12 key store, decrypts and/or verifies
 * the message, and renders the resulting inner part. Configuration flags for encrypt, sign, base64
 * and attached-message parsing steer every branch.
 */
package de.lanritro.integration.adapter.imap.commands;

import com.Ostermiller.util.Base64;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.util.BASE64DecoderStream;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.imap.Tools;
import de.lanritro.integration.adapter.imap.util.MailboxListHelper;
import de.lanritro.integration.adapter.mail.MailTools;
import de.lanritro.integration.adapter.mail.Pkcs12Exception;
import de.lanritro.integration.util.StringUtils;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status convention set by this command: 1 when a message was found and parsed, 0 when the folder
 * is empty or nothing matches, -1 when parameters are missing or processing fails.
 */
public class ReceiveCommand extends CommandBaseWithStoreSupport {

	private static final String CLASS_NAME = "[IMAPReceive]";

	private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveCommand.class);

	/**
	 * Lower-cased recipient type names ("to", "cc", "bcc") serve both as XML element names or type
	 * attribute values and as header names when raw headers are written.
	 */
	private static final String TO = Message.RecipientType.TO.toString().toLowerCase();

	private static final String CC = Message.RecipientType.CC.toString().toLowerCase();

	private static final String BCC = Message.RecipientType.BCC.toString().toLowerCase();

	private static final String FROM = "from";

	/**
	 * The underscore form is the XML element name; writeCorruptedHeaderElement turns it into
	 * "reply-to" when it looks up the raw header.
	 */
	private static final String REPLY_TO = "reply_to";

	private static final String PKCS12_MISSING_RECEIVE = "Pkcs12 parameter is required, but can not be found! Message has not been received!";

	@Override
	public void execute(IMAPStore store) throws MessagingException {
		LOGGER.debug(CLASS_NAME + " Receiving E-mail");
		final String folder = getConfigurationBean().getSrcFolder();
		// uid stays 0 when the UID is absent or not numeric, which selects the Message-ID path; a
		// UID given literally as 0 also falls through to that path.
		long uid = 0;
		try {
			uid = Long.parseLong(getConfigurationBean().getUid());
		} catch (Exception e) {
			// Keine Uid mitgegeben
		}
		if (uid != 0) {
			setResult(receiveMail(store, folder, uid));
		} else {
			final String messageID = getConfigurationBean().getMessageID();
			// With no usable UID and a blank Message-ID there is nothing to select, so status -1
			// is set before the missing parameters are reported.
			if (messageID == null || messageID.trim().length() == 0) {
				setStatus(-1);
				throwAdapterExecutionExceptionForMissingParameter("MessageID,UID");
			}
			setResult(receiveMail(store, folder, messageID));
		}

	}

	/**
	 * Appends one mail element to rootEl. It marks the original as seen, writes headers from a
	 * byte-level copy, then picks plain or S/MIME body handling. parseMultiPartMessage also calls
	 * it for messages attached inside a multipart, which adds another mail element under that
	 * parent.
	 */
	private void parseMail(Message msg, Element rootEl) throws MessagingException, IOException, Pkcs12Exception,
			UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException,
			OperatorCreationException, CMSException, SMIMEException, GeneralSecurityException {
		// work on a copy of the message
		Message cmsg = msg;
		// Serializing and reparsing gives a MimeMessage built only from msg's bytes, independent
		// of the folder object; a message that is not a MimeMessage is used as it is.
		if (cmsg instanceof MimeMessage) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			msg.writeTo(os);
			ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
			cmsg = new MimeMessage(Session.getDefaultInstance(System.getProperties()), is);
		}

		final Element mailEl = rootEl.addElement("mail");

		// the flag is set on the original message only
		try {
			msg.setFlag(Flags.Flag.SEEN, true);
		} catch (Exception e) {
			// errors while setting the flag are ignored
		}

		// FROM
		try {
			// One malformed address makes the whole header fall back to its raw text through
			// writeCorruptedHeaderElement, so the rest of the mail is still parsed.
			parseAddresses(cmsg.getFrom(), mailEl, FROM, null);
		} catch (AddressException e) {
			writeCorruptedHeaderElement(mailEl, cmsg, FROM);
		}

		// TO
		try {
			// CC and BCC entries are written as "to" elements as well; only their type attribute
			// (to, cc or bcc) tells them apart.
			parseAddresses(cmsg.getRecipients(Message.RecipientType.TO), mailEl, ReceiveCommand.TO, ReceiveCommand.TO);
		} catch (AddressException e) {
			writeCorruptedHeaderElement(mailEl, cmsg, ReceiveCommand.TO, ReceiveCommand.TO);
		}
		// CC
		try {
			parseAddresses(cmsg.getRecipients(Message.RecipientType.CC), mailEl, ReceiveCommand.TO, ReceiveCommand.CC);
		} catch (AddressException e) {
			writeCorruptedHeaderElement(mailEl, cmsg, ReceiveCommand.TO, ReceiveCommand.CC);
		}
		// BCC
		try {
			parseAddresses(cmsg.getRecipients(Message.RecipientType.BCC), mailEl, ReceiveCommand.TO, ReceiveCommand.BCC);
		} catch (AddressException e) {
			writeCorruptedHeaderElement(mailEl, cmsg, ReceiveCommand.TO, ReceiveCommand.BCC);
		}
		// REPLYTO
		try {
			parseAddresses(cmsg.getReplyTo(), mailEl, ReceiveCommand.REPLY_TO, null);
		} catch (AddressException e) {
			writeCorruptedHeaderElement(mailEl, cmsg, ReceiveCommand.REPLY_TO);
		}

		// SUBJECT
		final Element subjectEl = mailEl.addElement("subject");

		if (cmsg.getSubject() != null) {
			// MimeUtility.decodeText turns RFC 2047 encoded words in the subject into plain text
			// before it is stored.
			subjectEl.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText(cmsg.getSubject())));
		}

		// SEND_DATE

		Date sendDate = cmsg.getSentDate();
		if (sendDate != null) {
			final Element sendDateEl = mailEl.addElement("send_date");

			sendDateEl.setText(XML10Support.filterToValidXmlString(Tools.ISO_DATE_FORMAT_GERMAN.format(sendDate)));
		}
		// RECEIVE_DATE
		Date receiveDate;
		// The received date is held by the IMAP server, so it is read from the original message;
		// the reparsed copy is only consulted if that call throws.
		try {
			receiveDate = msg.getReceivedDate();
		} catch (Throwable e) {
			receiveDate = cmsg.getReceivedDate();
		}

		if (receiveDate != null) {
			final Element sendDateEl = mailEl.addElement("receive_date");

			sendDateEl.setText(XML10Support.filterToValidXmlString(Tools.ISO_DATE_FORMAT_GERMAN.format(receiveDate)));
		}

		// Content auslesen
		LOGGER.info("instance: {}", cmsg.getContent().getClass().getName());
		// When neither flag is set, the body is rendered as it is. When either flag is set, a
		// PKCS12 file path is required, because getMimeBodyPart loads that file as the key store.
		if (!getConfigurationBean().isEncrypt() && !getConfigurationBean().isSign()) {
			// Standard Message
			parseStandardMessage(cmsg, mailEl);
		} else {
			// Encrypted or signed message
			if (!Tools.isValidString(getConfigurationBean().getPkcs12())) {
				LOGGER.error(PKCS12_MISSING_RECEIVE);
				throw new Pkcs12Exception(PKCS12_MISSING_RECEIVE);
			}
			parseEncryptedOrSignedMessage(cmsg, mailEl);
		}
	}

	/**
	 * Variant without a type, used for the from and reply_to headers.
	 */
	private void writeCorruptedHeaderElement(final Element container, final Message message, final String headerName)
			throws MessagingException {
		writeCorruptedHeaderElement(container, message, headerName, null);
	}

	/**
	 * Runs when address parsing throws. It writes one element per raw header occurrence, numbered
	 * from 1, with the raw value in a corrupted child. For example, a broken Reply-To header gives
	 * reply_to number="1" holding the raw text. If the header is absent, nothing is written.
	 */
	private void writeCorruptedHeaderElement(final Element container, final Message message, final String headerName,
			final String type) throws MessagingException {
		LOGGER.warn("Header \"{}\" contains corrupted address.", headerName);

		// the header is named by the type where there is one (cc, bcc), else by the element name
		String[] headers = message.getHeader(type != null ? type : headerName.replace('_', '-'));
		for (int i = 0; headers != null && i < headers.length; i++) {
			String header = headers[i];
			Element headerElement = container.addElement(headerName).addAttribute("number", String.valueOf(i + 1));
			// Only the recipient variants pass a type, so from and reply_to elements get no type
			// attribute.
			if (StringUtils.isNotEmptyTrim(type)) {
				headerElement.addAttribute("type", type);
			}
			headerElement.addElement("corrupted").setText(XML10Support.filterToValidXmlString(header));
		}
	}

	/**
	 * Picks the rendering from the Java type that getContent returns. Text goes into content, an
	 * attached message is serialized into mimemessage, a multipart is walked part by part, and
	 * anything else is read raw and Base64 encoded.
	 */
	private void parseStandardMessage(final Message msg, final Element mailEl) throws IOException, MessagingException {
		// multipart || string || javemail.MimeMessage
		if (msg.getContent() instanceof String) {
			LOGGER.info("string message");
			// String Nachricht
			String content = (String) msg.getContent();
			final Element contentEl = mailEl.addElement("content");
			contentEl.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText(content)));
			addMimeData(contentEl, msg);

		} else if (msg.getContent() instanceof MimeMessage) {
			LOGGER.info("mime message");
			final Element mimeMessageEl = mailEl.addElement("mimemessage");
			mimeMessageEl.setText(XML10Support.filterToValidXmlString(MailTools.toText((MimeMessage) msg.getContent())));
		} else if (msg.getContent() instanceof Multipart) {
			LOGGER.info("multipart message");
			// Multiparts
			Multipart multi = (Multipart) msg.getContent();
			parseMultiPartMessage(multi, mailEl);
		} else {
			LOGGER.info("unknown type message");
			// getInputStream yields the content with its transfer encoding removed; the bytes are
			// then Base64 encoded for the XML, and the encoding attribute tells readers to decode
			// them.
			InputStream contentStream = msg.getInputStream();
			byte[] content = getContentAsByteArray(contentStream);

			final Element contentEl = mailEl.addElement("content");
			contentEl.addAttribute("encoding", "base64");
			contentEl.setText(XML10Support.filterToValidXmlString(Base64.encodeToString(content)));
			addMimeData(contentEl, msg);

		}

	}

	/**
	 * Renders the part returned by getMimeBodyPart. A null result, meaning the plain fallback was
	 * already written, verification failed or nothing was produced, adds nothing more here. The
	 * base64 flag sends text and attached messages to the Base64 branch, while multiparts are
	 * still walked.
	 */
	private void parseEncryptedOrSignedMessage(final Message msg, final Element mailEl) throws IOException, MessagingException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, UnrecoverableKeyException,
			OperatorCreationException, CMSException, SMIMEException, GeneralSecurityException {

		if (getConfigurationBean().isEncrypt()) {
			LOGGER.info("encrypted");
		}

		if (getConfigurationBean().isSign()) {
			LOGGER.info("signed");
		}

		MimeBodyPart mbp = getMimeBodyPart(msg, mailEl);
		if (mbp != null) {
			// string || javemail.MimeMessage || multipart
			if (!getConfigurationBean().isBase64() && mbp.getContent() instanceof String) {
				final Element contentEl = mailEl.addElement("content");
				contentEl.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText((String) mbp.getContent())));
				addMimeData(contentEl, msg);
			} else if (!getConfigurationBean().isBase64() && mbp.getContent() instanceof MimeMessage) {
				final Element mimeMessageEl = mailEl.addElement("mimemessage");
				mimeMessageEl.setText(XML10Support.filterToValidXmlString(MailTools.toText((MimeMessage) mbp.getContent())));
			} else if (mbp.getContent() instanceof Multipart) {
				Multipart multi = (Multipart) mbp.getContent();
				parseMultiPartMessage(multi, mailEl);
			} else {
				InputStream contentStream = mbp.getInputStream();
				byte[] content = getContentAsByteArray(contentStream);

				final Element contentEl = mailEl.addElement("content");
				contentEl.addAttribute("encoding", "base64");
				contentEl.setText(XML10Support.filterToValidXmlString(Base64.encodeToString(content)));
				addMimeData(contentEl, msg);
			}
		}
	}

	/**
	 * Returns the configured alias, or when that is blank, scans the key store and keeps the last
	 * alias in enumeration order that holds a key entry. If no alias holds a key entry, the blank
	 * configured value is returned as it is.
	 */
	private String getOrLoadPrivateKeyAlias(final KeyStore keyStore) throws KeyStoreException {
		String privateKeyAlias = getConfigurationBean().getAlias();

		if (StringUtils.isEmptyTrim(privateKeyAlias)) {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					privateKeyAlias = alias;
				}
			}
		}
		return privateKeyAlias;
	}

	/**
	 * Uses the BC provider's PKCS12 implementation, so the provider must already be registered;
	 * getMimeBodyPart adds it before calling this. The configured passphrase unlocks the store
	 * file.
	 */
	private KeyStore loadKeyStore() throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException,
			NoSuchProviderException {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		try (FileInputStream in = new FileInputStream(getConfigurationBean().getPkcs12())) {
			ks.load(in, getConfigurationBean().getPassphrase().toCharArray());
		}
		return ks;
	}

	/**
	 * Returns the decrypted and/or verified inner part, or null. In each mode, a message that
	 * turns out to be neither encrypted nor signed as expected is written straight into mailEl by
	 * parseStandardMessage, and null is returned, so parseEncryptedOrSignedMessage adds nothing
	 * further.
	 */
	private MimeBodyPart getMimeBodyPart(final Message msg, final Element mailEl) throws IOException, MessagingException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException, UnrecoverableKeyException,
			CMSException, SMIMEException, OperatorCreationException, GeneralSecurityException {

		MimeBodyPart res = null;

		// Must come before loadKeyStore, which asks for the "BC" provider by name. Repeated calls
		// are harmless, because Security.addProvider leaves an installed provider in place and
		// returns -1.
		Security.addProvider(new BouncyCastleProvider());
		// the key store's certificates are also the trusted signers
		final KeyStore ks = loadKeyStore();
		// Only decryption needs a private key alias; sign-only mode verifies against certificates
		// and passes no alias.
		final String keyAlias = getConfigurationBean().isEncrypt() ? getOrLoadPrivateKeyAlias(ks) : null;

		// encrypted
		if (getConfigurationBean().isEncrypt() && !getConfigurationBean().isSign()) {

			// message is encrypted
			if (isEncrypted(msg)) {
				res = decryptMessage(msg, ks, keyAlias);
			} else {
				parseStandardMessage(msg, mailEl);
			}

			// signed
		} else if (getConfigurationBean().isSign() && !getConfigurationBean().isEncrypt()) {

			if (msg.getContent() instanceof MimeMultipart) {
				SMIMESigned s = null;
				try {
					// A failure to build the signed view is taken to mean the multipart is not
					// signed, and it is then rendered as an ordinary message.
					s = new SMIMESigned((MimeMultipart) msg.getContent());
				} catch (Exception e) {
					// message is not signed
				}
				if (s != null) {
					if (verify(s, ks)) {
						LOGGER.info("Signature verifed.");
						// Only a verified signature exposes the signed content; on failure res
						// stays null and no body is rendered.
						res = s.getContent();
					} else {
						LOGGER.info("Signature not verifed!");
					}
				} else {
					parseStandardMessage(msg, mailEl);
				}
			} else {
				parseStandardMessage(msg, mailEl);
			}
			// signed and encrypted
		} else if (getConfigurationBean().isEncrypt() && getConfigurationBean().isSign()) {
			// message is encrypted

			boolean isEncrypted = false, isSigned = false;

			if (isEncrypted(msg)) {
				isEncrypted = true;
				res = decryptMessage(msg, ks, keyAlias);
			}

			// After a successful decryption the outer content is the encrypted stream, not a
			// multipart, so this block only acts on messages that are signed without outer
			// encryption.
			if (msg.getContent() instanceof MimeMultipart) {
				SMIMESigned justSigned = null;
				try {
					justSigned = new SMIMESigned((MimeMultipart) msg.getContent());
				} catch (Exception e) {
				}

				if (justSigned != null) {
					isSigned = true;
					if (verify(justSigned, ks)) {
						LOGGER.info("Signature verifed.");
						res = justSigned.getContent();
					} else {
						LOGGER.warn("Signature not verifed!");
					}
				}
			}

			SMIMESigned signedAndEncrypted = null;
			// Signed-then-encrypted content shows up as a multipart inside the decrypted part. If
			// no signed view can be built from it, res keeps the decrypted part, so that multipart
			// is rendered unchanged.
			if (res != null && res.getContent() instanceof MimeMultipart) {
				isSigned = true;
				try {
					signedAndEncrypted = new SMIMESigned((MimeMultipart) res.getContent());
				} catch (Exception e) {
				}

				if (signedAndEncrypted != null && verify(signedAndEncrypted, ks)) {
					LOGGER.info("Signature verifed.");
					res = signedAndEncrypted.getContent();
				} else {
					LOGGER.warn("Signature not verifed!");
					if (signedAndEncrypted != null) {
						// as in the signed case, content whose signature fails is not given out
						res = null;
					}
				}
			}

			// Fallback for a message that needed neither decryption nor signature handling, so its
			// body still appears in the output.
			if (!isEncrypted && !isSigned) {
				parseStandardMessage(msg, mailEl);
			}

		}
		return res;
	}

	/**
	 * Counts a message as encrypted when JavaMail returns its content as a BASE64DecoderStream,
	 * the stream given for a base64-encoded body of a type with no registered content handler. Any
	 * failure while reading content counts as not encrypted.
	 */
	public static boolean isEncrypted(final Message msg) {
		try {
			return (msg.getContent() instanceof BASE64DecoderStream);
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * Finds the recipient entry that matches the certificate stored under keyAlias and decrypts it
	 * with the private key under that alias, read with a null password. The cast relies on
	 * parseMail passing its reparsed MimeMessage copy.
	 */
	private MimeBodyPart decryptMessage(final Message msg, final KeyStore ks, final String keyAlias) throws KeyStoreException,
			MessagingException, CMSException, SMIMEException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
		X509Certificate cert = (X509Certificate) ks.getCertificate(keyAlias);

		RecipientId recId = new JceKeyTransRecipientId(cert);

		SMIMEEnveloped m = new SMIMEEnveloped((MimeMessage) msg);

		RecipientInformationStore mRecipients = m.getRecipientInfos();
		RecipientInformation mRecipient = mRecipients.get(recId);

		MimeBodyPart res = SMIMEUtil.toMimeBodyPart(mRecipient.getContentStream(new JceKeyTransEnvelopedRecipient(
				(PrivateKey) ks.getKey(keyAlias, null)).setProvider("BC")));

		return res;
	}

	/**
	 * Copies charset, bare content type and decoded filename into attributes. Example: for
	 * text/plain; charset="ISO-8859-1"; format=flowed, the charset is read from after "charset="
	 * up to the next semicolon with quotes removed, giving ISO-8859-1, and the type becomes
	 * text/plain.
	 */
	private void addMimeData(final Element element, final javax.mail.Part msg) throws UnsupportedEncodingException,
			MessagingException {
		String contentType = msg.getContentType();

		// Charset
		if (contentType.indexOf("charset") > 0) {
			int charsetpos = contentType.indexOf("charset");
			int endpos = contentType.indexOf(';', charsetpos);
			// With no semicolon after charset, indexOf returns -1, so the value runs to the end of
			// the header.
			if (endpos <= charsetpos) {
				endpos = contentType.length();
			}
			String charset = contentType.substring(charsetpos + 8, endpos).trim().replaceAll("\"", "");
			element.addAttribute("charset", charset);
		}

		// Type
		if (contentType.indexOf(';') != -1) {
			contentType = contentType.substring(0, contentType.indexOf(';'));
		}
		element.addAttribute("type", contentType);

		// Filename
		element.addAttribute("name", MimeUtility.decodeText(getFilename(msg)));
	}

	/**
	 * Ruft genau eine Mail ab
	 * 
	 * @return X4Document
	 */
	private X4Document receiveMail(IMAPStore store, String folder, String messageId) {
		// On any exception the result becomes a plain-text document holding the exception text,
		// with status -1, whereas the UID variant rethrows.
		IMAPFolder imapFolder = null;
		try {

			final Document doc = DocumentFactory.getInstance().createDocument();
			final Element rootEl = doc.addElement("mailbox");

			// get folder. if folder is not set, use the default folder
			if (!Tools.isValidString(folder)) {
				imapFolder = (IMAPFolder) store.getDefaultFolder();
			} else {
				imapFolder = (IMAPFolder) store.getFolder(folder);
			}

			// Opened read-write so the SEEN flag set in parseMail can be stored; close(true) in
			// the finally block also expunges messages flagged as deleted.
			imapFolder.open(Folder.READ_WRITE);
			int msgCount = imapFolder.getMessageCount();
			// An empty folder gives status 0 and a mailbox document with no mail element.
			if (msgCount > 0) {

				final Message msg = getMessage(imapFolder, messageId);

				if (msg != null) {
					// Nachricht vorhanden
					parseMail(msg, rootEl);
					setStatus(1);
				} else {
					// Nachricht nicht vorhanden
					setStatus(0);
				}
			} else {
				// Nachricht nicht vorhanden
				setStatus(0);
			}

			return X4DocumentFactory.createX4Document(doc, doc.getXMLEncoding(), "text/xml");

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			setStatus(-1);
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", "text/plain");
		} finally {
			try {
				if (imapFolder != null) {
					imapFolder.close(true);
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Same flow as the Message-ID variant, but a failure sets status -1 and is rethrown as
	 * AdapterExecutionException, and errors while closing the folder are logged.
	 */
	private X4Document receiveMail(IMAPStore store, String folder, long uid) {
		IMAPFolder imapFolder = null;
		try {

			final Document doc = DocumentFactory.getInstance().createDocument();
			final Element rootEl = doc.addElement("mailbox");

			// get folder. if folder is not set, use the default folder
			if (!Tools.isValidString(folder)) {
				imapFolder = (IMAPFolder) store.getDefaultFolder();
			} else {
				imapFolder = (IMAPFolder) store.getFolder(folder);
			}

			imapFolder.open(Folder.READ_WRITE);
			int msgCount = imapFolder.getMessageCount();
			if (msgCount > 0) {

				final Message msg = getMessage(imapFolder, uid);

				if (msg != null) {
					// Nachricht vorhanden
					parseMail(msg, rootEl);
					setStatus(1);
				} else {
					// Nachricht nicht vorhanden
					setStatus(0);
				}
			} else {
				// Nachricht nicht vorhanden
				setStatus(0);
			}

			return X4DocumentFactory.createX4Document(doc, doc.getXMLEncoding(), "text/xml");

		} catch (Exception e) {
			setStatus(-1);
			throw new AdapterExecutionException(e.getMessage(), e);

		} finally {
			try {
				if (imapFolder != null) {
					imapFolder.close(true);
				}
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Copies the stream into memory in 1024-byte chunks until end of stream; the stream is not
	 * closed here.
	 */
	private byte[] getContentAsByteArray(InputStream stream) throws IOException {

		byte[] temp = new byte[1024];
		ByteArrayOutputStream uncoded = new ByteArrayOutputStream();
		int i = 0;
		while ((i = stream.read(temp)) != -1) {
			uncoded.write(temp, 0, i);
		}
		return uncoded.toByteArray();
	}

	/**
	 * Writes one newElName element per address, numbered from 1 in header order; a null entry
	 * gives an empty element with no type attribute. A null array writes nothing.
	 */
	private void parseAddresses(final Address addresses[], final Element el, final String newElName, final String type)
			throws UnsupportedEncodingException {
		if (addresses != null) {
			for (int i = 0; i < addresses.length; i++) {
				Element newAddressEl = el.addElement(newElName);
				newAddressEl.addAttribute("number", Integer.toString(i + 1));
				if (addresses[i] != null) {
					DOM4jUtils.addTextAtttribute(newAddressEl, "type", type);
					if (addresses[i] instanceof InternetAddress) {
						addInternetAddress((InternetAddress) addresses[i], newAddressEl);
					} else {
						// Addresses that are not InternetAddress instances are decoded and split
						// into display text and email by MailboxListHelper.
						String address = MimeUtility.decodeText(addresses[i].toString());
						removeEscapeAddress(address, newAddressEl);
					}
				} else {
					newAddressEl.setText("");
				}

			}
		}
	}

	/**
	 * A non-empty personal name becomes the element text and the address goes into an email child;
	 * without a name only the email child carries content.
	 */
	private void addInternetAddress(final InternetAddress address, final Element el) {
		String name = address.getPersonal();
		String email = address.getAddress();

		if (name != null && name.length() > 0) {
			el.setText(XML10Support.filterToValidXmlString(name.trim()));
		}

		final Element emailEl = el.addElement("email");

		emailEl.setText(XML10Support.filterToValidXmlString(email.trim()));
	}

	private void removeEscapeAddress(String address, final Element el) throws UnsupportedEncodingException {

		String name = MailboxListHelper.getDisplaytext(address);
		String email = MailboxListHelper.extractEmail(address);

		// When the whole string equals the extracted email there is no display part, so only the
		// email child is written.
		if (!address.equals(email)) {
			el.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText(name.trim())));
		}

		final Element emailEl = el.addElement("email");

		emailEl.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText(email.trim())));
	}

	// Zerlegt MultipartNachricht in seine Einzelteile
	private void parseMultiPartMessage(Multipart multi, final Element el) throws MessagingException, IOException {

		final Element multiPartEl = el.addElement("multipart");

		for (int lauf = 0; lauf < multi.getCount(); lauf++) {
			BodyPart bp = multi.getBodyPart(lauf);

			if (bp.getContent() != null) {
				// string
				if (!getConfigurationBean().isBase64() && bp.getContent() instanceof String) {

					final Element partEl = createPartElement(multiPartEl, lauf + 1, bp);

					partEl.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText((String) bp.getContent())));

					// MimeMessage
				} else if (!getConfigurationBean().isBase64() && getConfigurationBean().getDisableAttachedMessageParsing()
						&& bp.getContent() instanceof MimeMessage) {
					final Element partEl = createPartElement(multiPartEl, lauf + 1, bp);

					partEl.setText(XML10Support.filterToValidXmlString(MailTools.toText((MimeMessage) bp.getContent())));

					// Multiparts
				} else if (bp.getContent() instanceof Multipart) {
					// Nested multiparts produce a multipart element inside this one, so the XML
					// mirrors the MIME tree.
					parseMultiPartMessage((Multipart) bp.getContent(), multiPartEl);
					// Message
				} else if (bp.getContent() instanceof Message) {
					// Mail
					try {
						// The attached mail is added under el, beside this multipart element, and
						// the current encrypt and sign mode applies to it as well; its failures
						// are only logged, so the outer mail still completes.
						parseMail((Message) bp.getContent(), el);
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
					}
				} else {

					final Element partEl = createPartElement(multiPartEl, lauf + 1, bp);

					InputStream stream = bp.getInputStream();
					byte[] uncoded = getContentAsByteArray(stream);

					partEl.addAttribute("encoding", "base64");

					partEl.setText(XML10Support.filterToValidXmlString(Base64.encodeToString(uncoded)));
				}
			}
		}
	}

	/**
	 * Uses the part's filename when JavaMail reports one; otherwise it takes the text after name*=
	 * in the first Content-Type header, up to the next semicolon. Example: "...; name*=report.pdf;
	 * x=1" gives report.pdf. It returns an empty string when neither is present.
	 */
	private String getFilename(final Part bp) throws MessagingException, UnsupportedEncodingException {
		String filename = "";
		if (bp.getFileName() != null) {
			filename = MimeUtility.decodeText(bp.getFileName());
		} else {
			// we might have a RFC 2231 encoded parameter in the "name*" param
			// of the Content-Type-Header
			// if so, we need to decode this name param
			String[] contentType = bp.getHeader("Content-Type");

			if (contentType != null && contentType.length > 0 && contentType[0].indexOf("name*") != -1) {

				LOGGER.debug("We have the header and it contains name*");
				String content = contentType[0];
				String name = content.substring(content.indexOf("name*=") + "name*=".length());

				if (name.indexOf(';') != -1) {
					name = name.substring(0, name.indexOf(';'));
				}

				LOGGER.debug("Found name: " + name);
				try {
					filename = MimeUtility.decodeText(name);
					LOGGER.debug("Decoded filename: " + filename);
				} catch (UnsupportedEncodingException e) {
				}
			}
		}

		return filename;
	}

	/**
	 * run is the 1-based position within the parent multipart; the MIME attributes come from the
	 * part's own headers.
	 */
	private Element createPartElement(final Element el, int run, final Part bp) throws UnsupportedEncodingException,
			MessagingException {
		final Element partEl = el.addElement("part");

		partEl.addAttribute("number", Integer.toString(run));
		// Mime-Header
		addMimeData(partEl, bp);

		return partEl;
	}

	@Override
	public Command cloneCommand() {
		// A new ReceiveCommand is built with the no-argument constructor; nothing from this
		// instance is passed to it.
		return new ReceiveCommand();
	}

	/**
	 * A signature counts only if it verifies and its signer's certificate is trusted by the key
	 * store.
	 */
	private static boolean verify(SMIMESigned s, KeyStore ks) throws OperatorCreationException, CMSException,
			GeneralSecurityException {

		// True when at least one signer passes; a single trusted, valid signer is enough, and a
		// message with no signer infos yields false.
		boolean verifySign = false;
		Store certs = s.getCertificates();
		SignerInformationStore signers = s.getSignerInfos();

		Collection c = signers.getSigners();
		Iterator it = c.iterator();

		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation) it.next();
			// The signer's certificate is looked up among the certificates carried in the signed
			// message itself, then checked with MailTools.isTrusted against those certificates and
			// the key store before the signature is verified.
			Collection certCollection = certs.getMatches(signer.getSID());

			Iterator certIt = certCollection.iterator();
			X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
					(X509CertificateHolder) certIt.next());
			if (MailTools.isTrusted(cert, certs, ks)
					&& signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert))) {
				verifySign = true;
			}

		}

		return verifySign;

	}
}

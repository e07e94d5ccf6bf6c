/*
 * Lists the messages of one IMAP folder as an XML document with root "list" and one "mail" element
 * per message, carrying ids, addresses, subject, dates, size, flags and the remaining headers.
 * execute reads the folder from the configuration and stores the document as the result.
 * listMessages opens the folder read-only, bulk-fetches message data and passes each message to
 * the parse helpers, which append children to that message's element. Status is 1 when the folder
 * held messages, 0 when it was empty and -1 when a decoding error aborted the listing.
 */
package de.lanritro.integration.adapter.imap.commands;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.imap.Tools;
import de.lanritro.integration.adapter.imap.util.MailboxListHelper;
import de.lanritro.integration.adapter.imap.util.MessageIdUtil;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.stream.Stream;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command implementation for IMAPListMessages.
 */
public class ListMessagesCommand extends CommandBaseWithStoreSupport {

	private static final String HEADER_MESSAGE_ID = "Message-ID";
	private static final String CLASS_NAME = "[IMAPListMessages]";
	private final static Logger LOGGER = LoggerFactory.getLogger(ListMessagesCommand.class);

	@Override
	public void execute(IMAPStore store) throws MessagingException {
		LOGGER.debug(CLASS_NAME + " Receiving E-mail");
		String folder = this.getConfigurationBean().getFolder();
		this.setResult(listMessages(store, folder));
	}

	private X4Document listMessages(IMAPStore store, String folder) throws MessagingException {
		IMAPFolder imapFolder = null;
		try {
			LOGGER.debug("begin listMessages");
			Document doc = DocumentFactory.getInstance().createDocument();
			Element rootEl = doc.addElement("list");

			if (!Tools.isValidString(folder)) {
				imapFolder = (IMAPFolder) store.getDefaultFolder();
			} else {
				imapFolder = (IMAPFolder) store.getFolder(folder);
			}
			// Read-only is enough because listing changes no message; the close(false) in finally
			// matches this and expunges nothing.
			imapFolder.open(Folder.READ_ONLY);

			int msgCount = imapFolder.getMessageCount();
			// The limit is clamped to the folder size: with 50 messages, a limit of 100 becomes 50
			// and a limit of 10 stays 10, selecting sequence numbers 1 to 10. A negative limit is
			// never raised by the clamp, so the branch below then takes every message.
			int maxMsg = this.getConfigurationBean().getMaxMessages();
			if (maxMsg > msgCount) {
				maxMsg = msgCount;
			}
			if (msgCount > 0) {
				Message messages[];
				if (maxMsg > -1) {

					messages = imapFolder.getMessages(1, maxMsg);
				} else {
					messages = imapFolder.getMessages();
				}
				LOGGER.debug("after getMessages");
				// Flags, content info and envelope are prefetched for the whole array in one
				// fetch, so the per-message reads of addresses, subject, dates, size and flags
				// draw on data already loaded.
				FetchProfile fp = new FetchProfile();
				fp.add(FetchProfile.Item.FLAGS);
				fp.add(FetchProfile.Item.CONTENT_INFO);
				fp.add(FetchProfile.Item.ENVELOPE);
				imapFolder.fetch(messages, fp);
				LOGGER.debug("after fetch");
				LOGGER.debug("begin XMLization");
				for (Message message : messages) {
					// The element is attached before it is filled so that a MessagingException
					// part way through can detach it again; the listing then goes on with the next
					// message.
					Element mailEl = rootEl.addElement("mail");
					try {
						// Only the first Message-ID header is used, combined by MessageIdUtil with
						// the requested folder name, which may be blank.
						if (message.getHeader(HEADER_MESSAGE_ID) != null) {
							MessageIdUtil messageId = new MessageIdUtil(folder, message.getHeader(HEADER_MESSAGE_ID)[0]);
							mailEl.addAttribute("MessageID", messageId.toString());
						}
						mailEl.addAttribute("UID", Long.toString(imapFolder.getUID(message)));

						Address senders[] = message.getFrom();
						parseAddresses(senders, mailEl, "from", null);

						// To, Cc and Bcc recipients all become "to" elements told apart only by
						// their type value, while from and replyTo are passed a null type.
						parseAddresses(message.getRecipients(Message.RecipientType.TO), mailEl, "to", "to");
						parseAddresses(message.getRecipients(Message.RecipientType.CC), mailEl, "to", "cc");
						parseAddresses(message.getRecipients(Message.RecipientType.BCC), mailEl, "to",
								"bcc");

						Address[] reply = message.getReplyTo();
						parseAddresses(reply, mailEl, "replyTo", null);

						// The subject element is written even when the message has no subject, and
						// is then empty; an encoded subject whose charset is unknown falls back to
						// the raw header text.
						Element subjectEl = mailEl.addElement("subject");
						if (message.getSubject() != null) {
							try {
								subjectEl.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText(message
										.getSubject())));
							} catch (UnsupportedEncodingException ex) {
								subjectEl.setText(XML10Support.filterToValidXmlString(message.getSubject()));
							}
						}

						Date sendDate = message.getSentDate();
						if (sendDate != null) {
							Element sendDateEl = mailEl.addElement("sendDate");
							sendDateEl.setText(XML10Support.filterToValidXmlString(Tools.ISO_DATE_FORMAT_GERMAN
									.format(sendDate)));
						}

						Date receiveDate = message.getReceivedDate();
						if (receiveDate != null) {
							Element receiveDateEl = mailEl.addElement("receiveDate");
							receiveDateEl.setText(XML10Support.filterToValidXmlString(Tools.ISO_DATE_FORMAT_GERMAN
									.format(receiveDate)));
						}

						Element sizeEl = mailEl.addElement("size");
						sizeEl.setText(Integer.toString(message.getSize()));

						parseFlags(message.getFlags(), mailEl);

						Enumeration header = message.getAllHeaders();
						parseHeader(header, mailEl);

						LOGGER.debug("one message done");
					} catch (MessagingException e) {
						rootEl.remove(mailEl);
					}
				}
				LOGGER.debug("after XMLization");
				this.setStatus(1);
			} else {
				LOGGER.debug("no messages found");
				this.setStatus(0);
			}
			return X4DocumentFactory.createX4Document(doc, doc.getXMLEncoding(), "text/xml");

		} catch (UnsupportedEncodingException e) {
			// An UnsupportedEncodingException from the address helpers is not a
			// MessagingException, so it escapes the per-message catch and ends the whole listing
			// here.
			this.setStatus(-1);
			throw new AdapterExecutionException(MessageFormat.format(
					BUNDLE.getString("xroute_unable_to_save_result"), e.getMessage()), e);
		} finally {
			// A failure while closing is only logged, so it cannot replace the returned document
			// or an exception already thrown.
			try {
				if (imapFolder != null) {
					imapFolder.close(false);
				}
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Adds one element per array entry: a null array adds nothing, and a null entry adds an empty
	 * element without a type attribute. InternetAddress values are split directly, and any other
	 * Address type is decoded from its string form and then split by removeEscapeAddress.
	 */
	private void parseAddresses(Address[] addresses, Element el, String newElName, String type) throws UnsupportedEncodingException {
		if (addresses != null) {
			for (Address addresse : addresses) {
				Element newAddressEl = el.addElement(newElName);
				if (addresse != null) {

					DOM4jUtils.addTextAtttribute(newAddressEl, "type", type);

					if (addresse instanceof InternetAddress) {
						addInternetAddress((InternetAddress) addresse, newAddressEl);
					} else {
						String address = null;
						try {
							address = MimeUtility.decodeText(addresse.toString());
						} catch (UnsupportedEncodingException ex) {
							address = addresse.toString();
						}
						removeEscapeAddress(address, newAddressEl);
					}
				} else {
					newAddressEl.setText("");
				}
			}
		}
	}

	private void addInternetAddress(InternetAddress address, Element el) {
		String name = address.getPersonal();
		String email = address.getAddress();

		if (name != null && name.length() > 0) {
			el.addAttribute("name", XML10Support.filterToValidXmlString(name.trim()));
		}
		el.setText(XML10Support.filterToValidXmlString(email.trim()));
	}

	/**
	 * The name attribute is written only when the address extracted by MailboxListHelper is not
	 * the whole input, that is, when the input carried more than a bare address. Both parts are
	 * MIME decoded, and a decoding failure propagates.
	 */
	private void removeEscapeAddress(String address, Element el) throws UnsupportedEncodingException {
		String name = MailboxListHelper.getDisplaytext(address);
		String email = MailboxListHelper.extractEmail(address);

		if (!address.equals(email)) {
			el.addAttribute("name", XML10Support.filterToValidXmlString(MimeUtility.decodeText(name.trim())));
		}
		el.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText(email.trim())));
	}

	/**
	 * The seven system flags are always written as "true" or "false". Each user flag is added as
	 * an extra attribute named after the flag, with value "true"; a flag that is no XML name
	 * without a colon, or that names a system flag, is written as a keyword element instead.
	 */
	private void parseFlags(Flags flags, Element el) {
		Element elFlags = el.addElement("flags");
		elFlags.addAttribute("answered", Boolean.toString(flags.contains(Flags.Flag.ANSWERED)));
		elFlags.addAttribute("deleted", Boolean.toString(flags.contains(Flags.Flag.DELETED)));
		elFlags.addAttribute("draft", Boolean.toString(flags.contains(Flags.Flag.DRAFT)));
		elFlags.addAttribute("flagged", Boolean.toString(flags.contains(Flags.Flag.FLAGGED)));
		elFlags.addAttribute("recent", Boolean.toString(flags.contains(Flags.Flag.RECENT)));
		elFlags.addAttribute("seen", Boolean.toString(flags.contains(Flags.Flag.SEEN)));
		elFlags.addAttribute("user", Boolean.toString(flags.contains(Flags.Flag.USER)));

		Stream.of(flags.getUserFlags()).forEach(flag -> {
			// This must run after the seven system attributes are written; otherwise a user flag
			// such as "seen" would find no attribute yet and would collide with the system value
			// on one attribute.
			if (elFlags.attribute(flag) != null || flag.indexOf(':') >= 0 || !isXmlName(flag)) {
				elFlags.addElement("keyword").setText(XML10Support.filterToValidXmlString(flag));
			} else {
				elFlags.addAttribute(flag, "true");
			}
		});
	}

	/**
	 * Relies on QName.get throwing IllegalArgumentException for a string that is not a legal XML
	 * name, such as one containing a space.
	 */
	private static boolean isXmlName(String name) {
		try {
			QName.get(name);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Header names are matched case-sensitively, so a header sent as "Message-Id" is not skipped.
	 * Names starting with an upper-case X, such as "X-Mailer", become extendedAttr elements. All
	 * others, including "x-spam", Cc and Reply-To, become headerAttr elements.
	 */
	private void parseHeader(Enumeration header, Element el) {

		while (header.hasMoreElements()) {
			Header h = (Header) header.nextElement();
			if (h.getName().equals(HEADER_MESSAGE_ID) || h.getName().equals("From") || h.getName().equals("To") || h.getName().equals("Subject") || h.getName().equals("Content-Type") || h.getName().equals("Date") || h.getName().equals("Delivery-Date")) {
				// do nothing
			} else {
				if (h.getName().startsWith("X")) {
					Element xAttr = el.addElement("extendedAttr");
					xAttr.addAttribute("name", h.getName());
					xAttr.setText(XML10Support.filterToValidXmlString(h.getValue()));
				} else {
					Element xAttr = el.addElement("headerAttr");
					xAttr.addAttribute("name", h.getName());
					xAttr.setText(XML10Support.filterToValidXmlString(h.getValue()));
				}
			}
		}
	}

	@Override
	public Command cloneCommand() {
		return new ListMessagesCommand();
	}

}

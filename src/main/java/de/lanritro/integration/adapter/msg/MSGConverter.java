/*
 * Converts an Outlook MSG input document into an XML document rooted at a "mail" element, by
 * parsing it with MsgParser and copying the message into dom4j elements. doConvert drives the
 * conversion and reports each result through the Status handed in by init, so init is expected to
 * run first. getMail writes sender, recipient, subject, headers, Base64 bodies and attachments,
 * and calls itself for embedded messages, so nested mails become nested "mail" elements. When
 * parsing or building fails, an error document takes the place of the result.
 */
package de.lanritro.integration.adapter.msg;

import com.Ostermiller.util.Base64;
import com.auxilii.msgparser.Message;
import com.auxilii.msgparser.MsgParser;
import com.auxilii.msgparser.attachment.Attachment;
import com.auxilii.msgparser.attachment.FileAttachment;
import com.auxilii.msgparser.attachment.MsgAttachment;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * @brief Converts MSG files into XML files
 * 
 */
@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by Example Corp. All rights reserved.")
@AdapterDescription(displayName = "MSG Converter", category = "E-Mail", description = "Reads any Microsoft Exchange Mail Document (.msg) and outputs an XML document containing its data including sender, recipient, subject, Base64-encoded body and Base64-encoded attachments.", configurationBeanClass = MSGConverter.Configuration.class, version = "1.0.0")
@ConverterIcon
public class MSGConverter implements Adapter {
	/**
	 * Has no properties; getConfigurationBean returns the one instance created with each adapter.
	 */
	@Copyright("Copyright by Example Corp. All rights reserved.")
	public static class Configuration {
	}

	/**
	 * Set by init; doConvert marks it ok or error after each conversion.
	 */
	private Status status;

	private final Configuration configuration = new Configuration();

	public MSGConverter() {
		super();
	}

	public void init(Status status, long actionId) throws AdapterException {
		this.status = status;
	}

	public Object getConfigurationBean() {
		return configuration;
	}

	public void cleanup() throws AdapterException {
	}

	/**
	 * Parses the MSG document and returns its content as an XML document, or an error document
	 * if parsing fails.
	 */
	@AdapterOperation(name = "Convert")
	public X4Document doConvert(final X4Document input) {
		// Exceptions from parsing or from building the XML, including those raised while recursing
		// into embedded messages, are caught here, so the caller receives an error document rather
		// than an exception.
		try {
			MsgParser msgp = new MsgParser();
			Message msg = msgp.parseMsg(input.getAsInputStream());

			Document result = DocumentFactory.getInstance().createDocument();
			Element root = result.addElement("mail");

			getMail(msg, root);

			status.setOk();
			return X4DocumentFactory.createX4Document(result);
		} catch (Exception e) {
			LogHelper.generalError(e);
			status.setError();
			return X4DocumentFactory.createX4Document(e);
		}
	}

	/**
	 * Writes the message's fields into root; embedded messages are written recursively.
	 */
	private Element getMail(Message msg, Element root) {
		String data;

		// The "from" and "to" elements are added even when the name and email are both null, so
		// they may appear empty. The display name becomes the element's text and the address
		// becomes an "email" child.
		data = msg.getFromName();
		Element from = root.addElement("from");
		if (data != null)
			from.addText(XML10Support.filterToValidXmlString(data));
		data = msg.getFromEmail();
		if (data != null)
			from.addElement("email").addText(XML10Support.filterToValidXmlString(data));

		Element to = root.addElement("to");
		data = msg.getToName();
		if (data != null)
			to.addText(XML10Support.filterToValidXmlString(data));
		data = msg.getToEmail();
		if (data != null)
			to.addElement("email").addText(XML10Support.filterToValidXmlString(data));

		data = msg.getSubject();
		if (data != null)
			root.addElement("subject").addText(XML10Support.filterToValidXmlString(data));

		// Header text is passed through filterToValidXmlString because mail text may contain
		// characters that XML 1.0 cannot carry.
		data = msg.getHeaders();
		if (data != null)
			root.addElement("headers").addText(XML10Support.filterToValidXmlString(data));

		// The plain and RTF bodies are Base64-encoded instead of filtered, so their content is
		// kept whole; consumers must decode them.
		data = msg.getBodyText();
		if (data != null)
			root.addElement("body").addText(Base64.encode(data));

		data = msg.getBodyRTF();
		if (data != null)
			root.addElement("bodyRTF").addText(Base64.encode(data));

		Element attachments = root.addElement("attachments");
		List<Attachment> atts = msg.getAttachments();
		// Only file attachments and embedded messages are written; other attachment types are
		// skipped without a trace in the output.
		for (Attachment att : atts) {
			if (att instanceof FileAttachment) {
				FileAttachment file = (FileAttachment) att;
				Element attachment = attachments.addElement("attachment");
				attachment.addAttribute("filename", file.getLongFilename());
				attachment.addAttribute("mimetype", file.getMimeTag());
				attachment.addAttribute("size", String.valueOf(file.getSize()));
				attachment.addText(Base64.encodeToString(file.getData()));
			} else if (att instanceof MsgAttachment) {
				MsgAttachment msgAtt = (MsgAttachment) att;
				// An embedded message gets its own "mail" element inside "attachments", filled by
				// this same method, so the XML nests as deep as the messages do.
				Element el = attachments.addElement("mail");
				getMail(msgAtt.getMessage(), el);
			}
		}

		// doConvert ignores this return value; the caller's element is filled in place.
		return root;
	}
}

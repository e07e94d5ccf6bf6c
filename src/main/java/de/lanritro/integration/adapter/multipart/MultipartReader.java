/*
 * Parses its input bytes as a MIME multipart and returns body parts either as raw content
 * documents or as XML holding the headers and the Base64 content. Get Document returns the part at
 * the configured index. Traverse is called again and again: a call with no stored state parses its
 * input and keeps the multipart and position 0 in the engine context. Each later call returns the
 * next part, until the parts run out. Then it clears that state, sets status 0 and returns null.
 * getConfigurationBean and init must run before either operation.
 */
package de.lanritro.integration.adapter.multipart;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.poi.util.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This adapter reads or extract the content of a MIME Multipart type.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
	      displayName = "MIME Multipart Reader",
	      category = "E-Mail",
	      description = "Reads parts of a multipart text document (MIME type Multipart) and outputs one or all parts as text or as Base64-encoded XML document containing header information.",
	      configurationBeanClass = ConfigurationBean.class,
	      version = "1.0.0")
@ConverterIcon
public class MultipartReader implements Adapter {
	
	private Status status;

	private ConfigurationBean confBean;
	private final static Logger LOGGER = LoggerFactory.getLogger(MultipartReader.class);
	private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
	/**
	 * These start from the input document's values, and getHeaders overwrites them from each
	 * part's Content-Type. A part without its own charset therefore inherits the last known one,
	 * from the input or from an earlier part.
	 */
	private String encoding = null;
	private String mimeType = null;
	/**
	 * init appends the action id to both keys, so actions that share one engine context keep
	 * separate traversal state.
	 */
	private String positionKey = MultipartReader.class.getName() + ":position:";
	private String documentKey = MultipartReader.class.getName() + ":document:";
	
	public void cleanup() throws AdapterException {}

	/**
	 * A new bean is created on each call; the operations read the one from the most recent call.
	 */
	public Object getConfigurationBean() {
		this.confBean = new ConfigurationBean();
		return confBean;
	}

	public void init(Status status, long actionId) throws AdapterException {
		this.status = status;
		this.positionKey = this.positionKey + actionId;
		this.documentKey =  this.documentKey + actionId; 
	}
	
	@AdapterOperation(name = "Traverse")
	public X4Document doTraverse(X4Document input) {
		X4Document output = null;
		
		try {
			EngineContext context = ProcessContext.getEngineContext();
			// A stored position means a traversal is in progress, and the input is then ignored.
			Integer position = (Integer) context.getObject(this.positionKey);
			if (position != null) {
				position = position + 1;
				MimeMultipart mm = (MimeMultipart) context.getObject(this.documentKey);
				// Example: with 3 parts and stored position 2, position becomes 3 and 3 <= 3 ends
				// the traversal. The next call starts a new one from its input.
				if (mm.getCount() <= position) {
					context.removeObject(this.positionKey);
					context.removeObject(this.documentKey);
					this.status.setStatus(0);
					return null;
				} else {
					BodyPart bodyPart = mm.getBodyPart(position);
					context.setObject(this.positionKey, position);
					if (this.confBean.isToXML()) {
						output = createToXML(bodyPart);
						return output;
					} else {
						String[] headers = this.getHeaders(bodyPart);
						output = X4DocumentFactory.createX4Document(bodyPart.getInputStream(), headers[0], headers[1]);
						return output;
					}
				}
			} else {
				if (input != null) {					
					this.encoding = input.getEncoding();
					this.mimeType = input.getMimeType();
					// The input is read as multipart whatever MIME type the input document
					// reports.
					ByteArrayDataSource byteDataSource = new ByteArrayDataSource(input.getAsByteArray(), "multipart/mixed");
					MimeMultipart mm = new MimeMultipart(byteDataSource);
					// An empty multipart makes this throw and ends in the catch below, before a
					// traversal is stored.
					BodyPart bodyPart = mm.getBodyPart(0);
					// The multipart and position are stored only after part 0 has been read
					// successfully.
					context.setObject(this.documentKey, mm);
					context.setObject(this.positionKey, 0);
					if (this.confBean.isToXML()) {
						output = createToXML(bodyPart);
						return output;
					} else {
						String[] headers = this.getHeaders(bodyPart);
						output = X4DocumentFactory.createX4Document(bodyPart.getInputStream(), headers[0], headers[1]);
						return output;
					}
					
				} else {
					LOGGER.error(BUNDLE.getString("general_no_input"));
					this.status.setError();
					// Missing input returns a short text document with error status rather than
					// null, so null marks only the end of a traversal.
					return  X4DocumentFactory.createX4Document("No Input.", "UTF-8", null);
				}
			}
		} catch(Exception e) {
			status.setError();
			LogHelper.generalError(e);
			// Parse, read and cast failures all end here with error status and a fixed text.
			return X4DocumentFactory.createX4Document("Input no multipart message.", "UTF-8", null);
		}
	}
	
	
	@AdapterOperation(name = "Get Document")
	public X4Document doGetDocument(X4Document input) {
		X4Document output = null;
		try {
			if (input == null) {
				LOGGER.error(BUNDLE.getString("general_no_input"));
				this.status.setError();
				return X4DocumentFactory.createX4Document("No input.", "UTF-8", null);
			} else {
				this.encoding = input.getEncoding();
				this.mimeType = input.getMimeType();
				ByteArrayDataSource byteDataSource = new ByteArrayDataSource(input.getAsByteArray(), "multipart/mixed");
				MimeMultipart mm = new MimeMultipart(byteDataSource);
				// The count check reports a missing part through the bundle message together with
				// the index and the part count.
				if (mm.getCount() <= this.confBean.getIndex()) {
					LOGGER.error(MessageFormat.format(BUNDLE.getString("no_such_bodypart"), this.confBean.getIndex() , mm.getCount()));
					this.status.setError();
                    return X4DocumentFactory.createX4Document("No such part.", "UTF-8", null);
                } else {
                    BodyPart bodyPart = mm.getBodyPart(this.confBean.getIndex());
                    if (this.confBean.isToXML()) {
                        output = createToXML(bodyPart);
                    } else {
                        String[] headers = this.getHeaders(bodyPart);
                        output = X4DocumentFactory.createX4Document(bodyPart.getInputStream(), headers[0], headers[1]);
                    }
                    return output;
                }
			}
		} catch(Exception e) {
			this.status.setError();
			LogHelper.generalError(e);
			// Unlike Traverse, the error document here carries the exception text.
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}
	}
	
	

	/**
	 * Reads the first Content-Type header. The MIME type is the text before the first ';'. The
	 * charset is the text after the '=' that follows "charset", up to the next ';', trimmed and
	 * with quotes removed. Example: text/plain; charset="UTF-8" gives "text/plain" and "UTF-8".
	 * Without the header, the current field values are returned unchanged.
	 */
	public String[] getHeaders(BodyPart bodyPart) throws Exception {
		String[] output = new String[2];
		String[] headers = bodyPart.getHeader("Content-Type");
		if (headers != null) {
			String contentType = headers[0];
			int endpos = contentType.indexOf(';');
			if (endpos < 0) endpos = contentType.length();
			this.mimeType = contentType.substring(0, endpos);
			if (contentType.indexOf("charset") > 0) {
				int charsetpos = contentType.indexOf("charset");
				endpos = contentType.indexOf(';', charsetpos);
				// When no ';' follows, indexOf gives -1, so the value runs to the end of the
				// header.
				if (endpos <= charsetpos) endpos = contentType.length();
				// The value follows the '=', maybe in quotes.
				this.encoding = contentType.substring(contentType.indexOf('=', charsetpos) + 1, endpos).trim().replace("\"", "");
			}
			
		}
		// Encoding comes first and MIME type second, the order in which callers pass them to
		// createX4Document.
		output[0] = encoding;
		output[1] = mimeType;
		return output;
	}
	
	/**
	 * Builds a document root holding a headers element, with one header element per header (name
	 * and value, each filtered to valid XML 1.0 text), and a content element marked base64. The
	 * content element holds the whole part stream, read fully and Base64-encoded.
	 * try-with-resources closes the stream.
	 */
	public X4Document createToXML(BodyPart bodyPart) throws Exception {
		Enumeration enumeration = bodyPart.getAllHeaders();
		Document doc = DOM4jUtils.createDocumentWithRootElement("document");
		Element headersElement = doc.getRootElement().addElement("headers");
		while (enumeration.hasMoreElements()) {
			Header header = (Header)enumeration.nextElement();
			Element headerElement = headersElement.addElement("header"); 
			Element nameElement = headerElement.addElement("name");
			nameElement.setText(XML10Support.filterToValidXmlString(header.getName()));
			Element valueElement = headerElement.addElement("value");
			valueElement.setText(XML10Support.filterToValidXmlString(header.getValue()));
		}
		Element bodyElement = doc.getRootElement().addElement("content");
		bodyElement.addAttribute("encoding", "base64");
		try (InputStream stream = bodyPart.getInputStream()) {
			bodyElement.setText(Base64.encodeToString(IOUtils.toByteArray(stream)));
		}
		return X4DocumentFactory.createX4Document(doc);
	}
}

/*
 * Sends mail over SMTP and fetches the first message of a POP3 inbox, driven by a string-keyed
 * parameter map. execute picks send or receive from the "action" parameter. Each of those copies
 * its parameters into instance fields, validates them, reads the shared crypto and delete flags in
 * decodeParams, then takes either a MIME path or an EML path that passes a raw RFC 822 message
 * through. Outgoing mail can be S/MIME signed and/or encrypted with keys from a PKCS12 file, and
 * incoming mail is decrypted or verified the same way and rendered as an XML "mailbox" document.
 * The outcome is kept in status (1 done, 0 empty inbox, -1 failure); send returns null after a
 * send attempt, so callers must read getStatus to learn whether it succeeded.
 */
package de.lanritro.integration.adapter;

import com.Ostermiller.util.Base64;
import com.sun.mail.util.BASE64DecoderStream;

import de.lanritro.integration.adapter.imap.Tools;
import de.lanritro.integration.adapter.mail.MailTools;
import de.lanritro.integration.adapter.mail.Pkcs12Exception;
import de.lanritro.integration.adapter.mail.X4DocumentDataSource;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.SimpleGlobber;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.properties.PropertiesType;
import de.lanritro.integration.util.x4documents.MimeTypeUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.mail.smime.SMIMEUtil;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All per-call settings live in the instance fields below, which send and receive overwrite from
 * their params map on every call, so one instance carries the configuration of the call currently
 * running; the crypto and key-store helpers read these fields rather than taking parameters.
 */
@RequiresLicense(violationReaction = Reaction.Log)
public class XrouteMail implements XrouteInterface, Serializable {

    private static final long serialVersionUID = 1994020031237766213L;
    private static final Logger LOGGER = LoggerFactory.getLogger(XrouteMail.class);
    private static final ResourceBundle bundle = ResourceBundle
	    .getInstance("de/lanritro/integration/general_bundle");

    /**
     * Every failure path sets -1; a completed SMTP send or a receive that found a message sets 1,
     * and a receive on an empty inbox sets 0. It is never reset at the start of a call; each path
     * that returns assigns it.
     */
    private int status;

    /**
     * On send, a non-blank login turns on mail.smtp.auth and makes the transport connect with
     * host, login and passwd; a blank login connects with the session properties alone.
     */
    private String login = ""; // optional for send, mandatory for receive
    private String passwd = ""; // optional for send, mandatory for receive
    private boolean oauth2 = false; // for both send and receive
    // (try using OAuth 2.0 instead of login/password)
    private String host = ""; // mandatory for send, receive
    private String from = ""; // mandatory for send
    private String to = ""; // mandatory for send but alternatives available
    private String cc = ""; // alternative for mandatory to
    private String bcc = ""; // alternative for mandatory to
    private String replyTo = ""; // optional for send
    // (add multiple reply-to address, separated by ';')
    private String subject = ""; // only possible for send
    private String body = ""; // only possible for send
    private String documentname = ""; // only possible for send
    // (optional, this or default will be attachment-name for a file-attachment)
    private boolean delete = false; // only possible for receive (delete mails
    // from server)
    private List<X4Document> attachFiles = null; // only possible for send
    /**
     * Only caps the files taken from a directory; documents passed in through the input parameter
     * are all attached, whatever this value is.
     */
    private int fileLimit = 1; // only possible for send (send only the first
    // x files)
    private String dir = ""; // only possible for send
    private String filter = ""; // only possible for send
    private String input_type = ""; // only possible for send
    private String charset = ""; // only possible for send
    private String mimeTypeBody = ""; // only possible for send
    private String smtpPort = ""; // only possible for send
    private String smtpSecurityProtocol = ""; // only possible for send
    private boolean allowAllHostsSMTP = false; // only possible for send
    private String pop3Port = ""; // optional for receive
    private String pop3SecurityProtocol = ""; // only possible for receive
    private boolean allowAllHostsPOP3 = false; // only possible for receive
    private boolean base64 = false; // only possible for receive (default
    // encoding is utf8, but it can be encoded in
    // base64)
    private String priority = ""; // only possible for send (Set X-Priority
    // Header. Possible Values: 1=highest,
    // 3=normal, 5=lowest)

    private String sender = ""; // optional for send

    /**
     * Shared by both directions: on send they pick the S/MIME processing applied to the outgoing
     * part; on receive they decide whether decryption and signature checks are attempted. Either
     * one being true makes the Pkcs12 parameter mandatory in decodeParams.
     */
    private boolean encrypt = false; // encrypted mail (msg encrypt is true)
    private boolean sign = false; // (msg sign is true)
    private String pkcs12FilePath = ""; // path of the pkcs12 file
    // (mandatory for encrypt/sign)
    private String passphrase = "";
    private String publicKeyAlias = "";
    /**
     * A blank alias makes signMail and getOrLoadPrivateKeyAlias search the key store and write the
     * found alias back here, so the certificate chain and decryption key can later be fetched
     * under the same name.
     */
    private String privateKeyAlias = "";

    private static final String CHARSET = "charset";

    private static final String MIME_TYPE_BODY = "mimeTypeBody";

    private static final String FROM = "from";
    private static final String TO = "to";

    private static final String SMTP = "smtp";
    private static final String SMTP_PORT = "smtpPort";
    private static final String SMTP_SECURITY_PROTOCOL = "smtpSecurityProtocol";
    private static final String ALLOW_ALL_HOSTS_SMTP = "smtpAllowAllHosts";
    private static final String POP3 = "pop3";
    private static final String POP3_PORT = "pop3Port";
    private static final String POP3_SECURITY_PROTOCOL = "pop3SecurityProtocol";
    private static final String ALLOW_ALL_HOSTS_POP3 = "pop3AllowAllHosts";
    private static final String SENDER = "sender";

    private static final String INPUT_TYPE = "input_type";
    private static final String SUBJECT = "subject";
    private static final String BODY = "body";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String USE_OAUTH2 = "oAuth2";
    private static final String DOCUMENT_NAME = "documentname";

    private static final String FILE_LIMIT = "file_limit";
    private static final String FILTER = "filter";
    private static final String DIR = "dir";
    private static final String INPUT = "input";
    private static final String CC = "cc";
    private static final String BCC = "bcc";
    private static final String REPLY_TO = "replyTo";
    private static final String PRIORITY = "priority";
    private static final String ENCRYPT = "encrypt";
    private static final String SIGN = "sign";

    private static final String PKCS12 = "Pkcs12";
    private static final String PASSPHRASE = "passphrase";
    private static final String PUBLIC_ALIAS = "publicKeyAlias";
    private static final String PRIVATE_ALIAS = "privateKeyAlias";

    private static final String EML = "EML";
    private static final String DELETE = "delete";
    private static final String BASE64 = "base64";

    private static final String PROPERTIES_URL = "propertiesUrl";
    private static final String PROPERTIES_TYPE = "propertiesType";

    // Modules Constants
    private static final String MODULES = "modules";

    // Directory Constants
    private static final String DIRECTORY = "directory";

    // Message Constants
    private static final String NUMBER = "number";

    /**
     * Used both as the log text and as the Pkcs12Exception message, so the error document returned
     * by send or receive carries the same wording.
     */
    private static final String PKCS12_MISSING_SEND = "Pkcs12 parameter is required, but can not be found! Message has not been sent!";
    private static final String PKCS12_MISSING_RECEIVE = "Pkcs12 parameter is required, but can not be found! Message has not been received!";

    // Signature constants
    private static final String SIGNATURE_VERIFIED = "Signature verified";
    private static final String SIGNATURE_NOT_VERIFIED = "Signature not verified!";

    private static final String BC = "BC";
    private static final String CONTENT = "content";
    private static final String EMAIL = "email";
    private static final String TLS = "TLS";
    private static final String SSL = "SSL";
    private static final String X_PRIORITY = "X-Priority";

    private static final String XROUTE_MAIL_EXCEPTION = "xroute_mail_exception";
    private static final String XROUTE_NO_SESSION_PROVIDER = "xroute_no_session_provider";
    private static final String XROUTE_UNABLE_SAVE_RESULT = "xroute_unable_to_save_result";
    private static final String XROUTE_AT_LEAST_ONE_PARAMETER = "xroute_mail_at_least_one_parameter";
    private static final String GENERAL_ACTION_MISSING_PARAMETER = "general_action_missing_parameter";
    private static final String GENERAL_UNSUPPORTED_OPERATION = "genral_unsupported_operation";

    private static final String SMTP_HOST_PROPERTY = "mail.smtp.host";
    private static final String SMTP_PORT_PROPERTY = "mail.smtp.port";
    private static final String SMTP_AUTH_PROPERTY = "mail.smtp.auth";
    private static final String SMTP_TLS_PROPERTY = "mail.smtp.starttls.enable";
    private static final String SMTP_SSL_PROPERTY = "mail.smtp.ssl.enable";
    private static final String SMTP_SSL_TRUST = "mail.smtp.ssl.trust";
    /**
     * Set to "false" so JavaMail parses address headers leniently instead of rejecting addresses
     * that break strict RFC 822 syntax.
     */
    private static final String MAIL_MIME_ADDRESS = "mail.mime.address.strict";

    private static final String POP3_HOST_PROPERTY = "mail.pop3.host";
    private static final String POP3_PORT_PROPERTY = "mail.pop3.port";
    private static final String POP3_TLS_PROPERTY = "mail.pop3.starttls.enable";
    private static final String POP3_SSL_PROPERTY = "mail.pop3.ssl.enable";
    private static final String POP3_SSL_TRUST = "mail.pop3.ssl.trust";

    private static final String DEPRECATED_MESSAGE = "POP/SMTP Adapter: propertiesUrl parameter " +
	    "is deprecated and will be removed in a future version. " +
	    "Use the adapter parameters instead to provide the configuration properties.";

    /**
     * Static, so the deprecation warning appears at most once per loaded class however many
     * instances or calls use a properties URL.
     */
    private static AtomicBoolean showDeprecatedMessage = new AtomicBoolean(true);

    /**
     * Only checks that the value is non-null, not blank and contains an '@'; it does not parse the
     * address, so a ';'-separated list with one '@' in it passes and each token is only parsed
     * later by createAddresses.
     */
    private static boolean isValidEmailAddress(String address) {
	return (address != null) && (address.trim().length() > 0) && (address.indexOf('@') > -1);
    }

    /**
     * Reads the send parameters into fields in a fixed order: the mandatory addresses and host
     * first, so validateSendParams can reject the call before anything else is read, then the
     * optional fields, then the crypto flags, and finally dispatches to the EML or MIME sender.
     */
    public X4Document send(Map<String, Object> params) {
	LOGGER.debug("Preparing E-mail");

	// Each value is cast to String, so a non-String value under any of these keys throws
	// ClassCastException out of send.
	charset = (String) params.get(CHARSET);
	mimeTypeBody = (String) params.get(MIME_TYPE_BODY);
	from = (String) params.get(FROM);

	to = (String) params.get(TO);
	cc = (String) params.get(CC);
	bcc = (String) params.get(BCC);

	host = (String) params.get(SMTP);

	X4Document errorMissingParam = validateSendParams(params);
	if (errorMissingParam != null) {
	    return errorMissingParam;
	}

	sender = (String) params.get(SENDER);

	// A sender without '@' is logged and dropped rather than failing the send; setFromAndSender
	// then sets no Sender header.
	if (StringUtils.isNotBlank(sender) && !isValidEmailAddress(sender)) {
	    LOGGER.warn("Invalid sender: " + sender);
	    sender = "";
	}

	input_type = (String) params.get(INPUT_TYPE);

	// Blank input_type defaults to "modules", meaning attachments come from the input parameter
	// rather than from a directory.
	if (StringUtils.isBlank(input_type)) {
	    input_type = XrouteMail.MODULES;
	}

	subject = (String) params.get(SUBJECT);
	body = (String) params.get(BODY);

	login = (String) params.get(LOGIN);
	passwd = (String) params.get(PASSWORD);

	String oAuthValue = (String) params.get(USE_OAUTH2);
	oauth2 = Boolean.parseBoolean(oAuthValue);

	publicKeyAlias = (String) params.get(PUBLIC_ALIAS);
	privateKeyAlias = (String) params.get(PRIVATE_ALIAS);

	documentname = (String) params.get(DOCUMENT_NAME);

	String fileLimitValue = (String) params.get(FILE_LIMIT);

	// A non-numeric file_limit makes Integer.parseInt throw NumberFormatException, which is not
	// caught here and leaves send with an exception instead of an error document.
	if (StringUtils.isNotBlank(fileLimitValue)) {
	    fileLimit = Integer.parseInt(fileLimitValue);
	    LOGGER.debug("File limit is: '{}'", fileLimit);
	} else {
	    fileLimit = 1;
	    LOGGER.debug("setting file limit to 1");
	}

	filter = (String) params.get(FILTER);

	// only do input logic when telling us a directory
	if (input_type.equals(XrouteMail.DIRECTORY)) {
	    LOGGER.debug("Input_type is directory.");
	    dir = (String) params.get(DIR);

	    if (StringUtils.isBlank(dir)) {
		LOGGER.error(MessageFormat.format(bundle.getString(GENERAL_ACTION_MISSING_PARAMETER),
			MDC.getActionLabel(), DIR));
		status = -1;
		return X4DocumentFactory.createX4Document("Missing parameter " + DIR + ".",
			StandardCharsets.UTF_8.name(), null);
	    }

	}

	// A List is stored as the same object, so setBodyFromInput's later removal of the body
	// document changes the caller's list too; a single X4Document is wrapped in a new list. When
	// input is absent or of another type, attachFiles is left as it was.
	Object inputValue = params.get(INPUT);
	if (inputValue != null) {
	    if (inputValue instanceof List) {
		attachFiles = (List<X4Document>) inputValue;
	    }
	    if (inputValue instanceof X4Document) {
		attachFiles = new ArrayList<X4Document>();
		attachFiles.add((X4Document) inputValue);
	    }
	}

	replyTo = (String) params.get(REPLY_TO);

	String smtpPortValue = (String) params.get(SMTP_PORT);

	// Port and security protocol are only replaced when given; otherwise the fields keep their
	// current value, initially "", which settingPropertiesSMTP treats as "not set".
	if (StringUtils.isNotBlank(smtpPortValue)) {
	    smtpPort = smtpPortValue;
	    LOGGER.debug("{} is: '{}'", SMTP_PORT, smtpPort);
	} else {
	    LOGGER.debug("setting {} to default", SMTP_PORT);
	}

	String smtpSecurityProtocolValue = (String) params.get(SMTP_SECURITY_PROTOCOL);

	if (StringUtils.isNotBlank(smtpSecurityProtocolValue)) {
	    smtpSecurityProtocol = smtpSecurityProtocolValue;
	    LOGGER.debug("{} is: '{}'", SMTP_SECURITY_PROTOCOL, smtpSecurityProtocol);
	} else {
	    LOGGER.debug("setting {} to default", SMTP_SECURITY_PROTOCOL);
	}

	String allowAllHostsSMTPValue = (String) params.get(ALLOW_ALL_HOSTS_SMTP);

	allowAllHostsSMTP = Boolean.parseBoolean(allowAllHostsSMTPValue);

	String priorityValue = (String) params.get(PRIORITY);

	if (StringUtils.isNotBlank(priorityValue)) {
	    priority = priorityValue;
	    LOGGER.debug("{} is: '{}'", PRIORITY, priority);
	} else {
	    LOGGER.debug("setting {} to default", PRIORITY);
	}

	// Runs after the address and content fields so a missing Pkcs12 file is reported only for
	// calls that already passed validation; the exception becomes the returned error document with
	// status -1.
	try {
	    decodeParams(params, true);
	} catch (Pkcs12Exception pkex) {
	    status = -1;
	    return X4DocumentFactory.createX4Document(pkex);
	}

	String emlValue = (String) params.get(EML);

	// EML=true sends the first input as a complete prebuilt message; otherwise the message is
	// assembled from body, inputs and directory files.
	if (Boolean.parseBoolean(emlValue)) {
	    sendMailEML(params);
	} else {
	    sendMail(params);
	}

	// Returned for both outcomes of the actual send; success or failure is only visible through
	// getStatus.
	return null;
    }

    /**
     * Checks from, then a recipient, then the SMTP host, and returns the error document for the
     * first one that fails; null means all three passed.
     */
    private X4Document validateSendParams(Map<String, Object> params) {
	// "from", "to", "cc", "bcc", "smtp"

	if (!isValidEmailAddress(from)) {
	    LOGGER.error(MessageFormat.format(bundle.getString(GENERAL_ACTION_MISSING_PARAMETER),
		    MDC.getActionLabel(), FROM));
	    status = -1;
	    return X4DocumentFactory.createX4Document("Missing parameter " + FROM + ".",
		    StandardCharsets.UTF_8.name(), null);
	}

	// getRecipient returns the first non-blank of to, cc and bcc, so only that field is checked:
	// with to blank and cc holding one valid-looking address, cc is checked and bcc is never
	// looked at.
	if (!isValidEmailAddress(getRecipient())) {
	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.XROUTE_AT_LEAST_ONE_PARAMETER),
		    MDC.getActionLabel()));
	    status = -1;
	    return X4DocumentFactory.createX4Document("Operation \"XrouteMail.Send\" requires at " +
		    "least one of parameters \"" + TO + "\", \"" + CC + "\", \"" + BCC + "\" to be set and valid.",
		    StandardCharsets.UTF_8.name(), null);
	}

	if (StringUtils.isBlank(host)) {
	    LOGGER.error(MessageFormat.format(bundle.getString(GENERAL_ACTION_MISSING_PARAMETER),
		    MDC.getActionLabel(), SMTP));
	    status = -1;
	    return X4DocumentFactory.createX4Document("Missing parameter " + SMTP + ".",
		    StandardCharsets.UTF_8.name(), null);
	}

	return null;
    }

    private String getRecipient() {
	if ((to != null) && (!to.trim().isEmpty())) {
	    return to;
	}
	if ((cc != null) && (!cc.trim().isEmpty())) {
	    return cc;
	}
	return bcc;
    }

    /**
     * Requires the pop3 host, login and password, in that order, whether or not oAuth2 is set; any
     * missing one returns an error document with status -1 before decodeParams runs.
     */
    public X4Document receive(Map<String, Object> params) {
	LOGGER.debug("Receiving E-mail");

	host = (String) params.get(POP3);

	if (StringUtils.isBlank(host)) {
	    LOGGER.error(MessageFormat.format(bundle.getString(GENERAL_ACTION_MISSING_PARAMETER),
		    MDC.getActionLabel(), POP3));
	    status = -1;
	    return X4DocumentFactory.createX4Document("Missing parameter " + POP3 + ".",
		    StandardCharsets.UTF_8.name(), null);
	}

	// Assigned as given and possibly null; settingPropertiesPOP3 only uses them through isNotBlank
	// and TLS.equals/SSL.equals, which accept null.
	pop3Port = (String) params.get(POP3_PORT);
	pop3SecurityProtocol = (String) params.get(POP3_SECURITY_PROTOCOL);

	String allowAllHostsPOP3Value = (String) params.get(ALLOW_ALL_HOSTS_POP3);

	allowAllHostsPOP3 = Boolean.parseBoolean(allowAllHostsPOP3Value);

	publicKeyAlias = (String) params.get(PUBLIC_ALIAS);
	privateKeyAlias = (String) params.get(PRIVATE_ALIAS);

	String oAuthValue = (String) params.get(USE_OAUTH2);
	oauth2 = Boolean.parseBoolean(oAuthValue);

	login = (String) params.get(LOGIN);

	if (StringUtils.isBlank(login)) {
	    LOGGER.error(MessageFormat.format(bundle.getString(GENERAL_ACTION_MISSING_PARAMETER),
		    MDC.getActionLabel(), LOGIN));
	    status = -1;
	    return X4DocumentFactory.createX4Document("Missing parameter " + LOGIN + ".",
		    StandardCharsets.UTF_8.name(), null);
	}

	passwd = (String) params.get(PASSWORD);

	if (StringUtils.isBlank(passwd)) {
	    LOGGER.error(MessageFormat.format(bundle.getString(GENERAL_ACTION_MISSING_PARAMETER),
		    MDC.getActionLabel(), PASSWORD));
	    status = -1;
	    return X4DocumentFactory.createX4Document("Missing parameter " + PASSWORD + ".",
		    StandardCharsets.UTF_8.name(), null);
	}

	try {
	    decodeParams(params, false);
	} catch (Pkcs12Exception pkex) {
	    status = -1;
	    return X4DocumentFactory.createX4Document(pkex);
	}

	X4Document result = null;

	String emlValue = (String) params.get(EML);

	if (Boolean.parseBoolean(emlValue)) {
	    result = receiveMailEML(params);
	} else {
	    result = receiveMail(params);
	}
	return result;
    }

    /**
     * Shared by send and receive. Boolean.parseBoolean yields false for null or anything other
     * than "true" in any case, so each flag is off unless explicitly set. The send argument only
     * selects which error text is thrown when encrypt or sign is on but no Pkcs12 path is given.
     */
    private void decodeParams(Map<String, Object> params, boolean send) throws Pkcs12Exception {

	String deleteValue = (String) params.get(DELETE);

	delete = Boolean.parseBoolean(deleteValue);

	String base64Value = (String) params.get(BASE64);

	base64 = Boolean.parseBoolean(base64Value);

	String encryptValue = (String) params.get(ENCRYPT);

	encrypt = Boolean.parseBoolean(encryptValue);

	String signValue = (String) params.get(SIGN);

	sign = Boolean.parseBoolean(signValue);

	String pkcsValue = (String) params.get(PKCS12);

	// A non-blank path is stored even when neither encrypt nor sign is set; the key store is only
	// opened later when one of them is.
	if (StringUtils.isNotBlank(pkcsValue)) {
	    pkcs12FilePath = pkcsValue;
	    LOGGER.debug("{} is: '{}'", PKCS12, pkcs12FilePath);
	} else if (encrypt || sign) {

	    if (send) {
		LOGGER.error(XrouteMail.PKCS12_MISSING_SEND);
		throw new Pkcs12Exception(XrouteMail.PKCS12_MISSING_SEND);
	    } else {
		LOGGER.error(XrouteMail.PKCS12_MISSING_RECEIVE);
		throw new Pkcs12Exception(XrouteMail.PKCS12_MISSING_RECEIVE);
	    }
	}

	String passphraseValue = (String) params.get(PASSPHRASE);

	if (StringUtils.isNotBlank(passphraseValue)) {
	    passphrase = passphraseValue;
	    LOGGER.debug("passphrase is: ***");
	} else {
	    LOGGER.debug("setting passphrase to empty");
	}
    }

    /**
     * Builds the session, sets From/Sender and recipients, assembles body and attachment parts,
     * wraps them plainly or through S/MIME, and sends. MessagingException and
     * UnsupportedEncodingException from any step set status -1; exceptions from part preparation
     * are caught separately and stop before sending.
     */
    private void sendMail(Map<String, Object> params) {

	try {
	    Properties mailProps = settingPropertiesSMTP(params);
	    Session mailSession = Session.getInstance(mailProps);
	    MimeMessage message = new MimeMessage(mailSession);
	    setFromAndSender(message);
	    addRecipients(message);

	    if (StringUtils.isNotBlank(priority)) {
		message.addHeader(X_PRIORITY, priority);
	    }

	    if (StringUtils.isNotBlank(subject)) {
		if (StringUtils.isNotBlank(charset)) {
		    message.setSubject(subject, charset);
		} else {
		    message.setSubject(subject);
		}
	    }

	    // Guards the later loops over attachFiles when no input parameter was ever given.
	    if (attachFiles == null) {
		attachFiles = new Vector<X4Document>();
	    }

	    List<BodyPart> bodyParts = new ArrayList<BodyPart>();
	    boolean isAttachment = false;

	    // An explicit body parameter always becomes the first part; only without one is the first
	    // plain-text or HTML input promoted to body.
	    if (StringUtils.isNotBlank(body)) {
		MimeBodyPart textBodyPart = new MimeBodyPart();
		if (StringUtils.isNotBlank(charset)) {
		    textBodyPart.setText(body, charset);
		} else {
		    textBodyPart.setText(body);
		}
		if ((mimeTypeBody != null) && (mimeTypeBody.trim().length() > 0)) {
		    if (StringUtils.isNotBlank(charset)) {
			// if charset is set, we append it to mimeTypeBody, to force
			// javax.mail to use this charset and be consistent with
			// what has been passed via MimeBodyPart#setText(String,
			// String)
			// we have to trim mimeTypeBody to avoid "blank in
			// content-type in mail" error
			mimeTypeBody = mimeTypeBody.trim() + "; charset=" + charset.trim();
		    }
		    // With mimeTypeBody "text/html " and charset "UTF-8", the header becomes "text/html;
		    // charset=UTF-8", matching the charset already passed to setText.
		    textBodyPart.addHeader("Content-Type", mimeTypeBody);
		}
		bodyParts.add(textBodyPart);
	    } else {
		LOGGER.debug("No body specified. Looking in inputs.");
		setBodyFromInput(bodyParts);
	    }

	    // Only the two known input types add attachments; any other value sends just the body
	    // part, if any.
	    if (MODULES.equals(input_type)) {
		isAttachment = prepareMessageModules(bodyParts, isAttachment);
	    }

	    if (DIRECTORY.equals(input_type)) {
		isAttachment = prepareMessageDirectory(bodyParts, isAttachment);
	    }

	    // Neither body nor attachments: an empty text message is still sent.
	    if (bodyParts.isEmpty()) { // if no input empty mail
		message.setText("");
	    } else {
		try {
		    // A single body part with no attachment goes out as a simple message; two or more
		    // parts, or one attachment without body, are wrapped in a multipart.
		    if (haveAttachments(bodyParts, isAttachment)) {
			prepareBodyWithAttachments(mailSession, message, bodyParts);
		    } else {
			prepareOnlyBody(mailSession, message, bodyParts);
		    }
		} catch (Exception ex) {
		    LOGGER.error("Problems while preparing message for sending.", ex);
		    status = -1;
		    return;
		}
	    }
	    // Updates Content-Type, Message-ID and related headers from the content set above before
	    // the transport writes the message.
	    message.saveChanges();

	    Transport transport = mailSession.getTransport("smtp");

	    // With login, connect uses the explicit host and credentials; without, connect() takes
	    // host and port from the session properties built in settingPropertiesSMTP.
	    if (StringUtils.isNotBlank(login)) {
		transport.connect(host, login, passwd); // Login/password
		transport.sendMessage(message, message.getAllRecipients());
		transport.close();
	    } else {
		transport.connect();
		transport.sendMessage(message, message.getAllRecipients());
		transport.close();
	    }

	    status = 1;

	} catch (MessagingException me) {

	    String errorMsg = me.getMessage();

	    if (StringUtils.isBlank(errorMsg)) {
		errorMsg = "No message";
	    }

	    // Replaces only the first '<' and the first '>' before logging, so "bad <a>" becomes "bad
	    // &lt;a&gt;" while any later angle brackets stay as they are.
	    if (errorMsg.indexOf('<') >= 0) {
		errorMsg = errorMsg.substring(0, errorMsg.indexOf('<')) + "&lt;"
			+ errorMsg.substring(errorMsg.indexOf('<') + 1);
	    }

	    if (errorMsg.indexOf('>') >= 0) {
		errorMsg = errorMsg.substring(0, errorMsg.indexOf('>')) + "&gt;"
			+ errorMsg.substring(errorMsg.indexOf('>') + 1);
	    }

	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.XROUTE_MAIL_EXCEPTION), errorMsg), me);

	    status = -1;

	} catch (UnsupportedEncodingException e) {

	    LOGGER.error(e.getMessage(), e);

	    status = -1;
	}

    }

    /**
     * Properties loaded from a propertiesUrl replace all parameter-derived settings: none of host,
     * port, auth, TLS/SSL or OAuth2 values are added then. Only when that load yields nothing (no
     * URL, failed load or empty file) are the properties built from the fields.
     */
    private Properties settingPropertiesSMTP(Map<String, Object> params) {
	Properties mailProps = initProperties(params);
	if (mailProps.isEmpty()) {
	    /*
	     * Mail session to send the email via given SMTP server
	     */
	    mailProps.put(XrouteMail.SMTP_HOST_PROPERTY, host);

	    // if port is set, add it as mail session property
	    if (StringUtils.isNotBlank(smtpPort)) {
		mailProps.put(SMTP_PORT_PROPERTY, smtpPort);
	    }

	    // check login: if filled, use authentication
	    if (StringUtils.isNotBlank(login)) {
		mailProps.put(SMTP_AUTH_PROPERTY, "true");
	    }

	    // Matched exactly and case-sensitively, so "tls" or "ssl" enables neither; the field
	    // cannot be null here because send only assigns it non-blank values.
	    if (smtpSecurityProtocol.equals(TLS)) {
		mailProps.put(SMTP_TLS_PROPERTY, "true");
	    } else if (smtpSecurityProtocol.equals(SSL)) {
		mailProps.put(SMTP_SSL_PROPERTY, "true");
		// Trusting every host is only applied with SSL; the STARTTLS branch sets no trust
		// property.
		if (allowAllHostsSMTP) {
		    mailProps.put(SMTP_SSL_TRUST, "*");
		}
	    }

	    // OAuth2 forces STARTTLS and restricts authentication to XOAUTH2; passwd is still what
	    // transport.connect passes as the credential.
	    if (oauth2) {
		// OAuth2 authentication via XOAUTH2
		mailProps.put("mail.smtp.starttls.required", "true");
		mailProps.put("mail.smtp.auth.mechanisms", "XOAUTH2");
	    }
        mailProps.put(MAIL_MIME_ADDRESS, "false");
    } else {
        XrouteMail.manageDeprecatedMessageDisplay();
	}
	return mailProps;
    }

    /**
     * setRecipients replaces any existing header of that type, which matters in the EML path where
     * the parsed message already carries To/Cc/Bcc; empty fields leave the existing header
     * untouched.
     */
    private void addRecipients(MimeMessage message) throws MessagingException {

	createRecipients(to, Message.RecipientType.TO, message);
	createRecipients(cc, Message.RecipientType.CC, message);
	createRecipients(bcc, Message.RecipientType.BCC, message);

	// set reply to senders if present
	if (StringUtils.isNotEmpty(replyTo)) {
	    InternetAddress[] replyTo_addresses = createAddresses(replyTo);
	    message.setReplyTo(replyTo_addresses);
	}
    }

    private void createRecipients(String targetRecipients, final Message.RecipientType recipientType,
	    MimeMessage message) throws MessagingException {
	if (StringUtils.isNotEmpty(targetRecipients)) {
	    InternetAddress[] addresses = createAddresses(targetRecipients);
	    message.setRecipients(recipientType, addresses);
	}

    }

    /**
     * Attaches up to fileLimit directory entries whose names pass the glob filter, in the order
     * listFiles returns them. With fileLimit 2 and five matching files, only the first two listed
     * are attached. A missing path or a non-directory adds nothing and raises no error.
     */
    private boolean prepareMessageDirectory(List<BodyPart> bodyParts, boolean isAttachment)
	    throws MessagingException, UnsupportedEncodingException {

	File my_dir = new File(dir);

	if (my_dir.exists() && my_dir.isDirectory()) {

	    File[] dirFiles = my_dir.listFiles();

	    SimpleGlobber glob = new SimpleGlobber();

	    glob.setMatchSpec(filter);

	    int j = 0;

	    for (int i = 0; (i < dirFiles.length) && (j < fileLimit); i++) {

		String fileName = dirFiles[i].getName();

		if (glob.isMatched(fileName)) {

		    BodyPart fileBodyPart = new MimeBodyPart();

		    FileDataSource fds = new FileDataSource(dirFiles[i]);

		    fileBodyPart.setDataHandler(new DataHandler(fds));

		    fileBodyPart.setFileName(fileName);

		    bodyParts.add(fileBodyPart);

		    j++;

		    isAttachment = true;
		}
	    }
	}
	return isAttachment;
    }

    /**
     * Turns each input document into an attachment part. Names come from documentname split on ';'
     * by position; documents beyond that list get "attachment_" plus their index. With
     * documentname "a.pdf;b.xml" and three inputs, the names are a.pdf, b.xml and attachment_2.
     */
    private boolean prepareMessageModules(List<BodyPart> bodyParts, boolean isAttachment)
	    throws UnsupportedEncodingException, MessagingException {

	if (attachFiles == null) {
	    attachFiles = new Vector<X4Document>();
	}

	String[] fileNames = new String[] {};

	if (StringUtils.isNotBlank(documentname)) {
	    fileNames = documentname.split(";");
	}

	int counter = 0;

	for (X4Document x4doc : attachFiles) {

	    String fileName = "attachment_" + counter;

	    if (counter < fileNames.length) {
		fileName = fileNames[counter];
	    }

	    // encodeText turns non-ASCII names into MIME encoded words so they survive in the
	    // Content-Disposition header; ASCII names are returned unchanged.
	    fileName = MimeUtility.encodeText(fileName);

	    BodyPart fileBodyPart = new MimeBodyPart();

	    DataSource ds = new X4DocumentDataSource(fileName, x4doc);

	    fileBodyPart.setDataHandler(new DataHandler(ds));
	    fileBodyPart.setFileName(fileName);

	    bodyParts.add(fileBodyPart);

	    counter++;

	    isAttachment = true;
	}
	return isAttachment;
    }

    /**
     * StringTokenizer skips empty tokens, so "a;;b" yields two addresses. The count is taken
     * before consuming tokens; any token InternetAddress cannot parse throws AddressException out
     * of the send.
     */
    private InternetAddress[] createAddresses(String targetRecipients) throws AddressException {
	StringTokenizer recipients = new StringTokenizer(targetRecipients, ";");
	InternetAddress[] to_addresses = new InternetAddress[recipients.countTokens()];
	int count = recipients.countTokens();
	for (int i = 0; i < count; i++) {
	    to_addresses[i] = new InternetAddress(recipients.nextToken());
	}
	return to_addresses;
    }

    private boolean haveAttachments(List<BodyPart> bodyParts, boolean isAttachment) {
	return ((bodyParts.size() > 1) || isAttachment);
    }

    /**
     * All parts go into one multipart; for S/MIME that multipart is wrapped in a single
     * MimeBodyPart because the signing and enveloping generators take a body part, not a
     * multipart.
     */
    private void prepareBodyWithAttachments(Session mailSession, MimeMessage message, List<BodyPart> bodyParts)
	    throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException,
	    CertificateException, SMIMEException, MessagingException, UnrecoverableKeyException,
	    OperatorCreationException, CMSException {
	MimeMultipart multi = new MimeMultipart();

	for (int i = 0; i < bodyParts.size(); i++) {
	    multi.addBodyPart(bodyParts.get(i));
	}

	MimeBodyPart msg = new MimeBodyPart();
	msg.setContent(multi);

	if (!encrypt && !sign) {
	    // not encrypted, not signed
	    message.setContent(multi);
	    LOGGER.info("Message sent without encryption and digital signature.");
	} else {
	    // encrypted and/or signed
	    doEncryptSign(mailSession, message, msg);
	}
    }

    /**
     * Only the first part exists here; its content and Content-Type are copied straight onto the
     * message so a lone body is not wrapped in a multipart.
     */
    private void prepareOnlyBody(Session mailSession, MimeMessage message, List<BodyPart> bodyParts)
	    throws KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException,
	    CertificateException, SMIMEException, MessagingException, UnrecoverableKeyException,
	    OperatorCreationException, CMSException {
	MimeBodyPart part = (MimeBodyPart) bodyParts.get(0);

	if (!encrypt && !sign) {
	    // not encrypted, not signed
	    message.setContent(part.getContent(), part.getContentType());
	    LOGGER.info("Message sent without encryption and digital signature.");
	} else {
	    doEncryptSign(mailSession, message, part);
	}
    }

    /**
     * Registers the BouncyCastle provider before loading the key store because both the PKCS12
     * store and the encryptors ask for provider "BC"; adding an already installed provider has no
     * effect. For encrypt plus sign, the part is first signed into a separate message, and that
     * whole signed message is then enveloped into the outgoing one.
     */
    private void doEncryptSign(Session mailSession, MimeMessage message, MimeBodyPart part)
	    throws NoSuchAlgorithmException, CertificateException, KeyStoreException, NoSuchProviderException,
	    IOException, SMIMEException, MessagingException, CMSException, UnrecoverableKeyException,
	    OperatorCreationException {

	Security.addProvider(new BouncyCastleProvider());

	KeyStore ks = loadKeyStore();

	// encrypted
	if (encrypt && !sign) {
	    // encrypted && !signed
	    LOGGER.info("Sending e-mail type: ENCRYPTED without att.");
	    encryptBody(ks, message, part);

	} else if (!encrypt && sign) {// not encrypted
	    // !encrypted && signed
	    LOGGER.info("Sending e-mail type: SIGNED without att.");

	    signMail(ks, message, part);

	} else if (encrypt && sign) {
	    // encrypted && signed
	    LOGGER.info("Sending e-mail type: ENCRYPTED & SIGNED without att.");

	    MimeMessage signedMessage = new MimeMessage(mailSession);

	    signMail(ks, signedMessage, part);

	    encryptMessage(ks, message, signedMessage);
	}
    }

    /**
     * With a blank alias, every alias is scanned and the last certificate entry wins; key entries
     * are skipped, so only trusted-certificate entries can become the encryption recipient. When
     * nothing is found only an error is logged here.
     */
    private SMIMEEnvelopedGenerator getSMIMEEnvelopedGenerator(KeyStore keyStore)
	    throws KeyStoreException, CertificateEncodingException, IllegalArgumentException {

	Certificate cert = null;

	if (StringUtils.isBlank(publicKeyAlias)) {
	    Enumeration<String> aliases = keyStore.aliases();
	    while (aliases.hasMoreElements()) {
		String alias = aliases.nextElement();
		if (keyStore.isCertificateEntry(alias)) {
		    cert = keyStore.getCertificate(alias);
		}
	    }
	} else {
	    cert = keyStore.getCertificate(publicKeyAlias);
	}

	if (cert == null) {
	    LOGGER.error("Can't find a certificate \"" + publicKeyAlias + "\"!");
	}

	SMIMEEnvelopedGenerator genCrypt = new SMIMEEnvelopedGenerator();
	genCrypt.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) cert));

	return genCrypt;
    }

    /**
     * Envelopes a whole message (used after signing) with RC2-CBC content encryption via provider
     * BC, then copies the enveloped part's content and type onto the outgoing message.
     */
    private void encryptMessage(KeyStore keyStore, MimeMessage message, MimeMessage toBeEncrypted)
	    throws KeyStoreException, IOException, SMIMEException, MessagingException, CMSException,
	    CertificateEncodingException, IllegalArgumentException {

	MimeBodyPart mp = getSMIMEEnvelopedGenerator(keyStore)
		.generate(toBeEncrypted, new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC).setProvider(BC).build());
	message.setContent(mp.getContent(), mp.getContentType());
    }

    /**
     * Same as encryptMessage but envelopes a single body part; used when encrypting without
     * signing.
     */
    private void encryptBody(KeyStore keyStore, MimeMessage message, MimeBodyPart part)
	    throws KeyStoreException, IOException, SMIMEException, MessagingException, CMSException,
	    CertificateEncodingException, IllegalArgumentException {

	MimeBodyPart mp = getSMIMEEnvelopedGenerator(keyStore)
		.generate(part, new JceCMSContentEncryptorBuilder(CMSAlgorithm.RC2_CBC).setProvider(BC).build());

	message.setContent(mp.getContent(), mp.getContentType());
    }

    private void signMail(KeyStore keyStore, MimeMessage message, MimeBodyPart part)
	    throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException,
	    OperatorCreationException, SMIMEException, MessagingException {
	signMail(keyStore, message, part, false);
    }

    /**
     * Signs the part and sets the signed multipart as content of the message.
     * If setAllOriginalMIMEHeaders is true, all header lines of the part are copied to the message.
     */
    private void signMail(KeyStore keyStore, MimeMessage message, MimeBodyPart part, boolean setAllOriginalMIMEHeaders)
	    throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateEncodingException,
	    OperatorCreationException, SMIMEException, MessagingException {

	// With a blank alias, every alias is scanned and the last key entry wins; its alias is stored
	// in privateKeyAlias so the certificate chain below is read from the same entry.
	PrivateKey privateKey = null;

	if (StringUtils.isBlank(privateKeyAlias)) {
	    Enumeration<String> aliases = keyStore.aliases();
	    while (aliases.hasMoreElements()) {
		String alias = aliases.nextElement();
		if (keyStore.isKeyEntry(alias)) {
		    privateKey = (PrivateKey) keyStore.getKey(alias, passphrase.toCharArray());
		    privateKeyAlias = alias;
		}
	    }
	} else {
	    privateKey = (PrivateKey) keyStore.getKey(privateKeyAlias, passphrase.toCharArray());
	}

	// Without a key only an error is logged and nothing is set on the message.
	if (privateKey == null) {
	    LOGGER.error("Can't find a private key!");
	} else {

	    // chain[0] is the signer's own certificate; it both identifies the signer and is the only
	    // certificate attached to the signature.
	    Certificate[] chain = keyStore.getCertificateChain(privateKeyAlias);

	    ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
	    SMIMECapabilityVector caps = new SMIMECapabilityVector();

	    // The capabilities are sent as a signed attribute so the recipient knows which content
	    // ciphers the sender can handle.
	    caps.addCapability(SMIMECapability.dES_EDE3_CBC);
	    caps.addCapability(SMIMECapability.rC2_CBC, 128);
	    caps.addCapability(SMIMECapability.dES_CBC);

	    signedAttrs.add(new SMIMECapabilitiesAttribute(caps));

	    SMIMESignedGenerator genSign = new SMIMESignedGenerator();

	    LOGGER.info("Algorithm: {}", privateKey.getAlgorithm());

	    // The digest name is built from the key algorithm, giving "SHA1withRSA" or "SHA1withDSA".
	    // Any other algorithm adds no signer info and only logs a warning; generate still runs
	    // with the certificate alone.
	    switch (privateKey.getAlgorithm()) {
	    case "RSA":
		genSign.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
			.setSignedAttributeGenerator(new AttributeTable(signedAttrs))
			.build("SHA1with" + privateKey.getAlgorithm(), privateKey, (X509Certificate) chain[0]));
		break;

	    case "DSA":
		genSign.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
			.setSignedAttributeGenerator(new AttributeTable(signedAttrs))
			.build("SHA1with" + privateKey.getAlgorithm(), privateKey, (X509Certificate) chain[0]));
		break;

	    default:
		LOGGER.warn("Algorithm is not supported.");
		break;
	    }

	    List<Certificate> certList = new ArrayList<Certificate>();
	    certList.add(chain[0]);

	    Store certs = new JcaCertStore(certList);

	    genSign.addCertificates(certs);

	    MimeMultipart mm = genSign.generate(part);

	    // Copying all original header lines keeps the part's headers on the new message; otherwise
	    // only the multipart's own Content-Type is set.
	    if (setAllOriginalMIMEHeaders) {
		Enumeration<?> headers = part.getAllHeaderLines();
		while (headers.hasMoreElements()) {
		    message.addHeaderLine((String) headers.nextElement());
		}

		message.setContent(mm);
		message.saveChanges();
	    } else {
		message.setContent(mm, mm.getContentType());
	    }
	}
    }

    /**
     * Get a private key alias. If there's no private key alias:
     * retrieve existing private key alias from key store
     *
     * @param keyStore
     * @return the private key alias
     * @throws KeyStoreException
     */
    private String getOrLoadPrivateKeyAlias(KeyStore keyStore) throws KeyStoreException {
	// Scans for the last key entry when no alias is configured and stores it in the field. If the
	// store has no key entry, the field is returned unchanged, which is null or an empty string
	// depending on the parameter.
	if (StringUtils.isBlank(privateKeyAlias)) {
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
     * Load a new key store type of PKCS12
     *
     * @return the key store of the type PKCS12
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     */
    private KeyStore loadKeyStore() throws NoSuchAlgorithmException, CertificateException, IOException,
	    KeyStoreException, NoSuchProviderException {

	// try-with-resources closes the file even when load fails; a missing file surfaces as
	// FileNotFoundException, which receiveMail reports separately from other IO errors.
	KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
	try (FileInputStream in = new FileInputStream(pkcs12FilePath)) {
	    ks.load(in, passphrase.toCharArray());
	}

	return ks;
    }

    /**
     * Parses the first input document as a complete message, then overrides From, Sender,
     * recipients, priority and subject while leaving the body as parsed. The encrypt and sign
     * flags are not applied on this path. Any exception other than MessagingException, including
     * an empty or absent input list, is logged and sets status -1.
     */
    private void sendMailEML(Map<String, Object> params) {
	// from, subject, login, (oauth2 or password)

	try {
	    // Setting properties for the email
	    Properties mailProps = settingPropertiesSMTP(params);

	    Session mailSession = Session.getInstance(mailProps);

	    X4Document eml = attachFiles.get(0);

	    MimeMessage message = new MimeMessage(mailSession, eml.getAsInputStream());

	    setFromAndSender(message);
	    addRecipients(message);

	    if (StringUtils.isNotBlank(priority)) {
		message.addHeader(X_PRIORITY, priority);
	    }

	    if (StringUtils.isNotBlank(subject)) {
		if (StringUtils.isNotBlank(charset)) {
		    message.setSubject(subject, charset);
		} else {
		    message.setSubject(subject);
		}
	    }

	    message.saveChanges();

	    Transport transport = mailSession.getTransport("smtp");

	    if (StringUtils.isNotBlank(login)) {
		transport.connect(host, login, passwd); // Login/password
		transport.sendMessage(message, message.getAllRecipients());
		transport.close();
	    } else {
		transport.connect();
		transport.sendMessage(message, message.getAllRecipients());
		transport.close();
	    }

	    status = 1;
	} catch (MessagingException me) {

	    String errorMsg = me.getMessage();

	    if ((errorMsg == null) || (errorMsg == "")) {
		errorMsg = "No message";
	    }

	    if (errorMsg.indexOf('<') >= 0) {
		errorMsg = errorMsg.substring(0, errorMsg.indexOf('<')) + "&lt;"
			+ errorMsg.substring(errorMsg.indexOf('<') + 1);
	    }
	    if (errorMsg.indexOf('>') >= 0) {
		errorMsg = errorMsg.substring(0, errorMsg.indexOf('>')) + "&gt;"
			+ errorMsg.substring(errorMsg.indexOf('>') + 1);
	    }

	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.XROUTE_MAIL_EXCEPTION), errorMsg), me);

	    status = -1;
	} catch (Exception e) {
	    LOGGER.error(e.getMessage(), e);
	    status = -1;
	}
    }

    /**
     * Wraps the instance send for callers with plain arguments. Hashtable rejects null values, so
     * login and password are only put when present, and the other arguments must be non-null. A -1
     * status is turned into a MessagingException.
     */
    public static void sendMail(String from, String to, String subject, String login, String password, String body,
	    String smtp) throws MessagingException {

	Hashtable<String, Object> ht = new Hashtable<String, Object>();

	ht.put(FROM, from);
	ht.put(TO, to);
	ht.put(SUBJECT, subject);

	if (login != null) {
	    ht.put(LOGIN, login);
	}
	if (password != null) {
	    ht.put(PASSWORD, password);
	}

	ht.put(BODY, body);
	ht.put(SMTP, smtp);

	XrouteMail ixr = new XrouteMail();

	ixr.send(ht);

	if (ixr.getStatus() == -1) {
	    throw new MessagingException("Error in XrouteSmimeMail.send");
	}
    }

    /*
     * Nothing to do.
     */
    public boolean Activate() {
	return true;
    }

    /*
     * Nothing to do.
     */
    public boolean Passivate() {
	return true;
    }

    /**
     * Adds one child element per address, numbered from 1. InternetAddress values are split into
     * personal name and address; any other Address type goes through removeEscapeAddress on its
     * decoded string form.
     */
    private void parseAddresses(Address[] addresses, Element el, String newElName, String type)
	    throws UnsupportedEncodingException {

	if (addresses == null) {
	    return;
	}

	for (int i = 0; i < addresses.length; i++) {

	    // decodeText turns MIME encoded words in the header into readable text before the element
	    // is filled.
	    String address = MimeUtility.decodeText(addresses[i].toString());

	    Element newAddressEl = el.addElement(newElName);
	    newAddressEl.addAttribute(XrouteMail.NUMBER, Integer.toString(i + 1));

	    if (addresses[i] != null) {
		// type attribute only for to/cc/bcc
		DOM4jUtils.addTextAtttribute(newAddressEl, "type", type);

		if (addresses[i] instanceof InternetAddress) {
		    addInternetAddress((InternetAddress) addresses[i], newAddressEl);

		} else {
		    String adr = MimeUtility.decodeText(addresses[i].toString());
		    removeEscapeAddress(adr, newAddressEl);
		}
	    } else {
		newAddressEl.setText("");
		removeEscapeAddress(address, newAddressEl);
	    }
	}
    }

    /**
     * The personal name, if any, becomes the element's text and the bare address goes into a child
     * "email"; both pass through XML10Support.filterToValidXmlString so they fit in an XML 1.0
     * document.
     */
    private void addInternetAddress(InternetAddress address, Element el) {

	String name = address.getPersonal();
	String email = address.getAddress();

	if (StringUtils.isNotBlank(name)) {
	    el.setText(XML10Support.filterToValidXmlString(name.trim()));
	}

	Element emailEl = el.addElement(XrouteMail.EMAIL);
	emailEl.setText(XML10Support.filterToValidXmlString(email.trim()));
    }

    /**
     * For "A <B>" the text becomes "A " and the email child becomes "B"; text after '>' is
     * appended to the name. Without both angle brackets the whole string is taken as the email.
     */
    private void removeEscapeAddress(String address, Element el) {

	if ((address.indexOf('<') != -1) && (address.indexOf('>') != -1)) {

	    String email = address.substring(address.indexOf('<') + 1, address.indexOf('>'));
	    String name = address.substring(0, address.indexOf('<'))
		    + address.substring(address.indexOf('>') + 1, address.length());

	    el.setText(XML10Support.filterToValidXmlString(name));
	    Element emailEl = el.addElement(XrouteMail.EMAIL);
	    emailEl.setText(XML10Support.filterToValidXmlString(email));
	} else {
	    Element emailEl = el.addElement(XrouteMail.EMAIL);
	    emailEl.setText(XML10Support.filterToValidXmlString(address));
	}

    }

    /**
     * Adds a numbered "part" element with charset, base type and decoded name. For "text/plain;
     * charset=UTF-8; format=flowed", charsetpos points at "charset", endpos at the following ';',
     * and substring(charsetpos + 8, endpos) skips "charset=" to give "UTF-8"; the type attribute
     * becomes "text/plain".
     */
    private Element createPartElement(Element el, int run, String type, String filename)
	    throws UnsupportedEncodingException {

	Element partEl = el.addElement("part");
	partEl.addAttribute(XrouteMail.NUMBER, Integer.toString(run));

	// Uses > 0, so a type string that starts with "charset" adds no charset attribute.
	if (type.indexOf(CHARSET) > 0) {
	    int charsetpos = type.indexOf(CHARSET); // get charset postion
	    int endpos = type.indexOf(';', charsetpos); // find delimiter after charset

	    // if there isn't a delimter, use the length of the string as endposition
	    // if delimiter is in front of charset postion, use length of string aswell
	    if (endpos <= charsetpos) {
		endpos = type.length();
	    }

	    partEl.addAttribute(CHARSET, type.substring(charsetpos + 8, endpos).trim());
	}
	if (type.indexOf(';') != -1) {
	    type = type.substring(0, type.indexOf(';'));
	}

	partEl.addAttribute("type", type);
	partEl.addAttribute("name", MimeUtility.decodeText(filename));

	return partEl;

    }

    /**
     * Each multipart level gets its own "multipart" element; nested multiparts recurse into a
     * child of it. Parts are numbered from 1 per level, and a nested multipart uses up a number
     * without creating a "part" element.
     */
    private void parseMultiPartMessage(Multipart multi, Element el) throws MessagingException, IOException {

	Element multiPartEl = el.addElement("multipart");

	for (int lauf = 0; lauf < multi.getCount(); lauf++) {

	    BodyPart bp = multi.getBodyPart(lauf);

	    // decode the filename
	    String filename = "";

	    if (bp.getFileName() != null) {
		filename = MimeUtility.decodeText(bp.getFileName());
	    } else {
		// Without a plain filename, the raw value after "name*=" up to the next ';' in
		// Content-Type is tried as the name; if decodeText fails, the name stays empty.
		String[] contentType = bp.getHeader("Content-Type");
		if ((contentType != null) && (contentType.length > 0) && (contentType[0] != null)
			&& (contentType[0].indexOf("name*") != -1)) {

		    LOGGER.debug("We have the header and it contains name*");
		    String content = contentType[0];
		    String name = content.substring(content.indexOf("name*=") + "name*=".length()); // "name*="
		    if (name.indexOf(';') != -1) {
			name = name.substring(0, name.indexOf(';'));
		    }
		    LOGGER.debug("Found name: {}", name);
		    try {
			filename = MimeUtility.decodeText(name);
			LOGGER.debug("Decoded filename: {}", filename);
		    } catch (UnsupportedEncodingException e) {

		    }
		}
	    }

	    // With base64 off, text and embedded messages are written as text; multiparts always
	    // recurse; everything else, and with base64 on every non-multipart part, is read as bytes
	    // and written Base64-encoded with an encoding attribute.
	    if (!base64 && bp.getContent() instanceof String) {
		Element partEl = createPartElement(multiPartEl, lauf + 1, bp.getContentType(), filename);
		partEl.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText((String) bp.getContent())));
	    } else if (!base64 && bp.getContent() instanceof MimeMessage) {
		Element partEl = createPartElement(multiPartEl, lauf + 1, bp.getContentType(), filename);
		partEl.setText(XML10Support.filterToValidXmlString(MailTools.toText((MimeMessage) bp.getContent())));
	    } else if (bp.getContent() instanceof Multipart) {
		parseMultiPartMessage((Multipart) bp.getContent(), multiPartEl);
	    } else {
		Element partEl = createPartElement(multiPartEl, lauf + 1, bp.getContentType(), filename);
		InputStream stream = bp.getInputStream();
		byte[] uncoded = getContentAsByteArray(stream);

		partEl.addAttribute("encoding", "base64");
		partEl.setText(Base64.encodeToString(uncoded));
	    }
	}

    }

    /**
     * Reads only the first inbox message (JavaMail numbers messages from 1) into mailbox/mail with
     * addresses, subject, dates and content. It is synchronized, so receiveMail calls on one
     * instance run one after another.
     */
    private synchronized X4Document receiveMail(Map<String, Object> params) {
	try {
	    Document doc = DocumentFactory.getInstance().createDocument();
	    Element rootEl = doc.addElement("mailbox");
	    Properties mailProps = settingPropertiesPOP3(params);

	    Session mailSession = Session.getInstance(mailProps, null);
	    javax.mail.Store store = mailSession.getStore("pop3");
	    store.connect(host, login, passwd);

	    Folder inbox = store.getFolder("INBOX");

	    // Setting the DELETED flag requires a writable folder, so read-write is only requested
	    // when delete is set; inbox.close(true) later expunges the flagged message.
	    if (!delete) {
		inbox.open(Folder.READ_ONLY);
	    } else {
		inbox.open(Folder.READ_WRITE);
	    }

	    int msgCount = inbox.getMessageCount();

	    if (msgCount > 0) {
		Element mailEl = rootEl.addElement("mail");

		Message msg = inbox.getMessage(1);

		if (delete) {
		    msg.setFlag(Flags.Flag.DELETED, true);
		}

		// from
		Address[] senders = msg.getFrom();
		// From and Reply-To carry no type attribute; To, Cc and Bcc all become "to" elements told
		// apart by type.
		parseAddresses(senders, mailEl, FROM, null);

		// to

		parseAddresses(msg.getRecipients(Message.RecipientType.TO), mailEl, TO, "to");
		// cc
		parseAddresses(msg.getRecipients(Message.RecipientType.CC), mailEl, TO, "cc");
		// bcc
		parseAddresses(msg.getRecipients(Message.RecipientType.BCC), mailEl, TO, "bcc");
		// reply to
		Address[] reply = msg.getReplyTo();
		parseAddresses(reply, mailEl, "reply_to", null);

		Element subjectEl = mailEl.addElement(SUBJECT);

		if (msg.getSubject() != null) {
		    subjectEl.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText(msg.getSubject())));
		}

		Date send_date = msg.getSentDate();
		if (send_date != null) {
		    Element sendDateEl = mailEl.addElement("send_date");
		    // Dates are formatted with Tools.ISO_DATE_FORMAT_GERMAN and omitted when the server
		    // supplies none.
		    sendDateEl
			    .setText(XML10Support.filterToValidXmlString(Tools.ISO_DATE_FORMAT_GERMAN.format(send_date)));
		}

		Date receive_date = msg.getReceivedDate();
		if (receive_date != null) {
		    Element sendDateEl = mailEl.addElement("receive_date");
		    sendDateEl.setText(
			    XML10Support.filterToValidXmlString(Tools.ISO_DATE_FORMAT_GERMAN.format(receive_date)));
		}

		if (!encrypt && !sign) {
		    simpleRead(mailEl, msg);
		} else {

		    // encrypted and/or signed mail
		    MimeBodyPart res = null;
		    try {

			// Must precede loadKeyStore, which requests the PKCS12 type from provider "BC".
			Security.addProvider(new BouncyCastleProvider());

			KeyStore ks;
			try {
			    ks = loadKeyStore();
			} catch (FileNotFoundException fex) {
			    return processErrorAndCloseInbox("Pkcs12 file can not be found!", fex, inbox);
			} catch (IOException ioex) {
			    return processErrorAndCloseInbox("Error while loading Pkcs file.", ioex, inbox);
			} catch (CertificateException cex) {
			    return processErrorAndCloseInbox("Pkcs12 file is not available!", cex, inbox);
			}

			String keyAlias = getOrLoadPrivateKeyAlias(ks);
			// Only null is checked here; an empty alias returned by getOrLoadPrivateKeyAlias
			// continues into the branches below.
			if (keyAlias == null) {
			    LOGGER.error("Can't find a private key!");
			} else {
			    boolean showMail = false;

			    // With encrypt only, a message that isEncrypted does not recognize is read as
			    // plain mail; a decrypted part is only shown when decryption returned one.
			    if (encrypt && !sign) { // encrypted && !signed
				if (isEncrypted(msg)) {
				    res = decryptMessage(msg, ks, keyAlias);
				    if (res != null) {
					showMail = true;
				    }
				} else {
				    simpleRead(mailEl, msg);
				}

			    } else if (sign && !encrypt) { // (msg sign is true)
				// With sign only, content that SMIMESigned cannot parse counts as unsigned and is
				// read plainly; a parsed signature that fails verification only logs a warning,
				// and no content element is added.
				if (msg.getContent() instanceof MimeMultipart) {
				    SMIMESigned s = null;
				    try {
					s = new SMIMESigned((MimeMultipart) msg.getContent());
				    } catch (Exception e) {
					// not a signed message
				    }
				    if (s != null) {
					if (verify(s, ks)) {
					    LOGGER.info(SIGNATURE_VERIFIED);
					    res = s.getContent();
					    showMail = true;
					} else {
					    LOGGER.warn(SIGNATURE_NOT_VERIFIED);
					}
				    } else {
					simpleRead(mailEl, msg);
				    }
				} else {
				    simpleRead(mailEl, msg);
				}

			    } else if (encrypt && sign) { // encrypted && signed
				boolean isEncrypted = false;
				boolean isSigned = false;
				// encrypted
				if (isEncrypted(msg)) {
				    isEncrypted = true;
				    showMail = true;
				    res = decryptMessage(msg, ks, keyAlias);
				}
				// signed
				if (msg.getContent() instanceof MimeMultipart) {
				    SMIMESigned justSigned = null;
				    try {
					justSigned = new SMIMESigned((MimeMultipart) msg.getContent());
				    } catch (Exception e) {
					// not a signed message
				    }
				    if (justSigned != null) {
					isSigned = true;
					if (verify(justSigned, ks)) {
					    LOGGER.info(SIGNATURE_VERIFIED);
					    res = justSigned.getContent();
					    showMail = true;
					} else {
					    LOGGER.warn(SIGNATURE_NOT_VERIFIED);
					}
				    }
				}
				// encrypted and signed
				SMIMESigned signedAndEncrypted = null;
				if ((res != null) && (res.getContent() instanceof MimeMultipart)) {
				    isSigned = true;
				    try {
					signedAndEncrypted = new SMIMESigned((MimeMultipart) res.getContent());
				    } catch (Exception e) {
					// not a signed content
				    }
				    if ((signedAndEncrypted != null) && verify(signedAndEncrypted, ks)) {
					LOGGER.info(SIGNATURE_VERIFIED);
					res = signedAndEncrypted.getContent();
					showMail = true;
				    } else {
					LOGGER.warn(SIGNATURE_NOT_VERIFIED);
					// Decrypted multipart content that is not a signed message leaves showMail
					// true, so the decrypted content is still shown after the warning.
					if (signedAndEncrypted != null) {
					    // as in the signed case, content whose signature fails is not shown
					    showMail = false;
					}
				    }
				}
				// not encrypted and not signed
				if (!isEncrypted && !isSigned) {
				    simpleRead(mailEl, msg);
				}
			    }

			    // Renders res the same way simpleRead renders a message: text, embedded message,
			    // multipart or Base64 bytes.
			    if (showMail && (res != null)) {
				if (!base64 && (res.getContent() instanceof String)) {
				    Element contentEl = mailEl.addElement(CONTENT);
				    contentEl.setText(XML10Support
					    .filterToValidXmlString(MimeUtility.decodeText((String) res.getContent())));
				} else if (!base64 && (res.getContent() instanceof MimeMessage)) {
				    Element mimeMessageEl = mailEl.addElement("mimemessage");
				    mimeMessageEl.setText(XML10Support
					    .filterToValidXmlString(MailTools.toText((MimeMessage) res.getContent())));
				} else {
				    // assuming Multipart being OK
				    if (res.getContent() instanceof Multipart) {
					Multipart multi = (Multipart) res.getContent();
					parseMultiPartMessage(multi, mailEl);
				    } else {
					// we're dealing with some binary data
					InputStream contentStream = res.getInputStream();
					byte[] content = getContentAsByteArray(contentStream);

					Element contentEl = mailEl.addElement(CONTENT);
					contentEl.addAttribute("encoding", "base64");
					contentEl.setText(XML10Support.filterToValidXmlString(Base64.encodeToString(content)));
				    }

				}
			    }
			}

		    } catch (Exception ex) {
			// Any failure during decryption, verification or rendering closes the inbox and
			// returns an error document instead of the mailbox.
			return processErrorAndCloseInbox("Error while processing received mail", ex, inbox);
		    }
		}
		// Set to 1 whenever a message was fetched, even if a failed signature left it without
		// content.
		status = 1;
	    } else {
		status = 0;
	    }

	    inbox.close(true);

	    return X4DocumentFactory.createX4Document(doc, doc.getXMLEncoding(), "text/xml");

	} catch (javax.mail.NoSuchProviderException e) {

	    String errorMsg = e.getMessage();

	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.XROUTE_NO_SESSION_PROVIDER), errorMsg));

	    status = -1;
	    return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
	} catch (MessagingException e) {

	    String errorMsg = e.getMessage();

	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.XROUTE_MAIL_EXCEPTION), errorMsg), e);

	    status = -1;
	    return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
	} catch (IOException e) {

	    String errorMsg = e.getMessage();

	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.XROUTE_UNABLE_SAVE_RESULT), errorMsg), e);

	    status = -1;
	    return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
	}
    }

    /**
     * Same rule as for SMTP: loaded properties replace the parameter-derived POP3 settings
     * entirely, and the fields are only used when the load produced nothing.
     */
    private Properties settingPropertiesPOP3(Map<String, Object> params) {
	Properties mailProps = initProperties(params);

	if (mailProps.isEmpty()) {
	    // pop3 properties
	    mailProps.put(POP3_HOST_PROPERTY, host);

	    // if port is set, add it to session properties
	    if (StringUtils.isNotBlank(pop3Port)) {
		mailProps.put(POP3_PORT_PROPERTY, pop3Port);
	    }

	    if (TLS.equals(pop3SecurityProtocol)) {
		// STARTTLS is supported
		mailProps.put(POP3_TLS_PROPERTY, "true");
	    } else if (SSL.equals(pop3SecurityProtocol)) {
		// UseSSL
		mailProps.put(POP3_SSL_PROPERTY, "true");
		if (allowAllHostsPOP3) {
		    mailProps.put(POP3_SSL_TRUST, "*");
		}
	    }

	    if (oauth2) {
		// OAuth2 authentication via XOAUTH2
		mailProps.put("mail.pop3.auth.mechanisms", "XOAUTH2");
	    }
        } else {
            XrouteMail.manageDeprecatedMessageDisplay();
	}
	return mailProps;
    }

    /**
     * Check if Message is encrypted
     *
     * @param msg
     * @return <code>true</code> if {@link Message} is encrypted, otherwise <code>false</code>
     */
    public static boolean isEncrypted(Message msg) {
	try {
	    return msg.getContent() instanceof BASE64DecoderStream;
	} catch (Exception e) {
	    // NOP
	}
	return false;
    }

    /**
     * Decrypt encrypted {@link Message}
     *
     * @param msg
     * @param ks
     * @param keyAlias
     * @return {@link MimeBodyPart} - main body part of the message
     * @throws KeyStoreException
     * @throws MessagingException
     * @throws CMSException
     * @throws SMIMEException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    private MimeBodyPart decryptMessage(Message msg, KeyStore ks, String keyAlias) throws KeyStoreException,
	    MessagingException, CMSException, SMIMEException, IOException, NoSuchAlgorithmException,
	    UnrecoverableKeyException {
	// Identifies this key store's entry among the envelope's recipients by the certificate under
	// keyAlias, then decrypts with that entry's private key to get the inner body part.
	X509Certificate cert = (X509Certificate) ks.getCertificate(keyAlias);
	RecipientId recId = new JceKeyTransRecipientId(cert);

	SMIMEEnveloped m = new SMIMEEnveloped((MimeMessage) msg);
	RecipientInformationStore mRecipients = m.getRecipientInfos();
	RecipientInformation mRecipient = mRecipients.get(recId);

	MimeBodyPart res = SMIMEUtil
		.toMimeBodyPart(mRecipient.getContentStream(new JceKeyTransEnvelopedRecipient(
			(PrivateKey) ks.getKey(keyAlias, null)).setProvider(BC)));

	return res;
    }

    /**
     * Simple read {@link Message}
     *
     * @param mailEl
     * @param msg
     * @throws IOException
     * @throws MessagingException
     */
    private void simpleRead(Element mailEl, Message msg) throws IOException, MessagingException {
	// With base64 off, string content and embedded messages are written as text; multiparts are
	// expanded by parseMultiPartMessage; all other content is copied as bytes and written
	// Base64-encoded.
	if (!base64 && (msg.getContent() instanceof String)) {
	    Element contentEl = mailEl.addElement(CONTENT);
	    contentEl.setText(XML10Support.filterToValidXmlString(MimeUtility.decodeText((String) msg.getContent())));
	} else if (!base64 && (msg.getContent() instanceof MimeMessage)) {
	    Element mimeMessageEl = mailEl.addElement("mimemessage");
	    mimeMessageEl.setText(XML10Support.filterToValidXmlString(MailTools.toText((MimeMessage) msg.getContent())));
	} else {
	    // assuming Multipart being OK
	    if (msg.getContent() instanceof Multipart) {
		Multipart multi = (Multipart) msg.getContent();
		parseMultiPartMessage(multi, mailEl);
	    } else {
		// we're dealing with some binary data
		InputStream contentStream = msg.getInputStream();
		byte[] content = getContentAsByteArray(contentStream);

		Element contentEl = mailEl.addElement(CONTENT);
		contentEl.addAttribute("encoding", "base64");
		contentEl.setText(XML10Support.filterToValidXmlString(Base64.encodeToString(content)));
	    }
	}
    }

    /**
     * Logs the original error, sets status -1 and closes the inbox; if closing itself fails, the
     * close error document is returned in place of the original one.
     */
    private X4Document processErrorAndCloseInbox(String message, Exception ex, Folder inbox) {
	LOGGER.error(message, ex);
	status = -1;
	X4Document closeInboxResult = closeInbox(inbox);
	if (closeInboxResult != null) {
	    return closeInboxResult;
	} else {
	    return X4DocumentFactory.createX4Document(ex);
	}
    }

    /**
     * @param inbox
     * @return {@link X4Document} in case of {@link MessagingException}, otherwise <code>null</code>
     */
    private X4Document closeInbox(Folder inbox) {
	try {
	    // close(true) expunges messages flagged DELETED, so the delete option takes effect here.
	    inbox.close(true);
	} catch (MessagingException mex) {
	    LOGGER.error("Problems while closing INBOX.", mex);
	    return X4DocumentFactory.createX4Document(mex);
	}
	return null;
    }

    /**
     * Verify signature of {@link SMIMESigned}; its signer's certificate must be trusted by the key store
     *
     * @param s
     * @param ks
     * @return <code>true</code> if signature has been verified, otherwise <code>false</code>
     * @throws GeneralSecurityException
     * @throws OperatorCreationException
     * @throws CMSException
     */
    private static boolean verify(SMIMESigned s, KeyStore ks)
	    throws GeneralSecurityException, OperatorCreationException, CMSException {

	// Returns true if at least one signer's first matching certificate is accepted by
	// MailTools.isTrusted against the key store and verifies the signature; with several signers,
	// one passing is enough.
	boolean verifySign = false;

	Store certs = s.getCertificates();
	SignerInformationStore signers = s.getSignerInfos();
	Collection<?> c = signers.getSigners();
	Iterator<?> it = c.iterator();

	while (it.hasNext()) {
	    SignerInformation signer = (SignerInformation) it.next();
	    Collection<?> certCollection = certs.getMatches(signer.getSID());
	    Iterator<?> certIt = certCollection.iterator();
	    X509Certificate cert = new JcaX509CertificateConverter().setProvider(BC)
		    .getCertificate((X509CertificateHolder) certIt.next());

	    if (MailTools.isTrusted(cert, certs, ks)
		    && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert))) {
		verifySign = true;
	    }
	}

	return verifySign;
    }

    /**
     * Transform mail to EML format
     *
     * @param params
     * @return
     */
    private X4Document receiveMailEML(Map<String, Object> params) {

	ByteArrayOutputStream outStream = new ByteArrayOutputStream();

	try {

	    Properties mailProps = settingPropertiesPOP3(params);
	    Session mailSession = Session.getInstance(mailProps, null);
	    javax.mail.Store store = mailSession.getStore("pop3");
	    store.connect(host, login, passwd);

	    Folder inbox = store.getFolder("INBOX");

	    if (!delete) {
		inbox.open(Folder.READ_ONLY);
	    } else {
		inbox.open(Folder.READ_WRITE);
	    }

	    int msgCount = inbox.getMessageCount();

	    if (msgCount > 0) {
		Message msg = inbox.getMessage(1);

		if (delete) {
		    msg.setFlag(Flags.Flag.DELETED, true);
		}

		msg.writeTo(outStream);

		status = 1;
	    } else {
		status = 0;
	    }

	    inbox.close(true);

	    return X4DocumentFactory.createX4Document(outStream.toByteArray(), "iso-8859-1", "message/rfc822");

	} catch (javax.mail.NoSuchProviderException e) {

	    String errorMsg = e.getMessage();

	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.XROUTE_NO_SESSION_PROVIDER), errorMsg));

	    status = -1;
	    return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
	} catch (MessagingException e) {

	    String errorMsg = e.getMessage();

	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.XROUTE_MAIL_EXCEPTION), errorMsg), e);

	    status = -1;
	    return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
	} catch (IOException e) {

	    String errorMsg = e.getMessage();

	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.XROUTE_UNABLE_SAVE_RESULT), errorMsg), e);

	    status = -1;
	    return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
	}
    }

    public int getStatus() {
	return status;
    }

    public X4Document execute(Map<String, Object> params) {

	// only the parameter names, the values contain credentials
	LOGGER.debug("params: {}", params.keySet());

	// action
	String action = params.get("action").toString();

	if (action.equalsIgnoreCase("send")) {

	    return send(params);

	} else if (action.equalsIgnoreCase("receive")) {

	    return receive(params);

	} else {

	    LOGGER.error(MessageFormat.format(bundle.getString(XrouteMail.GENERAL_UNSUPPORTED_OPERATION),
		    MDC.getActionLabel(), action));

	    status = -1;
	    return X4DocumentFactory.createX4Document("Unsupported operation", StandardCharsets.UTF_8.name(), null);
	}

    }

    public void init() {
	// NOP
    }

    /**
     * Get InputStream as byte array. Helper method used in parseMultiPartMessage and simpleRead.
     *
     * @param stream
     * @return
     * @throws IOException
     */
    private byte[] getContentAsByteArray(InputStream stream) throws IOException {
	// Reads 1024 bytes at a time until read returns -1 and collects them in memory; the stream is
	// not closed here.
	byte[] temp = new byte[1024];
	ByteArrayOutputStream uncoded = new ByteArrayOutputStream();
	int i = 0;
	while ((i = stream.read(temp)) != -1) {
	    uncoded.write(temp, 0, i);
	}
	return uncoded.toByteArray();
    }

    /**
     * If no body specified, check inputs for usable content.
     * Sets the first body found and removes it from attachFiles.
     * 
     * @param bodyParts bodyParts list to add body-mime-part
     * 
     * @throws MessagingException
     */
    private void setBodyFromInput(List<BodyPart> bodyParts) throws MessagingException {
	// Takes the first plain-text or HTML input as the body and removes it from attachFiles, which
	// shifts the positions used for attachment names. With inputs [pdf, html, xml], the html
	// becomes the body and the rest are named attachment_0 and attachment_1.
	X4Document bodyDoc = null;
	if (attachFiles != null) {
	    for (int i = 0; i < attachFiles.size(); i++) {
		X4Document doc = attachFiles.get(i);
		if (MimeTypeUtils.isPlainTextOrHTML(doc.getMimeType())) {
		    bodyDoc = doc;
		    attachFiles.remove(i);
		    break;
		}
	    }

	    if (bodyDoc != null) {
		String mimeType = bodyDoc.getMimeType();
		String encoding = bodyDoc.getEncoding();
		String text = bodyDoc.getAsString();
		LOGGER.debug("Found usable input. mimetype: {} encoding: {}\n Text: {}",
			new Object[] { mimeType, encoding, text });

		MimeBodyPart textBodyPart = new MimeBodyPart();
		textBodyPart.setText(text, encoding);
		// The body's Content-Type is rebuilt from the document's own MIME type and encoding so it
		// matches the charset passed to setText.
		textBodyPart.addHeader("Content-Type", mimeType.trim() + "; charset=" + encoding.trim());
		bodyParts.add(textBodyPart);

	    }
	}
    }

    /**
     * Loads the mail properties from the properties url and type given in the params map.
     * Returns empty properties if no url is given or loading fails.
     * @param params Map<String,Object>
     * @return the properties
     */
    private Properties initProperties(Map<String, Object> params) {
	// A bad URL or failed load (MalformedURLException is an IOException) is logged and yields
	// empty properties, which makes the SMTP and POP3 builders fall back to the adapter
	// parameters.
	String url = (String) params.get(PROPERTIES_URL);
	String type = (String) params.get(PROPERTIES_TYPE);
	if (StringUtils.isNotBlank(url)) {
	    try {
		URL u = new URL(url);
		return PropertiesType.initNewProperties(u, type);
	    } catch (IOException e) {
		LOGGER.error("loading of properties failed. type=" + type + " url=" + url, e);
	    }
	}
	return new Properties();
    }

    /**
     * Logs the deprecation warning for the propertiesUrl parameter only once.
     */
    private static void manageDeprecatedMessageDisplay() {
        // compareAndSet lets only the first caller flip the flag, so the warning is logged once
        // even under concurrent calls.
        if (XrouteMail.showDeprecatedMessage.compareAndSet(true, false)) {
            LOGGER.warn(DEPRECATED_MESSAGE);
        }
    }

    private void setFromAndSender(MimeMessage message) throws MessagingException {
	// setFrom replaces any From header, which matters for EML messages; the Sender header is only
	// set when a valid sender survived the check in send.
	message.setFrom(new InternetAddress(from));
	if (StringUtils.isNotBlank(sender)) {
	    message.setSender(new InternetAddress(sender));
	}
    }
}

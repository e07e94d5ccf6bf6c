/*
 * Opens an authenticated IMAP store for a configuration. connect first demands server, login and
 * password. It then reuses the store of a SessionContainer that the engine context holds for this
 * route and process. Only when none is found does it build JavaMail properties, a new Session and
 * a freshly connected store. initProperties supplies base properties from an optional URL, which
 * the connection settings then override.
 */
package de.lanritro.integration.adapter.imap.commands;

import com.sun.mail.imap.IMAPStore;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.imap.ConfigurationBean;
import de.lanritro.integration.adapter.imap.SessionContainer;
import de.lanritro.integration.adapter.imap.Tools;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.properties.PropertiesType;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(Connection.class);
	
	private static final ResourceBundle BUNDLE = 
			ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

	private Connection(){};
	
	 public static IMAPStore connect(ConfigurationBean params) throws MessagingException {

	        IMAPStore store = null;

	        // Checks run in the order server, login, password; the first invalid one throws,
	        // naming that parameter.
	        String imapServer = params.getImapServer();
	        if (!Tools.isValidString(imapServer)) {
	            throwAdapterExecutionExceptionForMissingParameter("imap");
	        }

	        String login = params.getLogin();
	        if (!Tools.isValidString(login)) {
	            throwAdapterExecutionExceptionForMissingParameter("login");
	        }

	        String passwd = params.getPassword();
	        if (!Tools.isValidString(passwd)) {
	            throwAdapterExecutionExceptionForMissingParameter("password");
	        }
	        
	        SessionContainer imapSC = null;
	        
	        if(params.getEngineCTX() != null){
	        	// The key is the route ID followed directly by the PID, e.g. route R1 and PID 7
	        	// give R17.
	        	final String sessionKey = params.getRouteID()+params.getEngineCTX().getPID();
	        	imapSC = (SessionContainer) params.getEngineCTX().getObject(sessionKey);
	        }
	        
	        if(imapSC == null){
	        	
	        	Properties mailProps = initProperties(params);
	        	
	        	String propHost = "mail.imap.host";
	        	String propFetchsize = "mail.imap.fetchsize";
	        	String propPort = "mail.imap.port";
	        	String propProtocol = "imap";
	        	
	        	// SSL switches both the property prefix and the store protocol from imap to imaps.
	        	if(params.isSsl()){
	        		propHost = "mail.imaps.host";
	        		propFetchsize = "mail.imaps.fetchsize";
	        		propPort = "mail.imaps.port";
	        		propProtocol = "imaps";
	        	}
	        	
		        mailProps.put(propHost, imapServer);
		        
		        // A JVM system property of the same name wins over the default fetch size.
		        if (System.getProperty(propFetchsize) == null) {
		        	
		        	//512 KB
		        	mailProps.put(propFetchsize, "524288");
		        }
		        else {
		        	mailProps.put(propFetchsize, System.getProperty(propFetchsize));
		        }
		       		        
		        // Without a port, the JavaMail default for the chosen protocol applies.
		        if (params.getPort() != null && params.getPort().length() > 0) {
		        	mailProps.put(propPort, params.getPort());
		        }
		        
		        mailProps.put("mail.store.protocol", propProtocol);
		        
		        // For OAuth2 the chosen prefix gets SSL enabled and XOAUTH2 as its mechanism, so
		        // the password passed to connect is sent as the token.
		        if(params.isoAuth2()){
		        	
		        	String prefix = "mail.imap";
		        	
		        	if(propProtocol.equals("imaps")){
		        		prefix = "mail.imaps";
		        	}
		        	mailProps.put(prefix+".ssl.enable","true");
		        	mailProps.put(prefix+".auth.mechanisms", "XOAUTH2");
		        }
		        
		        // getInstance with these properties builds a separate session rather than the
		        // shared default one.
		        Session mailSession = Session.getInstance(mailProps, null);
		        
	            store = (IMAPStore) mailSession.getStore(propProtocol);
		        store.connect(imapServer,login, passwd);
	        }
	        else{
	        	
	        	store = (IMAPStore) imapSC.getImapStore();
	        }

	        return store;
	    }
	 
	 private static void throwAdapterExecutionExceptionForMissingParameter(String parameterName) {
	        throw new AdapterExecutionException(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"),
	                MDC.getActionLabel(), parameterName));
	    }
	 
	 
	 private static Properties initProperties(ConfigurationBean params) {

	        String url = params.getPropertiesUrl();
	        String type = params.getPropertiesType();

	        // No URL means starting from empty properties.
	        if (url == null || url.length() == 0)
	            return new Properties();

	        try {
	            URL u = new URL(url);
	            return PropertiesType.initNewProperties(u, type);
	        }
	        catch (IOException e) {
	        	// A malformed URL is an IOException too, so any load failure is logged and falls
	        	// back to empty properties.
	        	LOGGER.error("loading of properties failed. type=" + type + " url=" + url, e);
	        }

	        return new Properties();
	    }
}

/*
 * Runs a command against a live IMAP store. execute opens a store through Connection, hands it to
 * the subclass's execute(IMAPStore) and closes it afterwards, turning mail failures into
 * AdapterExecutionException with status -1. Subclasses find their target message with one of the
 * two getMessage helpers, by Message-ID header or by UID, inside a folder they opened themselves.
 */
package de.lanritro.integration.adapter.imap.commands;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.logging.MDC;

import java.text.MessageFormat;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.search.StringTerm;

public abstract class CommandBaseWithStoreSupport extends CommandBase{
	
	protected Message getMessage(IMAPFolder imapFolder, String msgId) throws MessagingException {
		// Matching is done by the overridden match, which compares the first Message-ID header for
		// exact, case-sensitive equality with the search string; a header read failure is logged
		// and counts as no match.
		StringTerm stringTerm = new StringTerm(msgId) {
			/**
			 * serialVersionUID
			 */
			private static final long serialVersionUID = 411867763824305607L;

			@Override
			public boolean match(Message msg) {
				try {
					String[] header = msg.getHeader("Message-ID");
					if (header != null && header.length > 0 && header[0] != null) {
						if (header[0].equals(this.pattern)) {
							return true;
						}
					}
				} catch (MessagingException e) {
					LOGGER.error("Header of message can't be retrieved", e);
					return false;
				}
				return false;
			}
		};

		Message[] msg = imapFolder.search(stringTerm);

		// Only the first hit is returned; null means no message matched.
		if (msg != null && msg.length > 0) {
			return msg[0];

		}
		return null;
	}


	protected Message getMessage(IMAPFolder imapFolder, long uid) throws MessagingException {
		return imapFolder.getMessageByUID(uid);
	}


	@Override
	public void execute()
	{

		try {
			
			IMAPStore store = createStore();

			try {
				execute(store);
			}
			finally {
				try {
					// Close failures are only logged, so they cannot replace an exception already
					// thrown by execute(store).
					store.close();
				} 
				catch (Exception e) {
					LOGGER.warn(e.getMessage(), e);
				}
			}
		}
		catch (NoSuchProviderException e) {
			// NoSuchProviderException is a MessagingException, so its catch must come first to get
			// its own message key.
			setStatus(-1);
			throw new AdapterExecutionException(MessageFormat.format(BUNDLE.getString("xroute_no_session_provider"),
					e.getMessage()), e);
		}
		catch (MessagingException e) {
			setStatus(-1);
			throw new AdapterExecutionException(MessageFormat.format(BUNDLE.getString("xroute_mail_exception"),
					e.getMessage()), e);
		}
	}

	protected abstract void execute(IMAPStore store) throws MessagingException;

	protected void throwAdapterExecutionExceptionForMissingParameter(String parameterName) {
		throw new AdapterExecutionException(MessageFormat.format(BUNDLE.getString("general_action_missing_parameter"),
				MDC.getActionLabel(), parameterName));
	}
	
	private IMAPStore createStore() throws MessagingException {
		return Connection.connect(getConfigurationBean());
	}

}

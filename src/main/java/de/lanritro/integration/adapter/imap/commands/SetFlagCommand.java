/*
 * Adds flags to one message, chosen by UID or else by Message-ID, and expunges the folder
 * afterwards. The configured flags string is a semicolon-separated list: known system flags go
 * through flagMap, "\Recent" is skipped and anything else is added as a user flag. execute picks
 * the setFlag overload, which opens the folder writable, finds the message and hands it to
 * setFlags. The result is always null, so the status alone tells the outcome.
 */
package de.lanritro.integration.adapter.imap.commands;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import de.lanritro.integration.adapter.imap.Tools;
import de.lanritro.integration.util.x4documents.X4Document;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetFlagCommand extends CommandBaseWithStoreSupport {

	private static final String CLASS_NAME = "[IMAPDeleteMessage]";
	private final static Logger LOGGER = LoggerFactory.getLogger(SetFlagCommand.class);
	/**
	 * Keys are lower case with one leading backslash and are matched after setFlags lowercases
	 * each entry, so "\Seen" and "\SEEN" both map to SEEN; \Recent is absent because it is a
	 * read-only system flag.
	 */
	private static final Map<String, Flags.Flag> flagMap = new HashMap<>();
	static {
		flagMap.put("\\seen", Flags.Flag.SEEN);
		flagMap.put("\\answered", Flags.Flag.ANSWERED);
		flagMap.put("\\flagged", Flags.Flag.FLAGGED);
		flagMap.put("\\deleted", Flags.Flag.DELETED);
		flagMap.put("\\draft", Flags.Flag.DRAFT);
	}

	@Override
	public void execute(IMAPStore store) throws MessagingException {
		LOGGER.debug(CLASS_NAME + " Deleting E-mail");

		String folder = this.getConfigurationBean().getSrcFolder();
		String flags = this.getConfigurationBean().getFlags();

		// A null, empty or non-numeric UID leaves uid at 0, and the Message-ID then becomes
		// mandatory.
		long uid = 0;
		try {
			uid = Long.parseLong(this.getConfigurationBean().getUid());
		} catch (Exception e) {
			// do nothing -> look for Message-ID
		}

		if (uid != 0) {
			this.setResult(setFlag(store, folder, uid, flags));
		} else {
			String messageID = this.getConfigurationBean().getMessageID();
			if (messageID == null || messageID.trim().length() == 0) {
				this.setStatus(-1);
				this.throwAdapterExecutionExceptionForMissingParameter("MessageID");
			}
			this.setResult(setFlag(store, folder, messageID, flags));
		}
	}

	/**
	 * Flags are set only if the message is found; a Message-ID mismatch is only logged. The result
	 * is always null, and the status is 0 for an empty folder or when no message matches.
	 */
	private X4Document setFlag(IMAPStore store, String folder, String messageID, String flags) throws MessagingException {
		IMAPFolder imapFolder = null;
		try {
			if (!Tools.isValidString(folder)) {
				imapFolder = (IMAPFolder) store.getDefaultFolder();
			} else {
				imapFolder = (IMAPFolder) store.getFolder(folder);
			}

			imapFolder.open(Folder.READ_WRITE);

			int msgCount = imapFolder.getMessageCount();

			if (msgCount > 0) {
				Message msg = getMessage(imapFolder, messageID);
				if (msg != null) {
					if (msg.getHeader("Message-ID") != null) {
						if (messageID != null && !msg.getHeader("Message-ID")[0].equals(messageID)) {
							LOGGER.warn("Message context were changed !!! Message list is not actual.");
						}
					}
					setFlags(imapFolder, msg, flags);
				} else {
					this.setStatus(0);
				}
			} else {
				this.setStatus(0);
				return null;
			}
		} finally {
			try {
				if (imapFolder != null) {
					imapFolder.close(true);
				}
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Same as the Message-ID overload but without the header comparison; the message is looked up
	 * by UID.
	 */
	private X4Document setFlag(IMAPStore store, String folder, long uid, String flags) throws MessagingException {
		IMAPFolder imapFolder = null;

		try {
			if (!Tools.isValidString(folder)) {
				imapFolder = (IMAPFolder) store.getDefaultFolder();
			} else {
				imapFolder = (IMAPFolder) store.getFolder(folder);
			}

			imapFolder.open(Folder.READ_WRITE);

			int msgCount = imapFolder.getMessageCount();

			if (msgCount > 0) {
				Message msg = getMessage(imapFolder, uid);
				if (msg != null) {
					setFlags(imapFolder, msg, flags);
				} else {
					this.setStatus(0);
				}
			} else {
				this.setStatus(0);
				return null;
			}
		} finally {
			try {
				if (imapFolder != null) {
					imapFolder.close(true);
				}
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		return null;

	}

	private void setFlags(IMAPFolder imapFolder, Message msg, String flags) throws MessagingException {
		if (flags != null) {
			Flags imapFlags = new Flags();
			// Runs of backslashes collapse to one before the split on ';'. An entry written with
			// two backslashes, such as \\Seen, becomes \Seen and maps to SEEN, and "Work" becomes
			// the user flag Work. An unknown "\Custom" loses its backslash and is added as the
			// user flag Custom.
			String[] flagStrings = flags.replaceAll("\\\\+", "\\\\").split(";");
			for (String flagString : flagStrings) {
				Flags.Flag flag = flagMap.get(flagString.toLowerCase());
				if (flag != null) {
					imapFlags.add(flag);
				} else {
					if ("\\recent".equalsIgnoreCase(flagString)) {
						LOGGER.warn("Flag \"\\Recent\" will be ignored: It is a read only system flag.");
					} else if (flagString.startsWith("\\")) {
						String adaptedFlagString = flagString.substring(1);
						LOGGER.warn("Custom flag \"{}\" may not start with \"\\\". It will be set to \"{}\".",flagString,adaptedFlagString);
						imapFlags.add(adaptedFlagString);
					} else {
						imapFlags.add(flagString);
					}

				}
			}

			// Passing true only adds the listed flags and never clears others. The expunge that
			// follows removes every message in the folder flagged deleted, so passing \Deleted
			// removes this message at once.
			msg.setFlags(imapFlags, true);
			imapFolder.expunge();
			this.setStatus(1);
		} else {
			// With no flags configured nothing is set, but the folder is still expunged and the
			// status is 0.
			imapFolder.expunge();
			this.setStatus(0);
		}
	}

	@Override
	public Command cloneCommand() {
		return new SetFlagCommand();
	}
}

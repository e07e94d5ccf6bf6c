/*
 * Permanently removes one message from a folder, or from the default folder when the source folder
 * parameter is invalid. execute chooses the lookup as the copy command does: a nonzero UID selects
 * the UID variant, otherwise a non-blank Message-ID is required. Each deleteMessage variant flags
 * the found message deleted and expunges the folder. It sets status 1 after a removal, or 0 when
 * the folder is empty or nothing matches.
 */
package de.lanritro.integration.adapter.imap.commands;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import de.lanritro.integration.adapter.imap.Tools;
import de.lanritro.integration.util.x4documents.X4Document;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteMessageCommand extends CommandBaseWithStoreSupport {
	
	private static final String CLASS_NAME = "[IMAPDeleteMessage]";

	private static final Logger LOGGER = LoggerFactory.getLogger(DeleteMessageCommand.class);

	@Override
	public void execute(IMAPStore store) throws MessagingException {
        
        LOGGER.debug(CLASS_NAME + " Deleting E-mail");

    	String folder = getConfigurationBean().getSrcFolder();

        // A null, empty or non-numeric UID leaves uid at 0 and falls back to the Message-ID.
        long uid = 0;
        try {
			uid = Long.parseLong(getConfigurationBean().getUid());
		} catch (Exception e) {}
        
        // message should be searched by UID
		if (uid != 0) {
			setResult(deleteMessage(store, folder,  uid));
		} 
		// message should be searched by Message-ID
		else {
			String messageID = getConfigurationBean().getMessageID();
			// A blank Message-ID in this branch means neither key was usable, so the command fails
			// with status -1.
			if (messageID == null || messageID.trim().length() == 0) {
				setStatus(-1);
				throwAdapterExecutionExceptionForMissingParameter("MessageID");
			}
			
			setResult(deleteMessage(store, folder, messageID));
		}
		
	}
	
	private X4Document deleteMessage(IMAPStore store, String folder, String messageID) throws MessagingException {

        IMAPFolder imapFolder = null;
        try {
        	// Unlike the copy command, an invalid source folder is allowed here and means the
        	// store's default folder.
        	if (!Tools.isValidString(folder)) {
        		imapFolder = (IMAPFolder) store.getDefaultFolder();
        	} else {
        		imapFolder = (IMAPFolder) store.getFolder(folder);
        	}
        	imapFolder.open(Folder.READ_WRITE);
        	int msgCount = imapFolder.getMessageCount();
        	if (msgCount > 0) {
        		Message msg = getMessage(imapFolder, messageID);
        		if (msg == null) {
        			LOGGER.warn("Message context were changed !!! Message list is not actual.");
        			setStatus(0);
        		} else {
        			msg.setFlag(Flags.Flag.DELETED, true);
        			// expunge removes every message flagged deleted in the folder, not only this
        			// one.
        			imapFolder.expunge();
        			setStatus(1);
        		}
        	} else {
        		setStatus(0);
        	}
        }
        finally {
            try {
            	// close(true) expunges again; a close failure is only logged.
            	if (imapFolder != null) { imapFolder.close(true);}
            } catch (Exception e) {LOGGER.warn(e.getMessage(), e);
}        }
       return null;
	}
	private X4Document deleteMessage(IMAPStore store, String folder, long uid) throws MessagingException {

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
        		// getMessageByUID returns null for an unknown UID, which lands in the status 0
        		// branch.
        		Message msg = getMessage(imapFolder, uid);
        		if (msg == null) {
        			LOGGER.warn("Message context were changed !!! Message list is not actual.");
        			setStatus(0);
        		} else {
        			msg.setFlag(Flags.Flag.DELETED, true);
        			imapFolder.expunge();
        			setStatus(1);
        		}
        	} else {
        		setStatus(0);
        	}
           }
        finally {
            try {
            	if (imapFolder != null) { imapFolder.close(true); }
            } catch (Exception e) {LOGGER.warn(e.getMessage(), e);
}        }
       return null;
	}
	
	@Override 
	public Command cloneCommand()
	{
		return new DeleteMessageCommand();
	}
}

/*
 * Copies one message from a source folder to a destination folder on the same store. execute
 * validates the folder parameters, then picks the lookup: a nonzero UID selects the UID variant of
 * copyMessage, otherwise a Message-ID is required. Both variants open both folders read-write and
 * copy the message if found. They set status 1 after a copy, 0 when the source is empty or nothing
 * matches, and -1 when the destination does not exist.
 */
package de.lanritro.integration.adapter.imap.commands;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import de.lanritro.integration.adapter.imap.Tools;
import de.lanritro.integration.util.x4documents.X4Document;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

public class CopyMessageCommand extends CommandBaseWithStoreSupport {
	
	@Override
	public void execute(IMAPStore store) throws MessagingException {
		
		// A missing source folder fails with status -1; the thrown message names MessageID when
		// that is also missing, otherwise srcFolder.
		String folder = getConfigurationBean().getSrcFolder();
        if (!Tools.isValidString(folder)) {
            setStatus(-1);
            if(!Tools.isValidString(getConfigurationBean().getMessageID())) {
                throwAdapterExecutionExceptionForMissingParameter("MessageID");
            } else {
                throwAdapterExecutionExceptionForMissingParameter("srcFolder");
            }
        } 

		String destFolder = getConfigurationBean().getFolder();

        if (!Tools.isValidString(destFolder)) {
            setStatus(-1);
            throwAdapterExecutionExceptionForMissingParameter("folder");
        }
        // Any parse failure, such as an empty or non-numeric UID, leaves uid at 0 and so selects
        // the Message-ID lookup; "42" selects UID 42.
        long uid = 0;
        try {
			uid = Long.parseLong(getConfigurationBean().getUid());
		} 
        catch (Exception e) {}

        // message should be searched by UID
		if (uid != 0) {
			setResult(copyMessage(store, folder, destFolder, uid));
		} 
		// message should be searched by Message-ID
		else {
			String messageID = getConfigurationBean().getMessageID();
			if (messageID == null || messageID.trim().length() == 0) {
				setStatus(-1);
				throwAdapterExecutionExceptionForMissingParameter("MessageID");
			}
		
			setResult(copyMessage(store, folder, destFolder, messageID));
		}
	}
	
	private X4Document copyMessage(IMAPStore store, String folder, String destFolder,String messageID) throws MessagingException {

        IMAPFolder imapFolder = null;
        IMAPFolder imapDestFolder = null;
        try {
        	if (!Tools.isValidString(folder)) {
        		imapFolder = (IMAPFolder) store.getDefaultFolder();
        	} else {
        		imapFolder = (IMAPFolder) store.getFolder(folder);
        	}
        	imapFolder.open(Folder.READ_WRITE);
        	imapDestFolder = (IMAPFolder) store.getFolder(destFolder);
        	// A missing destination returns before it is opened; the finally block still closes
        	// the already opened source.
        	if (!imapDestFolder.exists()) {
        		setStatus(-1);
        		return null;
        	}
        	imapDestFolder.open(Folder.READ_WRITE);
        	// The count check skips the search in an empty folder and reports status 0.
        	int msgCount = imapFolder.getMessageCount();
        	if (msgCount > 0) {
        		Message msg = getMessage(imapFolder, messageID);
        		if (msg == null) {
        			LOGGER.warn("Message context were changed !!! Message list is not actual.");
        			setStatus(0);
        		} else {
        			imapFolder.copyMessages(new Message[]{msg}, imapDestFolder);
        			setStatus(1);
        		}
        	} else {
        		setStatus(0);
        	}
        }
        finally {
            try {
            	// close(true) also expunges messages flagged deleted; each close has its own try,
            	// so a failure on one still closes the other.
            	if (imapFolder != null) { imapFolder.close(true);}
            } catch (Exception e) {LOGGER.warn(e.getMessage(), e);}
            try {
                if (imapDestFolder != null) { imapDestFolder.close(true); }
            }  catch (Exception e) {LOGGER.warn(e.getMessage(), e);}            
        }
       return null;
	}
	
	/**
	 * Same steps as the Message-ID variant, but the message is fetched with getMessageByUID, which
	 * returns null when no message has that UID.
	 */
	private X4Document copyMessage(IMAPStore store, String folder, String destFolder, long uid) throws MessagingException {

        IMAPFolder imapFolder = null;
        IMAPFolder imapDestFolder = null;
        try {
        	if (!Tools.isValidString(folder)) {
        		imapFolder = (IMAPFolder) store.getDefaultFolder();
        	} else {
        		imapFolder = (IMAPFolder) store.getFolder(folder);
        	}
        	imapFolder.open(Folder.READ_WRITE);
        	imapDestFolder = (IMAPFolder) store.getFolder(destFolder);
        	if (!imapDestFolder.exists()) {
        		setStatus(-1);
        		return null;
        	}
        	imapDestFolder.open(Folder.READ_WRITE);
        	int msgCount = imapFolder.getMessageCount();
        	if (msgCount > 0) {
        		Message msg = getMessage(imapFolder, uid);
        		if (msg == null) {
        			LOGGER.warn("Message context were changed !!! Message list is not actual.");
        			setStatus(0);
        		} else {
        			imapFolder.copyMessages(new Message[]{msg}, imapDestFolder);
        			setStatus(1);
        		}
        	} else {
        		setStatus(0);
        	}
        }
        finally {
            try {
            	if (imapFolder != null) { imapFolder.close(true);}
            } catch (Exception e) {LOGGER.warn(e.getMessage(), e);}
            try {
                if (imapDestFolder != null) { imapDestFolder.close(true);}
            }  catch (Exception e) {LOGGER.warn(e.getMessage(), e);}            
        }
       return null;
	}
	
	@Override 
	public Command cloneCommand()
	{
		// A new, unconfigured instance; the factory injects configuration and context afterwards.
		return new CopyMessageCommand();
	}
}

/*
 * Moves one message, chosen by UID or else by Message-ID, from the configured source folder to the
 * destination folder by copying it, flagging the original deleted and expunging. execute checks
 * both folder names and the identifier, then calls the matching moveMessage overload. Status is 1
 * when the message was moved, 0 when no message matched, and -1 for a missing parameter or a
 * destination that does not exist.
 */
package de.lanritro.integration.adapter.imap.commands;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import de.lanritro.integration.adapter.imap.Tools;
import de.lanritro.integration.engine.context.api.EngineContext;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command implementation for IMAPMove.
 */
public class MoveCommand extends CommandBaseWithStoreSupport {
    private final static String CLASS_NAME = "[IMAPMove]";
    private final static Logger LOGGER = LoggerFactory.getLogger(MoveCommand.class);

    /**
     * Es werden keine Context Entries benötigt hier.
     */
    @Override
    public void setEngineContext(EngineContext ctx) {
        // do nothing
    }

    @Override
    public void execute(IMAPStore store) throws MessagingException {
        LOGGER.debug(CLASS_NAME + " Moving E-mail...");
        // Both folder names are required, so execute never relies on the default-folder fallback
        // in moveMessage.
        String destFolder = this.getConfigurationBean().getFolder();
        if (!Tools.isValidString(destFolder)) {
            this.setStatus(-1);
            this.throwAdapterExecutionExceptionForMissingParameter("destFolder");
        }

        String folder = this.getConfigurationBean().getSrcFolder();
        if (!Tools.isValidString(folder)) {
            this.setStatus(-1);
            this.throwAdapterExecutionExceptionForMissingParameter("srcFolder");
        }

        // A null, empty or non-numeric UID leaves uid at 0, which selects the Message-ID path;
        // "abc" and "" both fall through to it.
        long uid = 0;
        try {
            uid = Long.parseLong(this.getConfigurationBean().getUid());
        } catch (Exception e) {
            // do nothing -> look for Message-ID
        }

        if (uid != 0) {
            moveMessage(store, folder, destFolder, uid);
        } else {

            String messageID = this.getConfigurationBean().getMessageID();
            if (messageID == null || messageID.trim().length() == 0) {
                this.setStatus(-1);
                this.throwAdapterExecutionExceptionForMissingParameter("MessageID");
            }

            moveMessage(store, folder, destFolder, messageID);
        }
    }

    private void moveMessage(IMAPStore store, String folderName, String destFolderName, String messageID) throws MessagingException {
        IMAPFolder imapFolder = null;

        if (!Tools.isValidString(folderName)) {
            imapFolder = (IMAPFolder) store.getDefaultFolder();
        } else {
            imapFolder = (IMAPFolder) store.getFolder(folderName);
        }

        Folder imapDestFolder = null;

        try {
            // The source must be writable because the original is flagged deleted and expunged
            // after the copy.
            imapFolder.open(Folder.READ_WRITE);

            imapDestFolder = store.getFolder(destFolderName);
            // A missing destination is reported as status -1 rather than an exception, and the
            // finally block still closes the source folder that is already open.
            if (!imapDestFolder.exists()) {
                this.setStatus(-1);// Folder does not exists
                return;
            }
            imapDestFolder.open(Folder.READ_WRITE);

            Message msg = getMessage(imapFolder, messageID);
            if (msg != null) {
                // The copy comes first, so a failing copy throws before the original is touched.
                // The expunge removes every message in the source folder flagged deleted, not only
                // this one.
                imapFolder.copyMessages(new Message[] { msg }, imapDestFolder);

                msg.setFlag(Flags.Flag.DELETED, true);
                imapFolder.expunge();
                this.setStatus(1);
            } else {
                this.setStatus(0);
            }
        } finally {
            // Both folders are closed with expunge, each in its own try, so a failure closing the
            // source is logged and does not keep the destination open.
            try {
                imapFolder.close(true);
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
            }
            try {
                if (imapDestFolder != null) {
                    imapDestFolder.close(true);
                }
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }

    }

    /**
     * Same steps as the Message-ID overload, differing only in how getMessage looks the message
     * up.
     */
    private void moveMessage(IMAPStore store, String folderName, String destFolderName, long uid) throws MessagingException {
        IMAPFolder imapFolder = null;

        if (!Tools.isValidString(folderName)) {
            imapFolder = (IMAPFolder) store.getDefaultFolder();
        } else {
            imapFolder = (IMAPFolder) store.getFolder(folderName);
        }

        Folder imapDestFolder = null;

        try {
            imapFolder.open(Folder.READ_WRITE);

            imapDestFolder = store.getFolder(destFolderName);
            if (!imapDestFolder.exists()) {
                this.setStatus(-1);// Folder does not exists
                return;
            }
            imapDestFolder.open(Folder.READ_WRITE);


            Message msg = getMessage(imapFolder, uid);
            if (msg != null) {
                imapFolder.copyMessages(new Message[] { msg }, imapDestFolder);

                msg.setFlag(Flags.Flag.DELETED, true);
                imapFolder.expunge();
                this.setStatus(1);
            } else {
                this.setStatus(0);
            }
        } finally {
            try {
                imapFolder.close(true);
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
            }
            try {
                if (imapDestFolder != null) {
                    imapDestFolder.close(true);
                }
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }

    }

    @Override
    public Command cloneCommand() {
        return new MoveCommand();
    }

}

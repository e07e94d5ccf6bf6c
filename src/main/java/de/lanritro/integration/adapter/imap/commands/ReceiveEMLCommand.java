/*
 * Returns one message, chosen by UID or else by Message-ID, as its raw RFC 822 bytes in a document
 * of type message/rfc822, and marks it seen. execute picks the overload from the configuration.
 * Each overload opens the source folder writable, looks the message up with getMessage, writes it
 * into a memory buffer and closes the folder with expunge. Status is 1 when the message is found,
 * 0 when it is not found or the folder is empty, and -1 when writing fails.
 */
package de.lanritro.integration.adapter.imap.commands;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.imap.Tools;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command implementation for IMAPReceive for .eml messagetype.
 */
public class ReceiveEMLCommand extends CommandBaseWithStoreSupport {

    private static final String CLASS_NAME = "[IMAPReceive]";
    private final static Logger LOGGER = LoggerFactory.getLogger(ReceiveEMLCommand.class);

    @Override
    public void execute(IMAPStore store) throws MessagingException {
        LOGGER.debug(CLASS_NAME + " Receiving E-mail");

        // A blank source folder is allowed and selects the store's default folder in
        // receiveMailEML.
        String folder = this.getConfigurationBean().getSrcFolder();

        // A null, empty or non-numeric UID leaves uid at 0, and the Message-ID then becomes
        // mandatory.
        long uid = 0;
        try {
            uid = Long.parseLong(this.getConfigurationBean().getUid());
        } catch (Exception e) {
            // do nothing -> look for Message-ID
        }

        if (uid != 0) {
            this.setResult(receiveMailEML(store, folder, uid));
        } else {
            String messageID = this.getConfigurationBean().getMessageID();
            if (messageID == null || messageID.trim().length() == 0) {
                this.setStatus(-1);
                this.throwAdapterExecutionExceptionForMissingParameter("MessageID");
            }

            this.setResult(receiveMailEML(store, folder, messageID));
        }
    }

    /**
     * Status is 1 when found and 0 when not found or the folder is empty, which yields an empty
     * document.
     */
    private X4Document receiveMailEML(IMAPStore store, String folder, String messageId) throws MessagingException {
        IMAPFolder imapFolder = null;

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        try {

            if (!Tools.isValidString(folder)) {
                imapFolder = (IMAPFolder) store.getDefaultFolder();
            } else {
                imapFolder = (IMAPFolder) store.getFolder(folder);
            }

            // Writable access is needed because the message is flagged seen before it is written
            // out.
            imapFolder.open(Folder.READ_WRITE);

            int msgCount = imapFolder.getMessageCount();

            if (msgCount > 0) {
                Message msg = getMessage(imapFolder, messageId);
                if (msg != null) {
                    msg.setFlag(Flags.Flag.SEEN, true);
                    // writeTo streams headers and body as raw bytes, and the document labels them
                    // iso-8859-1 whatever charsets the message itself declares.
                    msg.writeTo(outStream);
                    this.setStatus(1);
                } else {
                    this.setStatus(0);
                }
            } else {
                this.setStatus(0);
            }
            return X4DocumentFactory.createX4Document(outStream.toByteArray(), "iso-8859-1", "message/rfc822");
        } catch (IOException e) {
            // An IOException from writeTo is wrapped in an AdapterExecutionException built from
            // the xroute_unable_to_save_result message.
            this.setStatus(-1);
            throw new AdapterExecutionException(MessageFormat.format(BUNDLE.getString("xroute_unable_to_save_result"), e.getMessage()), e);
        } catch (IndexOutOfBoundsException e) {
            LOGGER.debug("Message indext out of bounds!!!");
            this.setStatus(-1);
            throw new AdapterExecutionException(e.getMessage(), e);
        } finally {
            // close(true) expunges the folder, so any message in it already flagged deleted is
            // removed as a side effect of reading.
            try {
                if (imapFolder != null) {
                    imapFolder.close(true);
                }
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Same flow as the Message-ID overload, but the message is looked up by UID.
     */
    private X4Document receiveMailEML(IMAPStore store, String folder, long uid) throws MessagingException {
        IMAPFolder imapFolder = null;

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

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
                    msg.setFlag(Flags.Flag.SEEN, true);
                    msg.writeTo(outStream);
                    this.setStatus(1);
                } else {
                    this.setStatus(0);
                }
            } else {
                this.setStatus(0);
            }
            return X4DocumentFactory.createX4Document(outStream.toByteArray(), "iso-8859-1", "message/rfc822");
        } catch (IOException e) {
            this.setStatus(-1);
            throw new AdapterExecutionException(MessageFormat.format(BUNDLE.getString("xroute_unable_to_save_result"), e.getMessage()), e);
        } catch (IndexOutOfBoundsException e) {
            LOGGER.debug("Message indext out of bounds!!!");
            this.setStatus(-1);
            throw new AdapterExecutionException(e.getMessage(), e);
        } finally {
            try {
                if (imapFolder != null) {
                    imapFolder.close(true);
                }
            } catch (Exception e) {
                LOGGER.warn(e.getMessage(), e);
            }
        }
    }

    @Override
    public Command cloneCommand() {
        return new ReceiveEMLCommand();
    }
}

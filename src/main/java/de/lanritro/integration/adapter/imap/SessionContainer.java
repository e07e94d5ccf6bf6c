/*
 * Holds one IMAP connection, namely the mail session, the open store, a key naming it and the last
 * fetched message array, so that it can be kept as a closeable context parameter. close closes
 * only the store, and only once. The closed flag is set even when closing fails, so a failed close
 * is never retried.
 */
package de.lanritro.integration.adapter.imap;

import de.lanritro.integration.engine.context.api.CloseableContextParameter;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Container class for IMAP session
 *
 */
public class SessionContainer implements CloseableContextParameter {
    private Session imapSession = null;
    private Store imapStore = null;
    private String sessionKey = null;
    /**
     * Messages are fetched from the store, so they belong to this connection and may not be
     * readable once it is closed.
     */
    private Message[] messageList;
    private boolean isClosed = false;
    
    public String getSessionKey() {
        return sessionKey;
    }
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
    public Session getImapSession() {
        return imapSession;
    }
    public void setImapSession(Session imapSession) {
        this.imapSession = imapSession;
    }
    public Store getImapStore() {
        return imapStore;
    }
    public void setImapStore(Store imapStore) {
        this.imapStore = imapStore;
    }
    public Message[] getMessageList() {
        return messageList;
    }
    public void setMessageList(Message[] messageList) {
        this.messageList = messageList;
    }
    public void close() {
        if (!this.isClosed) {
            try {
                this.imapStore.close();
            } catch (Exception ex) {
                // Any failure, including an unset store, surfaces as an unchecked exception that
                // wraps the original.
                throw new RuntimeException(ex);
            } // try
            finally {
                // Done in finally so that later calls to close do nothing, even after a failure.
                this.isClosed = true;
            }
        } // if (!this.isClosed)
    }
}

/*
 * Holds a message reference made of a folder and an IMAP message id, built either from both parts
 * or by parsing one combined string in which the id begins at the first '<'. equals compares both
 * parts while hashCode uses only the id, so equal objects always share a hash. toString joins
 * folder and id with a single '/'.
 */
package de.lanritro.integration.adapter.imap.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class MessageIdUtil {

	
	private String imapMessageId;
	
	private String folder;

	public MessageIdUtil(String folder, String imapMessageId) {
		
		if (imapMessageId == null) throw new NullPointerException("imapMesageId can't be null");
		
		this.imapMessageId = imapMessageId;
		// A null folder becomes the empty string, so equals and toString never meet a null folder.
		this.folder = folder == null ? "" : folder;
	}
	
	public MessageIdUtil(String strMessageId) {
		if (strMessageId == null) throw new NullPointerException("strMesageId can't be null");
		parse(strMessageId);
	}

	/**
	 * Everything before the first '<' becomes the folder; that '<' and everything after it become
	 * the id. Example: "INBOX/<a@b>" gives folder "INBOX" and id "<a@b>". Without any '<', the id
	 * is empty.
	 */
	private void parse(String strMessageId) {
		
		StringReader stringReader = new StringReader(strMessageId);
		StringWriter folder = new StringWriter();
		StringWriter msgId = new StringWriter();
		int c;
		boolean msgFlag = false;
		
		try {
			while ((c = stringReader.read()) != -1) {
				
				if (msgFlag) {
					
					msgId.write(c);
					
				} else if ('<' == c) {
					
					msgFlag = true;
					msgId.write(c);
					
				} else {
					
					folder.write(c);
					
				}
				
			}
		
		} catch (IOException ioex) {
			throw new RuntimeException(ioex);
		}
		
		this.folder = folder.toString();
		if (this.folder.endsWith("/")) this.folder = this.folder.substring(0, this.folder.length() - 1);
		this.imapMessageId = msgId.toString();
		
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MessageIdUtil) return (((MessageIdUtil) obj).folder.equals(folder) && ((MessageIdUtil) obj).imapMessageId.equals(imapMessageId));
		return false;
	}

	@Override
	public int hashCode() {
		return imapMessageId.hashCode();
	}
	
	@Override
	public String toString() {
		// The folder is trimmed first. Example: folder "INBOX" and id "<a@b>" give "INBOX/<a@b>",
		// which parse splits back into the same two parts.
		return folder.trim().endsWith("/") ? folder.trim() + imapMessageId : folder.trim() + "/" + imapMessageId; 
	}

	public String getFolder() {
		return folder;
	}

	public String getImapMessageId() {
		return imapMessageId;
	}



	
}

/*
 * Collects one incoming member message (body, item, message and sender ids, subject, title, date
 * and status), with every field kept as a string exactly as it was read. It has setters only, so
 * an instance can be filled but nothing is read back from it here.
 */
package com.quavazo.comomail.domain;

/**
 * A member message exchange as XMLUtils.getIncomingMessageFromXML reads it.
 */
public class IncomingMessageDomain extends AbstractDomain {

	private static final long serialVersionUID = 1L;

	private String body;
	private String itemID;
	private String messageID;
	private String senderID;
	private String subject;
	private String title;
	/**
	 * Stays a string; no date parsing happens in this class.
	 */
	private String date;
	private String status;

	public void setBody(String body) {
		this.body = body;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public void setSenderID(String senderID) {
		this.senderID = senderID;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}

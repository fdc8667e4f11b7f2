/*
 * Holds one mail folder's data for an account: a numeric account link, a string folder identifier
 * and name, and new and total message counts kept as strings, plus fixed numeric IDs for
 * well-known folders. Values pass through plain accessors with no checks or conversion. toString
 * joins the inherited ID with every field for logging.
 */
package com.quavazo.comomail.domain;

public class FolderDomain extends AbstractDomain {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed folder numbers; MessageDomain.isInbox turns INBOX_FOLDER_ID into the string "0" and
	 * compares it with a message's folder field.
	 */
	public static final int INBOX_FOLDER_ID = 0;
	public static final int SENT_FOLDER_ID = 1;
	public static final int MY_FOLDER_FOLDER_ID = 2;
	public static final int ARCHIVE_FOLDER_ID = 6;
	
	private int accountId;
	private String folderID;
	private String folderName;
	/**
	 * Both counts are stored as text, so no numeric range or parsing is enforced here.
	 */
	private String newMessageCount;
	private String totalMessageCount;
	
	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}	
	
	public String getFolderID() {
		return folderID;
	}

	public void setFolderID(String folderID) {
		this.folderID = folderID;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getNewMessageCount() {
		return newMessageCount;
	}

	public void setNewMessageCount(String newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public String getTotalMessageCount() {
		return totalMessageCount;
	}

	public void setTotalMessageCount(String totalMessageCount) {
		this.totalMessageCount = totalMessageCount;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("FolderDomain [ID=").append(getId());
		builder.append(", folderID=").append(folderID);
		builder.append(", folderName=").append(folderName);
		builder.append(", newMessageCount=").append(newMessageCount);
		builder.append(", totalMessageCount=").append(totalMessageCount);
		builder.append(", accountId=").append(accountId);
		builder.append("]");

		return builder.toString();
	}

}

/*
 * Carries one message's metadata and body, and can turn an HTML body into plain text in place.
 * htmlToTextTransformations picks a parser by whether both user IDs are empty, falls back to a
 * generic HTML-to-text conversion, then to a placeholder, stores the result through setBody and
 * clears the HTML flag. The parsers read fixed element IDs with Jsoup selectors, split text at its
 * first comma and last hyphen, and mark quoted or later parts with leading ">" characters. Body
 * and read state are strings normalized by their accessors.
 */
package com.quavazo.comomail.domain;

import android.text.TextUtils;
import android.util.Log;

import org.jsoup.Jsoup;
import org.jsoup.examples.HtmlToPlainText;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 
 * Metadata and text of a message, with helpers to turn an HTML body into plain text.
 * 
 *
 */
public class MessageDomain extends AbstractDomain {

	private static final long serialVersionUID = 1L;
	private static final String TAG = MessageDomain.class.getSimpleName();

	private String sender;
	private String sendingUserID; // message sender
	private String recipientUserID;// message recipient
	private String subject;
	private String messageID;
	private String read; // string holds bool
	private String receiveDate;
	private String itemID;
	private String folder;
	private String itemTitle;
	private String body;
	private String externalMessageID;

	private boolean isSelected;

	private int accountId;

	private String replied;
	private String lastDateUpdate;
	private boolean isHtml;

	public String getReplied() {
		return replied;
	}

	public void setReplied(String replied) {
		this.replied = replied;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getLastDateUpdate() {
		return lastDateUpdate;
	}

	public void setLastDateUpdate(String lastDateUpdate) {
		this.lastDateUpdate = lastDateUpdate;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getExternalMessageID() {
		return externalMessageID;
	}

	public void setExternalMessageID(String externalMessageID) {
		this.externalMessageID = externalMessageID;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSendingUserID() {
		return sendingUserID;
	}

	public void setSendingUserID(String sendingUserID) {
		this.sendingUserID = sendingUserID;
	}

	public String getRecipientUserID() {
		return recipientUserID;
	}

	public void setRecipientUserID(String recipientUserID) {
		this.recipientUserID = recipientUserID;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	/**
	 * isRead and isUnRead both return false when read is null or any text other than "true" or
	 * "false", so they are not exact opposites.
	 */
	public boolean isRead() {
		return "true".equalsIgnoreCase(read);
	}
	

	public boolean isUnRead() {
		return "false".equalsIgnoreCase(read);
	}	

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}

	public String getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(String receiveDate) {
		this.receiveDate = receiveDate;
	}

	public String getItemID() {
		return itemID;
	}

	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	public String getFolder() {
		return folder;
	}
	
	/**
	 * Compares the folder string with "0" exactly, so a folder of "00" or " 0" does not count as
	 * the inbox.
	 */
	public boolean isInbox() {		
		return (String.valueOf(FolderDomain.INBOX_FOLDER_ID).compareTo(getFolder()) == 0);
	}
	
	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	/**
	 * Null and empty bodies both come back as "", so callers never get null from here.
	 */
	public String getBody() {
		String rc;
		if (TextUtils.isEmpty(body)) {
			rc = "";
		} else {
			rc = body;
		}
		return rc;
	}

	public void setBody(String newBody) {
		// Stores "" for null or empty input, so body is never null after any set.
		body = TextUtils.isEmpty(newBody) ? "" : newBody;
	}

	public boolean isHtml() {
		return isHtml;
	}

	public void setHtml(boolean isHtml) {
		this.isHtml = isHtml;
	}

	/**
	 * True when the sender equals the fixed name ignoring case, or when the sender or recipient ID
	 * is null or empty; isUserMessages is its exact negation.
	 */
	public boolean isEbayMessages() {
		return ("eBay".equalsIgnoreCase(getSender())
				|| TextUtils.isEmpty(getSender()) || TextUtils
				.isEmpty(getRecipientUserID()));
	}

	public boolean isUserMessages() {
		return !isEbayMessages();
	}

	/**
	 * Returns true only if the message was flagged HTML, its trimmed body was non-empty and no
	 * exception escaped; in every other case the body is left unchanged. On success the flag is
	 * cleared, so a second call returns false instead of parsing again.
	 */
	public boolean htmlToTextTransformations() {
		boolean isSuccess = true;
		if (isHtml()) {
			String messageBodyHtmlText = getBody();
			if (!TextUtils.isEmpty(messageBodyHtmlText)) {
				// Trimming changes only the local copy; the stored body changes only through the
				// setBody call below.
				messageBodyHtmlText = messageBodyHtmlText.trim();
			}
			boolean bEmpty = TextUtils.isEmpty(messageBodyHtmlText);
			try {
				if (!bEmpty) {
					Log.i(TAG, "htmlToTextTransformations id=" + getId() + ", MessageID="+ getMessageID());
					// Both user IDs empty selects the support layout; otherwise the user layouts
					// are tried.
					boolean bSupport = (TextUtils.isEmpty(getRecipientUserID()) && TextUtils.isEmpty(getSendingUserID()));
					String strHtmlBody = messageBodyHtmlText;
					messageBodyHtmlText = parseTextFromHtml(strHtmlBody, bSupport);
					if (TextUtils.isEmpty(messageBodyHtmlText)) {
						Log.i(TAG, "second variant html2text");
						// Used when the layout parse found nothing: the whole HTML is converted
						// generically with links stripped.
						messageBodyHtmlText = htmlToPlainText(strHtmlBody);
					}
					Log.i(TAG, "html-->text = \"" + messageBodyHtmlText + "\"");
					if (TextUtils.isEmpty(messageBodyHtmlText)) {
						// Keeps the converted body non-empty even when every conversion produced
						// nothing.
						messageBodyHtmlText = "<empty>";
					}
					setBody(messageBodyHtmlText);
					setHtml(false);
				} else {
					isSuccess = false;
				}
			} catch (Exception e) {
				Log.e(TAG, "htmlToTextTransformations error", e);
				isSuccess = false;
			}
		} else {
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * For the user layout the quoted-cell parser runs first, and the numbered header/body parser
	 * only when the first yields nothing.
	 */
	private static String parseTextFromHtml(final String messageBodyHtmlText, boolean bSupport) {
		String res;
		if (bSupport) {
			res = parseHtmlFromSupport(messageBodyHtmlText);
		} else {
			res = parseHtmlFromUser(messageBodyHtmlText);
			if (TextUtils.isEmpty(res)) {
				res = parseHtmlFromUserV2_2(messageBodyHtmlText);
			}
		}
		return res;
	}

	/**
	 * Collects the text of every div#Title directly preceded by a sibling div, plus any
	 * #SingleItemCTA and #TextCTA element, each followed by a blank line; returns "" when none
	 * match.
	 */
	private static String parseHtmlFromSupport(String messageBodyHtml) {
		Document doc = Jsoup.parse(messageBodyHtml);
		StringBuilder sb = new StringBuilder();
		Elements els = doc.select("div+div#Title, #SingleItemCTA, #TextCTA");
		for (Element element : els) {
			sb.append(element.text()).append("\n\n");
		}
		return sb.toString();		
	}

	/**
	 * Each cell inside div#TextCTA without a valign attribute becomes a paragraph prefixed by as
	 * many ">" as cells came before it, so the third cell gets ">>".
	 */
	private static String parseHtmlFromUser(String messageBodyHtml) {
		Document doc = Jsoup.parse(messageBodyHtml);
		StringBuilder sb = new StringBuilder();
		Elements els = doc.select("div#TextCTA td:not([valign])");
		int i = 0;
		for (Element element : els) {
			for (int j = 0; j < i; ++j) {
				sb.append(">");
			}
			String body = element.text();
			int firstComm = body.indexOf(",");
			int lastTire = body.lastIndexOf("-");
			// Splits only when the last hyphen follows the first comma: "Hi Bob, thanks - Ann"
			// gives firstComm 6 and lastTire 15, producing "Hi Bob,", "thanks" and "- Ann" on
			// three lines. With no comma firstComm is -1, so any hyphen splits and the first line
			// is empty.
			if (lastTire > firstComm) {
				sb.append(body.substring(0, firstComm + 1)).append("\n");
				sb.append(body.substring(firstComm + 1, lastTire).trim())
						.append("\n").append(body.substring(lastTire));
			} else {
				sb.append(element.text());
			}
			sb.append("\n\n");
			++i;
		}
		return sb.toString();		
	}

	/**
	 * Reads each div#UserInputtedText, runs its text through the generic converter again and
	 * applies the same comma and hyphen split; pieces are appended with no separator and a single
	 * blank line ends the result, even when nothing matched.
	 */
	private static String parseHtmlFromUserV3(String messageBodyHtml) {
		Document doc = Jsoup.parse(messageBodyHtml);
		StringBuilder sb = new StringBuilder(); 
		Elements els = doc.select("div#UserInputtedText");
		for (Element element : els) {
			String body = element.text();
			
			body = htmlToPlainText(body);
			
			int firstComm = body.indexOf(",");
			int lastTire = body.lastIndexOf("-");
			if (lastTire > firstComm) {
				sb.append(body.substring(0, firstComm + 1)).append("\n");
				sb.append(body.substring(firstComm + 1, lastTire).trim())
						.append("\n").append(body.substring(lastTire));
			} else {
				sb.append(element.text());
			}			
			     
		}		
		sb.append("\n\n");
		return sb.toString();		
	}	
	
	/**
	 * subMsgs 0 selects div#V4EmailHeader, higher values select the numbered ID such as
	 * V4EmailHeader2. The prefix holds subMsgs-1 ">" marks plus a newline from index 2 on, for
	 * example ">>" and a newline at index 3. Returns "" when no element matches.
	 */
	private static String parseMessageHeader(Document doc, int subMsgs) {
		Elements els = doc.select("div#V4EmailHeader" + (subMsgs > 0 ? subMsgs : ""));		
		String result = "";
		if (els.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < subMsgs - 1; ++j) {
				sb.append(">");
			}
			if (subMsgs > 1) {
				sb.append("\n");
			}
			for (Element element : els) {
				String body = element.text();			
				
				body = htmlToPlainText(body);
				
				int posTo = body.indexOf("To:");
				int posSent = body.indexOf("Sent Date:");
				// Drops the recipient part: "From: a To: b Sent Date: x" keeps "From: a " and
				// "Sent Date: x" on separate lines; without both labels the whole text is kept.
				if (posTo >= 0 && posSent >= 0) {
					sb.append(body.substring(0, posTo)).append("\n");
					sb.append(body.substring(posSent)).append("\n");
				} else {
					sb.append(body).append("\n");
				}
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * Same ID numbering as parseMessageHeader but for V4PrimaryMessage blocks, each split at first
	 * comma and last hyphen; returns "" when nothing matches, otherwise ends with a blank line.
	 */
	private static String parseMessageBody(Document doc, int subMsgs) {
		Elements els = doc.select("div#V4PrimaryMessage" + (subMsgs > 0 ? subMsgs : ""));		
		String result = "";
		if (els.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (Element element : els) {
				String body = element.text();			
				
				body = htmlToPlainText(body);
				
				int firstComm = body.indexOf(",");
				int lastTire = body.lastIndexOf("-");
				if (lastTire > firstComm) {
					sb.append(body.substring(0, firstComm + 1)).append("\n");
					sb.append(body.substring(firstComm + 1, lastTire).trim()).append("\n").append(body.substring(lastTire));
				} else {
					sb.append(element.text());
				}				
			}			
			sb.append("\n\n");
			result = sb.toString();
		} 
		return result;
	}
	
	/**
	 * Walks index 0, 1, 2 and on, appending each header and body, and stops at the first index
	 * where both are empty. Since index 0 is the unnumbered pair, a document lacking it ends the
	 * walk before any numbered block is read.
	 */
	private static String parseHtmlFromUserV2_2(String messageBodyHtml) {
		Document doc = Jsoup.parse(messageBodyHtml);
		StringBuilder sb = new StringBuilder();		 
		int subMsgs = 0;
		while (true) {
			String strHeader = parseMessageHeader(doc, subMsgs);
			if (!TextUtils.isEmpty(strHeader)) {
				sb.append(strHeader);
			}
			String strBody = parseMessageBody(doc, subMsgs);
			if (!TextUtils.isEmpty(strBody)) {
				sb.append(strBody);
			}
			if (TextUtils.isEmpty(strHeader) && TextUtils.isEmpty(strBody)) {
				break;
			} else {
				++subMsgs;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Starts at index 1 and stops at the first missing numbered header, appending body blocks of
	 * the same index and a blank line after each round; unnumbered blocks are never read.
	 */
	private static String parseHtmlFromUserV2_1(String messageBodyHtml) {
		Document doc = Jsoup.parse(messageBodyHtml);
		StringBuilder sb = new StringBuilder();		 
		int subMsgs = 1;
		while (true) {
			Elements els = doc.select("div#V4EmailHeader" + subMsgs);		
			if (els.size() == 0) {
				break;
			}
			for (int j = 0; j < subMsgs - 1; ++j) {
				sb.append(">");
			}
			if (subMsgs > 1) {
				sb.append("\n");
			}
			for (Element element : els) {
				String body = element.text();			
				
				body = htmlToPlainText(body);
				
				int posTo = body.indexOf("To:");
				int posSent = body.indexOf("Sent Date:");
				if (posTo >= 0 && posSent >= 0) {
					sb.append(body.substring(0, posTo)).append("\n");
					sb.append(body.substring(posSent)).append("\n");
				} else {
					sb.append(body).append("\n");
				}
			}

			els = doc.select("div#V4PrimaryMessage" + subMsgs);
			for (Element element : els) {
				String body = element.text();			
				
				body = htmlToPlainText(body);
				
				int firstComm = body.indexOf(",");
				int lastTire = body.lastIndexOf("-");
				if (lastTire > firstComm) {
					sb.append(body.substring(0, firstComm + 1)).append("\n");
					sb.append(body.substring(firstComm + 1, lastTire).trim()).append("\n").append(body.substring(lastTire));
				} else {
					sb.append(element.text());
				}				
			}			
			sb.append("\n\n");
			
			++subMsgs;
		}
		return sb.toString();		
	}
	
	/**
	 * Formats through the Jsoup HtmlToPlainText example class and strips links; if that throws, ""
	 * is returned. Parsing sits outside the try, so its exceptions reach the caller.
	 */
	private static String htmlToPlainText(String messageBodyHtml) {
		String result = "";
		Document doc = Jsoup.parse(messageBodyHtml);
		try {
			String test = new HtmlToPlainText().getPlainText(doc);
			test = removeLinks(test);
			result = test;
        } catch (Exception e) {
        	Log.e(TAG, "Error testing of HtmlToPlainText", e);
        }
		return result;
	}
	
	private static String removeLinks(String messageBody) {
		String result = "";
		String tmp = new String(messageBody);
		int linkPos;
		do {
			linkPos = tmp.indexOf("<http://");
			if (linkPos >= 0) {
				result += tmp.substring(0, linkPos);
			
				tmp = tmp.substring(linkPos);
				int linkEnd = tmp.indexOf(">");
				if (linkEnd < 0) {
					// unclosed link: keep the rest as it is
					result += tmp;
					break;
				}
				tmp = tmp.substring(linkEnd + 1);

			} else {
				result += tmp;
			}
			Log.e(TAG, "removeLinks:" + result);
		} while (linkPos >= 0);		
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("MessageDomain [ID=").append(getId());
		builder.append(", sender=").append(sender);
		builder.append(", sendingUserID=").append(sendingUserID);
		builder.append(", recipientUserID=").append(recipientUserID);
		builder.append(", subject=").append(subject);
		builder.append(", messageID=").append(messageID);
		builder.append(", read=").append(read);
		builder.append(", receiveDate=").append(receiveDate);
		builder.append(", itemID=").append(itemID);
		builder.append(", folder=").append(folder);
		builder.append(", itemTitle=").append(itemTitle);
		builder.append(", isHtml=").append(isHtml);
		builder.append(", body=").append(body);
		builder.append(", externalMessageID=").append(externalMessageID);
		builder.append(", isSelected=").append(isSelected);
		builder.append(", accountId=").append(accountId);
		builder.append(", replied=").append(replied);
		builder.append(", lastDateUpdate=").append(lastDateUpdate);
		builder.append("]");

		return builder.toString();
	}
}

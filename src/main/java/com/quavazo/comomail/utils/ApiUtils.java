/*
 * Builds the XML request bodies for eBay Trading API calls as strings, with one static method per
 * call. Each method writes the same UTF-8 prolog, then a root element in the eBLBaseComponents
 * namespace, then a RequesterCredentials block, then the call's own fields, and closes the tags in
 * reverse order. GetSessionID carries only the RuName, and FetchToken exchanges the session ID it
 * returns for a token using the app's developer credentials; every other request authenticates
 * with that token. Only free text such as folder names, message bodies, recipients and media
 * passes through escapeXml; tokens and IDs are inserted verbatim, so callers must pass values that
 * are already valid element text.
 */
package com.quavazo.comomail.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApiUtils {
	
	private static final boolean CONST_CLEAR_API = true;
	
	
	
	/**
	 * Carries no token, only the RuName; the session ID eBay returns for this request is the value
	 * getFetchTokenRequestXML expects.
	 */
	public static String getSessionIDRequestXML(){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GetSessionIDRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append(" <RuName>"+EbayConstants.RUNAME+"</RuName>");
		request.append("</GetSessionIDRequest>");
		
		return request.toString();
	}
	
	/**
	 * Authenticates with DevId, AppId and AuthCert instead of a user token, since no token exists
	 * yet at this step; Version pins the API level taken from EbayConstants.
	 */
	public static String getFetchTokenRequestXML(String sessionID){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<FetchTokenRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<Version>"+EbayConstants.API_LEVEL+"</Version>");
		request.append("<RequesterCredentials>");
		request.append("<DevId>"+EbayConstants.DEV_ID+"</DevId>");
		request.append("<AppId>"+EbayConstants.APP_ID+"</AppId>");
		request.append("<AuthCert>"+EbayConstants.CERT_ID+"</AuthCert>");
		request.append("</RequesterCredentials>");
		request.append("<SessionID>"+sessionID+"</SessionID>");
		request.append("</FetchTokenRequest>");
		
		return request.toString();
	}
	
	/**
	 * The GetTokenStatus, RevokeToken, GeteBayOfficialTime and GetUser requests all share this
	 * shape: the token in RequesterCredentials and no other fields.
	 */
	public static String getTokenStatusRequestXML(String token){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GetTokenStatusRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("</GetTokenStatusRequest>");
		
		return request.toString();
	}
	
	public static String revokeTokenRequestXML(String token){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<RevokeTokenRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("</RevokeTokenRequest>");
		
		return request.toString();
	}
	
	public static String getTimeRequestXML(String token){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GeteBayOfficialTimeRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("</GeteBayOfficialTimeRequest>");
		
		return request.toString();
	}
	
	public static String getUserRequestXML(String token){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GetUserRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("</GetUserRequest>");
		
		return request.toString();
	}
	
	/**
	 * MailMessageType All asks for every kind of member message, with no ID or time filter.
	 */
	public static String getMemberMessagesRequestXML(String token){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GetMemberMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<MailMessageType>All</MailMessageType>");
		request.append("</GetMemberMessagesRequest>");
		
		return request.toString();
	}
	
	/**
	 * Uses the same root element as getMemberMessagesRequestXML, narrowed by a MessageID element
	 * placed before MailMessageType.
	 */
	public static String getMemberMessageInfoRequestXML(String token, String messageID){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GetMemberMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<MessageID>"+messageID+"</MessageID>");
		request.append("<MailMessageType>All</MailMessageType>");
		request.append("</GetMemberMessagesRequest>");
		
		return request.toString();
	}
	
	/**
	 * Requests one page of message headers (DetailLevel ReturnHeaders) from a single folder. For
	 * example, mesPerPage 25 and pageNumber 2 give EntriesPerPage 25 and PageNumber 2, which is
	 * the second block of 25 headers.
	 */
	public static String getMyMessagesHeadersRequestXML(String token, String folder,String startTime, int mesPerPage, int pageNumber){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GetMyMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<DetailLevel>ReturnHeaders</DetailLevel>");
		request.append("<FolderID>"+folder+"</FolderID>");
		request.append("<Pagination>");
		request.append("<EntriesPerPage>"+mesPerPage+"</EntriesPerPage>");
		request.append("<PageNumber>"+String.valueOf(pageNumber)+"</PageNumber>");
		request.append("</Pagination>");
		// StartTime is optional: a null or empty startTime omits the element, so the request has
		// no time limit. Any other string is inserted as given, so it must already be in the
		// format the API accepts.
		if(!TextUtils.isEmpty(startTime)){
			request.append("<StartTime>"+startTime+"</StartTime>");
		}
		request.append("</GetMyMessagesRequest>");
		
		return request.toString();
	}
	
	/**
	 * The same GetMyMessages call as the header request, but asking for ReturnSummary with no
	 * folder and no paging; StartTime follows the same null-or-empty rule.
	 */
	public static String getMyMessageFoldersRequestXML(String token, String startTime){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GetMyMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<DetailLevel>ReturnSummary</DetailLevel>");
		if(!TextUtils.isEmpty(startTime)){
			request.append("<StartTime>"+startTime+"</StartTime>");
		}
		request.append("</GetMyMessagesRequest>");
		
		return request.toString();
	}
	
	/**
	 * ReturnMessages fetches full message content, here for exactly one ID wrapped in MessageIDs.
	 */
	public static String getMyMessageInfoRequestXML(String token, String messageID){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GetMyMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<DetailLevel>ReturnMessages</DetailLevel>");
		request.append("<MessageIDs>");
		request.append("<MessageID>"+messageID+"</MessageID>");
		request.append("</MessageIDs>");
		request.append("</GetMyMessagesRequest>");
		
		return request.toString();
	}
	
	/**
	 * The API takes a list of MessageIDs; this builds that list with a single entry.
	 */
	public static String deleteMyMessagesRequestXML(String token, String messageID){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<DeleteMyMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<MessageIDs>");
		request.append("<MessageID>"+messageID+"</MessageID>");
		request.append("</MessageIDs>");
		request.append("</DeleteMyMessagesRequest>");
		
		return request.toString();
	}
	
	/**
	 * Create, rename and remove all use ReviseMyMessagesFolders and differ only in Operation and
	 * in which of FolderID and FolderName they carry. Creation sends Operation Display with just
	 * the escaped name and no FolderID.
	 */
	public static String createFolderMyMessageFoldersRequestXML(String token, String folderName){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<ReviseMyMessagesFoldersRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<Operation>Display</Operation>");
		request.append("<FolderName>"+escapeXml(folderName)+"</FolderName>");
		request.append("</ReviseMyMessagesFoldersRequest>");
		
		return request.toString();
	}
	
	/**
	 * Sends the existing FolderID verbatim and the new name escaped.
	 */
	public static String renameFolderMyMessageFoldersRequestXML(String token, String folderID, String newFolderName){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<ReviseMyMessagesFoldersRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<Operation>Rename</Operation>");
		request.append("<FolderID>"+folderID+"</FolderID>");
		request.append("<FolderName>"+escapeXml(newFolderName)+"</FolderName>");
		request.append("</ReviseMyMessagesFoldersRequest>");
		
		return request.toString();
	}
	
	/**
	 * Identifies the folder by FolderID alone, with no name.
	 */
	public static String removeFolderMyMessageFoldersRequestXML(String token, String folderID){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<ReviseMyMessagesFoldersRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<Operation>Remove</Operation>");
		request.append("<FolderID>"+folderID+"</FolderID>");
		request.append("</ReviseMyMessagesFoldersRequest>");
		
		return request.toString();
	}
	
	/**
	 * Marks every ID in the list as read in one request by repeating MessageID inside MessageIDs.
	 * An empty list yields an empty MessageIDs element; a null list throws NullPointerException
	 * from the for-each loop.
	 */
	public static String markReadReviseMyMessageRequestXML(String token, List<String> lsMessageIDs){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<ReviseMyMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<MessageIDs>");
		for(String messageId : lsMessageIDs){
			request.append("<MessageID>"+messageId+"</MessageID>");
		}
		request.append("</MessageIDs>");
		request.append("<Read>true</Read>");
		request.append("</ReviseMyMessagesRequest>");
		
		return request.toString();
	}
	
	/**
	 * Moves one message into the folder given by folderID; both IDs are inserted verbatim.
	 */
	public static String moveToFolderReviseMyMessageRequestXML(String token, String messageID, String folderID){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<ReviseMyMessagesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<MessageIDs>");
		request.append("<MessageID>"+messageID+"</MessageID>");
		request.append("</MessageIDs>");
		request.append("<FolderID>"+folderID+"</FolderID>");
		request.append("</ReviseMyMessagesRequest>");
		
		return request.toString();
	}
	
	/**
	 * Sends a reply as AddMemberMessageRTQ, tied to itemID and, through ParentMessageID, to the
	 * message it answers. Body, RecipientID and ParentMessageID are escaped. Media elements are
	 * appended after ParentMessageID and must stay inside MemberMessage, so the media call has to
	 * come before the closing tag.
	 */
	public static String sendMessageRequestXML(String token, String itemID, String parentMessageID, String body, String recepientID, HashMap<String, String> hashMapUrlAndTitle){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<AddMemberMessageRTQRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<ItemID>"+itemID+"</ItemID>");
		request.append("<MemberMessage>");
		request.append("<Body>"+escapeXml(body)+"</Body>");
		request.append("<RecipientID>"+escapeXml(recepientID)+"</RecipientID>");
		request.append("<ParentMessageID>"+escapeXml(parentMessageID)+"</ParentMessageID>");
		request = addMessageMediaIntoMessage(request, hashMapUrlAndTitle);
		request.append("</MemberMessage>");
		request.append("</AddMemberMessageRTQRequest>");
		
		return request.toString();
	}

	/**
	 * Starts a new message to the other party as AddMemberMessageAAQToPartner, so there is no
	 * ParentMessageID; Subject is fixed to comomail and QuestionType to General. Media are added
	 * at the same point as in the reply request.
	 */
	public static String sendMessageItemFinishedRequestXML(String token, String itemID, String body, String recepientID, HashMap<String, String> hashMapUrlAndTitle){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<AddMemberMessageAAQToPartnerRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<ItemID>"+itemID+"</ItemID>");
		request.append("<MemberMessage>");
		request.append("<Body>"+escapeXml(body)+"</Body>");
		request.append("<Subject>comomail</Subject>");
		request.append("<RecipientID>"+escapeXml(recepientID)+"</RecipientID>");
		request.append("<QuestionType>General</QuestionType>");
		request = addMessageMediaIntoMessage(request, hashMapUrlAndTitle);
		request.append("</MemberMessage>");
		request.append("</AddMemberMessageAAQToPartnerRequest>");
		
		return request.toString();
	}
	
	/**
	 * Appends one MessageMedia element per map entry to the given buffer and returns that same
	 * buffer, so the callers' reassignment keeps the same object. Keys are image URLs and values
	 * are titles. An entry with an empty URL is skipped, and a null or empty title gives an empty
	 * MediaName. HashMap order is unspecified, so media may not appear in insertion order. A null
	 * buffer, or a null or empty map, returns the buffer unchanged.
	 */
	private static StringBuffer addMessageMediaIntoMessage(StringBuffer buffer, HashMap<String, String> hashMapUrlAndTitle){
		if(buffer==null || hashMapUrlAndTitle == null || hashMapUrlAndTitle.isEmpty())return buffer;
		Iterator<Map.Entry<String,String>> itr = hashMapUrlAndTitle.entrySet().iterator();
		while (itr.hasNext()){
			Map.Entry<String, String> entry = itr.next();
			String imageUrl = entry.getKey();
			String imageTitle = entry.getValue();
			if(TextUtils.isEmpty(imageUrl))continue;
			buffer.append("<MessageMedia>");
			// Example: title "A & B" with URL "a.jpg" produces MediaName A &amp; B and MediaURL
			// a.jpg.
			buffer.append("<MediaName>").append(((TextUtils.isEmpty(imageTitle))?"":escapeXml(imageTitle))).append("</MediaName>");
			buffer.append("<MediaURL>").append(escapeXml(imageUrl)).append("</MediaURL>");
			buffer.append("</MessageMedia>");
		}
		return buffer;
	}
	
	/**
	 * Escapes markup characters such as <, > and & through TextUtils.htmlEncode so free text can
	 * sit inside an element; null stays null and does not become an empty string.
	 */
	private static String escapeXml(String value){
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
	/**
	 * Fetches one listing by itemID with the default detail level, since no DetailLevel element is
	 * added.
	 */
	public static String getItemRequestXML(String token, String itemID){
		StringBuffer request = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		request.append("<GetItemRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">");
		request.append("<RequesterCredentials>");
		request.append("<eBayAuthToken>"+token+"</eBayAuthToken>");
		request.append("</RequesterCredentials>");
		request.append("<ItemID>"+itemID+"</ItemID>");
		request.append("</GetItemRequest>");
		
		return request.toString();
	}
}

/*
 * Turns XML response strings into the app's domain objects: a single text value, lists of incoming
 * messages, message headers and folders, and the new-message count of one folder. Each public
 * method parses its string into a fresh DOM document and collects every element with one tag name,
 * in document order. It then reads named descendants of each element through the private helper
 * getCharacterDataFromElement, which turns an absent or non-text element into an empty string. The
 * methods are static and share no state, so they can be called in any order.
 */
package com.quavazo.comomail.utils;

import android.content.Context;

import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.domain.IncomingMessageDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.free.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils {
	/**
	 * Extract single value from xml
	 * @param xmlSource - source xml string
	 * @param mainElem - main xml element
	 * @param elemValue - value xml element
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public static String getDataFromXML(String xmlSource, String mainElem, String elemValue) throws ParserConfigurationException, SAXException, IOException
	{
		// A new factory and builder are made on every call, so nothing is reused between parses;
		// malformed XML escapes as SAXException before any result is built.
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();	    
	    InputSource is = new InputSource();
	    is.setCharacterStream(new StringReader( xmlSource ));
	     
	    Document doc = docBuilder.parse(is);
	    // getElementsByTagName searches the whole document at any depth, not just the root's
	    // children.
	    NodeList nodes = doc.getElementsByTagName(mainElem);
	    String value = "";
	 
	    // Each pass overwrites value, so when several mainElem elements exist the text of the last
	    // one is returned; with none, the empty string is returned.
	    for (int i = 0; i < nodes.getLength(); i++) 
	    {
	        Element element = (Element) nodes.item(i);
	        // item(0) gives null when mainElem has no elemValue descendant, and the helper turns
	        // that null into "".
	        Element line = (Element) element.getElementsByTagName(elemValue).item(0);
	        value = getCharacterDataFromElement(line);
	    }
	    return value;
	}
	
	/**
	 * Returns the data of the element's first child only when that child is CharacterData (text,
	 * CDATA or a comment); a null element, an empty element or a first child that is an element
	 * all yield "". For example <Subject>Hi</Subject> gives "Hi" and <Subject/> gives "". Only the
	 * first child node is read, so text split over several nodes returns just its first piece.
	 */
	private static String getCharacterDataFromElement(Element elem) {
	    String value = "";
	    if(elem!=null) {
	        Node child = elem.getFirstChild();
	        if (child instanceof CharacterData)
	        {
	           CharacterData cd = (CharacterData) child;
	           value = cd.getData();
	        }
	    }
	    return value;
	}
	
	public static List<IncomingMessageDomain> getIncomingMessageFromXML (String xmlSource) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    InputSource is = new InputSource();
	    is.setCharacterStream(new StringReader( xmlSource ));
	    Document doc = db.parse(is);	    
	    // Each MemberMessageExchange element becomes one IncomingMessageDomain, and the list keeps
	    // document order; no matches give an empty list, not null.
	    NodeList nodes = doc.getElementsByTagName("MemberMessageExchange");
	    
	    List<IncomingMessageDomain> incomingMessages = new ArrayList<IncomingMessageDomain>();
	    
	    for (int i = 0; i < nodes.getLength(); i++) 
	    {
	        Element element = (Element) nodes.item(i);
	        
	        // The lookups search all descendants of the exchange element, so if an element of the
	        // same name is nested earlier inside it, that one is read instead of a direct child.
	        NodeList name = element.getElementsByTagName("ItemID");
	        Element line = (Element) name.item(0);
	        String itemID = getCharacterDataFromElement(line);
	        
	        name = element.getElementsByTagName("MessageID");
	        line = (Element) name.item(0);
	        String messageID = getCharacterDataFromElement(line);
	     
	        name = element.getElementsByTagName("SenderID");
	        line = (Element) name.item(0);
	        String senderID = getCharacterDataFromElement(line);
	        
	        name  = element.getElementsByTagName("Subject");
	        line = (Element) name.item(0);
	        String subject = getCharacterDataFromElement(line);
	        
	        name  = element.getElementsByTagName("Title");
	        line = (Element) name.item(0);
	        String title = getCharacterDataFromElement(line); 
	        
	        name  = element.getElementsByTagName("Body");
	        line = (Element) name.item(0);
	        String body = getCharacterDataFromElement(line); 
	        
	        name = element.getElementsByTagName("LastModifiedDate");
	        line = (Element) name.item(0);
	        String date = getCharacterDataFromElement(line);
	        
	        name = element.getElementsByTagName("MessageStatus");
	        line = (Element) name.item(0);
	        String status = getCharacterDataFromElement(line);
	        
	        // Missing fields arrive here as "" rather than null, so callers can use the setters'
	        // values without null checks.
	        IncomingMessageDomain message = new IncomingMessageDomain();
	        message.setBody(body);
	        message.setItemID(itemID);
	        message.setMessageID(messageID);
	        message.setSenderID(senderID);
	        message.setSubject(subject);
	        message.setTitle(title);
	        message.setDate(date);
	        message.setStatus(status);
	        
	        incomingMessages.add(message);
	    }
	    
		return incomingMessages;
	}
	
	public static List<MessageDomain> getMyMessageHeadersFromXML(Context context, String xmlSource, int accountId, String currentTime) throws ParserConfigurationException, SAXException, IOException
	{
		List<MessageDomain> messages = new ArrayList<MessageDomain>();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    InputSource is = new InputSource();
	    is.setCharacterStream(new StringReader( xmlSource ));
	    Document doc = db.parse(is);	    
	    // Every Message element in the document is read, at any depth, and yields one
	    // MessageDomain in document order.
	    NodeList nodes = doc.getElementsByTagName("Message");
	    
	    for (int i = 0; i < nodes.getLength(); i++) 
	    {
	        Element element = (Element) nodes.item(i);

	        NodeList name = element.getElementsByTagName("Sender");
	        String sender = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("SendingUserID");
	        String sendingUserId = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("SendToName");
	        String recepientUserId = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("Subject");
	        String subject = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("MessageID");
	        String messageId = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("Read");
	        String read = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("ReceiveDate");
	        String receiveDate = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("ItemID");
	        String itemId = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("FolderID");
	        String folderId = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("ItemTitle");
	        String itemTitle = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("Replied");
	        String replied = getCharacterDataFromElement((Element) name.item(0));
	        
	        name = element.getElementsByTagName("ExternalMessageID");
	        String externalMessageID = getCharacterDataFromElement((Element) name.item(0));
	        
	        
	        
	        // All fields are kept as raw strings, including Read, Replied and FolderID, with no
	        // conversion or validation.
	        MessageDomain message = new MessageDomain();
	        message.setSender(sender);
	        message.setSendingUserID(sendingUserId);
	        message.setRecipientUserID(recepientUserId);
	        message.setSubject(subject);
	        message.setMessageID(messageId);
	        message.setRead(read);
	        message.setReceiveDate(receiveDate);
	        message.setItemID(itemId);
	        message.setFolder(folderId);
	        message.setItemTitle(itemTitle);
	        message.setExternalMessageID(externalMessageID);
	        message.setReplied(replied);
	        // Only header data is filled from the XML; the body is left empty, every header gets
	        // the same caller-supplied currentTime and accountId, and all start unselected.
	        message.setBody("");
	        message.setLastDateUpdate(currentTime);
	        message.setSelected(false);
	        message.setAccountId(accountId);
	        
	        messages.add(message);
	    }
	    
		return messages;
	}
	public static List<FolderDomain> getMyMessageFolderIdsNamesFromXML(Context context, String xmlSource, int accountId) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    InputSource is = new InputSource();
	    is.setCharacterStream(new StringReader( xmlSource ));
	    Document doc = db.parse(is);	    
	    // Each FolderSummary element yields one FolderDomain, in document order.
	    NodeList nodes = doc.getElementsByTagName("FolderSummary");
	    
	    List<FolderDomain> folders = new ArrayList<FolderDomain>();
	 
	    for (int i = 0; i < nodes.getLength(); i++) 
	    {
	        Element element = (Element) nodes.item(i);
	        
	        NodeList name = element.getElementsByTagName("FolderID");
	        Element line = (Element) name.item(0);
	        String folderID = getCharacterDataFromElement(line);
	        
	        name  = element.getElementsByTagName("FolderName");
	        line = (Element) name.item(0);
	        String folderName = getCharacterDataFromElement(line);
	        
	        name = element.getElementsByTagName("NewMessageCount");
	        line = (Element) name.item(0);
	        String messCount = getCharacterDataFromElement(line);
	        
	        name = element.getElementsByTagName("TotalMessageCount");
	        line = (Element) name.item(0);
	        String totalMessCount = getCharacterDataFromElement(line);
	        
	        // -1 stays as the id when FolderID is missing or not a number, because Integer.valueOf
	        // throws on "" or non-digits and the exception is swallowed. For example "" becomes -1
	        // and "6" becomes 6.
	        int folderId = -1;
	        try
	    	{
	        	folderId = Integer.valueOf(folderID);
	    	}
	    	catch(Exception e)
	    	{
	    		
	    	}
	        // A localized name is substituted only when the XML gave none: id 0, 1 and 6 map to
	        // the inbox, sent and archive strings, and any other id, including the -1 fallback,
	        // gets the generic myFolder string.
	        if(folderName.length() == 0)
	        {
	        	switch(folderId)
	        	{
	        		case 0:
	        			folderName = context.getResources().getString(R.string.inbox);
	        		break;
	        		case 1:
	        			folderName = context.getResources().getString(R.string.sent);
	        		break;
	        		case 6:
	        			folderName = context.getResources().getString(R.string.archive);
	        		break;
	        		default:
	        			folderName = context.getResources().getString(R.string.myFolder);
	        		break;
	        	}
	        }
	        FolderDomain folder = new FolderDomain();
	        // The folder keeps the raw FolderID string, not the parsed int, so an unparsable id is
	        // stored as it came.
	        folder.setFolderID(folderID);
	        folder.setFolderName(folderName);
	        folder.setNewMessageCount(messCount);
	        folder.setTotalMessageCount(totalMessCount);
	        folder.setAccountId(accountId);
	        folders.add(folder);
	    }
	    
		return folders;
	}
	
	/**
	 * Returns the NewMessageCount of the first FolderSummary whose parsed FolderID equals
	 * FolderDomain.INBOX_FOLDER_ID, or 0 when no folder matches.
	 */
	public static int getNewInboxMessCntromXML(Context context, String xmlSource) throws ParserConfigurationException, SAXException, IOException
	{
		int cnt = 0;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = dbf.newDocumentBuilder();
	    InputSource is = new InputSource();
	    is.setCharacterStream(new StringReader( xmlSource ));
	    Document doc = db.parse(is);	    
	    NodeList nodes = doc.getElementsByTagName("FolderSummary");
	    
	    for (int i = 0; i < nodes.getLength(); i++) 
	    {
	        Element element = (Element) nodes.item(i);
	        
	        NodeList name = element.getElementsByTagName("FolderID");
	        Element line = (Element) name.item(0);
	        String folderID = getCharacterDataFromElement(line);
	        
	        name = element.getElementsByTagName("NewMessageCount");
	        line = (Element) name.item(0);
	        String messCount = getCharacterDataFromElement(line);
	        
	        int folderId = -1;
	        try
	    	{
	        	// As in the folder list parser, a missing or non-numeric FolderID leaves -1, which
	        	// only matches if INBOX_FOLDER_ID is itself -1.
	        	folderId = Integer.valueOf(folderID);
	    	}
	    	catch(Exception e)
	    	{
	    		
	    	}
	        if(folderId == FolderDomain.INBOX_FOLDER_ID)
	        {
	        	// Resetting to 0 before parsing makes an empty or non-numeric count return 0
	        	// instead of failing. For example NewMessageCount "12" gives 12, and "" gives 0.
	        	cnt = 0;
	        	try
		    	{
	        		cnt = Integer.valueOf(messCount);
		    	}
		    	catch(Exception e)
		    	{
		    		
		    	}
	        	// The loop stops at the first matching folder, so later FolderSummary elements
	        	// with the same id are ignored.
	        	break;
	        }
	    }
	    
		return cnt;
	}
}

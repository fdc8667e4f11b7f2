/*
 * Downloads one page of message headers for an account, logs a non-Success Ack, and parses the
 * headers stamped with currentOfficialTime. checkAndUpdateMessages merges them into local storage
 * and records per-account counts of newly created messages in hashMapCntNewMessInAcc. removeFolder
 * asks the server to delete a message folder. ack, error and errorCode are static, so every
 * instance and the static removeFolder overwrite the same values, which hold whatever the last
 * response set.
 */
package com.quavazo.comomail.task.api.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.service.MessageService;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.XMLUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class BaseGetMessagesTask extends BaseAccAndTimeTask {
	protected static final String TAG = BaseGetMessagesTask.class.getSimpleName();
	
	private static String error = "";
	private static String errorCode = "";
	private static String ack = "";
	
	/**
	 * Created lazily when the first account with new messages appears, so it stays null when no
	 * call found any; putting an equal account again replaces its earlier count rather than adding
	 * to it.
	 */
	protected HashMap<AccountDomain, Integer> hashMapCntNewMessInAcc = null;
	
	public BaseGetMessagesTask(Context context) throws ExceptionInInitializerError {
		super(context);
	}
	
	/**
	 * Page size comes from settings and lastUpdate is passed to the request as its time bound; the
	 * result is an empty list when the response is empty or header parsing fails.
	 */
	protected List<MessageDomain> getNewMessages(AccountDomain account, String lastUpdate, String folder, int pageNumber) {
		int mesPerPage = SettingsPreferenceUtils.getMessageCount(context);
    	
    	String apiXMLParam = ApiUtils.getMyMessagesHeadersRequestXML(account.getToken(), folder, lastUpdate, mesPerPage, pageNumber);
		String result = HttpClientUtils.executePost(context, "GetMyMessages", apiXMLParam);
		if (!TextUtils.isEmpty(result)) {
			// Check response
			try {
	    		// Kept in its own try so that a failure reading the status still lets the headers
	    		// be parsed below; a non-Success Ack is only logged.
	    		ack = XMLUtils.getDataFromXML(result, "GetMyMessagesResponse", "Ack");
	    		if (! "Success".equals(ack)) {
	    			error = XMLUtils.getDataFromXML(result, "GetMyMessagesResponse", "LongMessage");
		    		errorCode = XMLUtils.getDataFromXML(result, "GetMyMessagesResponse", "ErrorCode");
		    		Log.e(TAG, "getNewMessages. ack=" + ack + ", errorCode=" + errorCode + ", error= " + error);
	    		}
	    	} catch (Exception ex) {
				Log.e(TAG, "Error getting statuses about new messages. e=" + ex, ex);
	    	}
			
	    	// Get messages
			try {
				// Relies on currentOfficialTime having been set by a successful backgroundInit.
				return XMLUtils.getMyMessageHeadersFromXML(context, result, account.getId(), currentOfficialTime);
	    	} catch (Exception ex) {
	    		Log.e(TAG, "Error getting new messages. e=" + ex, ex);
	    	}
			
		} else {
			Log.w(TAG, "Could not get incoming messages. Respons is empty");
			// Only an empty response triggers the disconnection broadcast.
			BroadcastActionsUtils.notifyDisconenctionUpdate(context);
		}
		
		return Collections.emptyList();
	}
	
	/**
	 * Looks up each message by account and message id; a miss inserts it and counts it as new, a
	 * hit updates the stored row. If the lookup throws, prevMessage stays null and the message is
	 * inserted as new.
	 */
	protected void checkAndUpdateMessages(AccountDomain account, List<MessageDomain> messages) {
		if (context == null) {
			Log.w(TAG, "checkAndUpdateMessages: context is null");
		} else if (messages == null) {
			Log.i(TAG, "checkAndUpdateMessages : messages is null");
		} else {
			
			// Declared outside the try so messages counted before an exception aborts the loop are
			// still recorded below.
			int cntNewMessage = 0;
			
			if (!messages.isEmpty()) {
				synchronized (MainActivity.lock) {
					MessageService.getIstance(context).open();
					try {
						for (MessageDomain mess : messages) {
							MessageDomain prevMessage = null;
							try {
								prevMessage = MessageService.getIstance(context).isUniqueMessageByAccountIdAndMessageId(mess);
							} catch (Exception e) {
								Log.e(TAG, "checkAndUpdateMessages : Error checking unique message. mes=" + mess, e);
							}
							
							if (prevMessage == null) { //Unique message
								MessageService.getIstance(context).createMessage(mess);
								cntNewMessage++;
							} else {
								// Keep the stored body when the stored message is not HTML
								if (!prevMessage.isHtml()) {
									mess.setBody(prevMessage.getBody());
									mess.setHtml(prevMessage.isHtml());
								}
								MessageService.getIstance(context).updateMessage(mess);
							}
						}
					} catch (Exception e) {
						// An exception here stops the remaining messages of the list, but the
						// finally block still closes the service.
						Log.e(TAG, "checkAndUpdateMessages : Work with messages. newMes=" + cntNewMessage, e);
					} finally {
						MessageService.getIstance(context).close();
					}
				}
				
			} else {
				Log.d(TAG, "checkAndUpdateMessages : ListMessages of \"" + account.getUserName() + "\" is empty");
			}
			
			// Only accounts with at least one newly created message get an entry.
			if (cntNewMessage > 0) {
				Log.d(TAG, "checkAndUpdateMessages : \"" + account.getUserName() + "\" have a " + cntNewMessage + " new message(s).");
				
				if (hashMapCntNewMessInAcc == null) {
					hashMapCntNewMessInAcc = new HashMap<AccountDomain, Integer>();
				}
				
				hashMapCntNewMessInAcc.put(account, cntNewMessage);
			}
		}
	} 
	
	protected boolean removeCurrentFolderInCurrentAccount(String folderID) {
		return removeFolder(context, activeAccount, folderID);
	}
	
	/**
	 * Returns true whenever a non-empty response was read without an exception, even when its Ack
	 * is not Success, which is only logged; an empty response broadcasts a disconnection and
	 * returns false.
	 */
	public static boolean removeFolder(Context context, AccountDomain account, String folderID) {
		String apiXMLParam = ApiUtils.removeFolderMyMessageFoldersRequestXML(account.getToken(), folderID);
		String result = HttpClientUtils.executePost(context, "ReviseMyMessagesFolders", apiXMLParam); 
		if (!TextUtils.isEmpty(result)) {
			try {
				ack = XMLUtils.getDataFromXML(result, "ReviseMyMessagesFoldersResponse", "Ack");
		    	if (! "Success".equals(ack)) {
		    		error = XMLUtils.getDataFromXML(result, "ReviseMyMessagesFoldersResponse", "LongMessage");
		    		errorCode = XMLUtils.getDataFromXML(result, "ReviseMyMessagesFoldersResponse", "ErrorCode");
		    		Log.e(TAG, "removeFolder. ack=" + ack + ", errorCode=" + errorCode + ", error= " + error);
		    	}
		    	
		    	return true;
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "Pars error. e =" + e.getMessage(), e);
			} catch (SAXException e) {
				Log.e(TAG, "SAX error. e=" + e.getMessage(), e);
			} catch (IOException e) {
				Log.e(TAG, "IO error. e" + e.getMessage(), e);
			} catch (Exception e) {
				Log.e(TAG, "Other error. e" + e.getMessage(), e);
			}
		} else {
			Log.e("Error", "Could not delete folder");
			BroadcastActionsUtils.notifyDisconenctionUpdate(context);
		}
		
		return false;
	}
}

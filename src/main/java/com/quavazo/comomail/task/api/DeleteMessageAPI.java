/*
 * Deletes one message on the server through the DeleteMyMessages call. The constructor rejects
 * non-positive local ids. doInBackground then resolves the local row, posts the request with the
 * active account's token and sets success from the response's Ack. An empty response is treated as
 * lost connectivity and broadcast. error and errorCode are static, so the last response's text is
 * shared by all instances.
 */
package com.quavazo.comomail.task.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.MessageUtils;
import com.quavazo.comomail.utils.XMLUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DeleteMessageAPI extends BaseSuccessListenerAccTask {
	private static final String TAG = DeleteMessageAPI.class.getSimpleName();
    @SuppressWarnings({"UnusedDeclaration"})
	public static String error = "";
	@SuppressWarnings({"UnusedDeclaration"})
	protected static String errorCode = "";
	/**
	 * Local database id, not the server-side MessageID; the constructor guarantees it is positive.
	 */
	protected final int id;

		public DeleteMessageAPI(Context context,int id ,
            SuccessListener successListener) throws ExceptionInInitializerError {
        super(context,successListener);
        if (id<=0){
            throw new ExceptionInInitializerError("Error id of message. id="+id);
        }
		this.id = id;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// When backgroundInit fails, nothing is sent and success is not set.
		if(!backgroundInit()){
			Log.e(TAG, "Background initialization failed!");
		}else{
			try {
                MessageDomain message = MessageUtils.getMessageById(context, id);
				if (message != null){
				   String MessageID = message.getMessageID();
					String apiXMLParam = ApiUtils.deleteMyMessagesRequestXML(activeAccount.getToken(), MessageID);
					String result = HttpClientUtils.executePost(context, "DeleteMyMessages", apiXMLParam);
					if (!TextUtils.isEmpty(result)) {
						try {
							String ack = XMLUtils.getDataFromXML(result,"DeleteMyMessagesResponse","Ack");
							error = XMLUtils.getDataFromXML(result,"DeleteMyMessagesResponse","LongMessage");
							errorCode = XMLUtils.getDataFromXML(result,"DeleteMyMessagesResponse","ErrorCode");
							// Ack is compared case-insensitively, so "Success" or "SUCCESS" sets
							// success true, while "Warning" or a missing Ack sets it false.
							setSuccess("Success".equalsIgnoreCase(ack));
						} catch (ParserConfigurationException  e) {
							Log.e(TAG, "Pars error. e ="+e.getMessage() , e);
						} catch (SAXException e) {
							Log.e(TAG, "SAX error. e="+e.getMessage() , e);
						} catch (IOException e) {
							Log.e(TAG, "IO error. e"+e.getMessage() , e);
						}
                        catch (Exception e) {
                            Log.e(TAG, "Other error. e"+e.getMessage() , e);
                        }
					} else{
                        Log.e("Error", "Could not delete message");
						BroadcastActionsUtils.notifyDisconenctionUpdate(context);
                    }
				}else{
					Log.w(TAG, "Message is null");
				}
			} catch (Exception e) {
				Log.e(TAG, "Error deleting message", e);
			}
        }
        return null;
	}

}

/*
 * Fetches the bodies of messages the parent pass did not already supply, stores them locally, then
 * marks them read on the server and locally. doInBackground runs the parent's pass first. For each
 * id missing from mHashMapResult it calls GetMyMessages with the active account's token, saves the
 * body and publishes progress. Ids whose request returned anything are sent in one
 * ReviseMyMessages call. onPostExecute starts a full updater for the current account when any were
 * fetched. getURLByMessageItemId is a standalone lookup of an item's view URL.
 */
package com.quavazo.comomail.task.api;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.analytics.AnalyticsApplication;
import com.quavazo.comomail.database.task.GetMessageInfoDB;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.MessageUtils;
import com.quavazo.comomail.utils.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GetMessageInfoAPI extends GetMessageInfoDB {

	private static final String TAG = GetMessageInfoAPI.class.getSimpleName();
    protected String error = "";
    protected String errorCode = "";
    protected String ack = "";
    /**
     * Ids whose GetMyMessages request got a non-empty response, whether or not a body was found;
     * null until doInBackground starts.
     */
    private List<String> mLsFetch = null;
    private final Activity activity;
	public GetMessageInfoAPI(Activity activity, BaseSuccessListenerAccTask.SuccessListener successListener,
							 List<String> lsMessageId) throws ExceptionInInitializerError {
		super(activity, successListener, lsMessageId);
        this.activity = activity;
    }



	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
        String message_id;
        String access;
        String contentHTML;
        String apiXMLParam;
        String request;
        String apiXMLParamUpdMess;
        String response;

        mLsFetch = new ArrayList<>();
        for (String messageId : mLsMessageId) {
            message_id = messageId;
            // Ids the parent pass already put in the result map are not requested again.
            if (!mHashMapResult.containsKey(messageId)) {
                contentHTML = "";
                access = activeAccount.getToken();
                apiXMLParam = ApiUtils.getMyMessageInfoRequestXML(access, message_id);
                request = HttpClientUtils.executePost(context, "GetMyMessages", apiXMLParam);
                if (!TextUtils.isEmpty(request)){
                try {
                    // The body is cut out by plain string search rather than XML parsing; the 6
                    // skips the length of "<Text>". If the closing tag is missing, end_pos is -1
                    // and substring throws; the general catch logs it and contentHTML stays empty.
                    int start_pos = request.indexOf("<Text>");
                    int end_pos = request.indexOf("</Text>");
                    contentHTML = request.substring(start_pos + 6, end_pos);
                    ack = XMLUtils.getDataFromXML(request,"GetMyMessagesResponse","Ack");
                    // A non-success Ack only logs the error fields; any body already extracted is
                    // still used.
                    if (!"Success".equalsIgnoreCase(ack)) {
                        error = XMLUtils.getDataFromXML(request,"GetMyMessagesResponse","LongMessage");
                        errorCode = XMLUtils.getDataFromXML(request,"GetMyMessagesResponse","ErrorCode");
                        Log.i(TAG, "errorCode=" + errorCode);
                        Log.i(TAG, "error=" + error);
                        Log.i(TAG, "ack=" + ack);
                    }

                } catch (ParserConfigurationException e) {
                    Log.e(TAG, "Pars error. e =" + e.getMessage(), e);
                } catch (SAXException e) {
                    Log.e(TAG, "SAX error. e=" + e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, "IO error. e=" + e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(TAG, "Other error. e=" + e.getMessage(), e);
                }

                // Added whatever the parse outcome, so a response with no body is still marked
                // read below.
                mLsFetch.add(message_id);
                }else{
                    Log.w(TAG, "Could not get message info from server");
                    BroadcastActionsUtils.notifyDisconenctionUpdate(context);
                }

                if (!TextUtils.isEmpty(contentHTML)) {contentHTML = contentHTML.trim();}
                if (!TextUtils.isEmpty(contentHTML)) {
                    // The body is stored as plain text from Html.fromHtml, and the message is
                    // flagged as HTML and saved before the preference check.
                    MessageDomain message = MessageUtils.getMessageByMessageId(context, activeAccount.getId(), message_id);
                    message.setBody(Html.fromHtml(contentHTML).toString());
                    message.setHtml(true);
                    MessageUtils.updateMessage(context, message);

                    // When the preference says this message does not need HTML,
                    // htmlToTextTransformations runs, and the row is saved a second time only if
                    // that call returns true.
                    if (! SettingsPreferenceUtils.isNeedHtml(context, message)) {
                        if (message.htmlToTextTransformations()) {
                                MessageUtils.updateMessage(context, message);
                            }
                    }

                    String content = message.getBody();
                    if (!TextUtils.isEmpty(content)) {content = content.trim();}
                    // Only non-blank bodies reach the result map and trigger publishProgress,
                    // which GetMessageInfo forwards to the listener.
                    if (!TextUtils.isEmpty(content)) {
                        mHashMapResult.put(message_id, content);
                        publishProgress();
                    }
                }
            }
        }
        // All fetched ids go in one ReviseMyMessages request; the local read flag is set only when
        // its Ack is Success, so a failed mark leaves the local flag unchanged.
        if (!mLsFetch.isEmpty()) {
            apiXMLParamUpdMess = ApiUtils.markReadReviseMyMessageRequestXML(activeAccount.getToken(), mLsFetch);
            response = HttpClientUtils.executePost(context, "ReviseMyMessages", apiXMLParamUpdMess);
            if (!TextUtils.isEmpty(response)){
                try {
                    final String ackMark = XMLUtils.getDataFromXML(response,"ReviseMyMessagesResponse","Ack");
                    if ("Success".equalsIgnoreCase(ackMark)) {
                        for(String messageId : mLsFetch) {
                            MessageDomain message = MessageUtils.getMessageByMessageId(context, activeAccount.getId(), messageId);
                            message.setRead("true");
                            MessageUtils.updateMessage(context, message);
                        }
                    } else {
                        Log.e(TAG, "Some error in markin as readable. request=" + response);
                    }
                } catch (ParserConfigurationException | SAXException  | IOException e) {
                    Log.e(TAG, "", e);
                }
            }else {
                Log.w(TAG, "Could not get make message as resdable");
                BroadcastActionsUtils.notifyDisconenctionUpdate(context);
            }
        }
		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (mLsFetch!=null && !mLsFetch.isEmpty()){
            // The updater gets the Activity and the application's default tracker; the cast
            // requires the Application to be an AnalyticsApplication.
            TotalUpdaterTask.startUpdater_ForCurrentAccount(activity, ((AnalyticsApplication) activity.getApplication()).getDefaultTracker());
        }

    }

    /**
     * Returns the parsed ViewItemURL from a GetItem response, or "" when the request returns
     * nothing or parsing throws; an empty response also broadcasts a disconnection.
     */
    public static String getURLByMessageItemId(Context context,String token,String messageItemID){
        final String apiXMLParamItem;
        apiXMLParamItem = ApiUtils.getItemRequestXML(token, messageItemID);
        String response = HttpClientUtils.executePost(context, "GetItem", apiXMLParamItem);

        if (!TextUtils.isEmpty(response)){


            try {
                return XMLUtils.getDataFromXML(response, "GetItemResponse", "ViewItemURL");
            } catch (ParserConfigurationException e) {
                Log.e(TAG, "getURL: Pars error. e =" + e.getMessage(), e);
            } catch (SAXException e) {
                Log.e(TAG, "getURL: SAX error. e=" + e.getMessage(), e);
            } catch (IOException e) {
                Log.e(TAG, "getURL: IO error. e" + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "getURL: Other error. e" + e.getMessage(), e);
            }
        }else{
            Log.w(TAG, "Could not get url by messageID");
            BroadcastActionsUtils.notifyDisconenctionUpdate(context);
        }

        return "";
   }
}

/*
 * Sends one reply body, together with the URL-to-title map, to every message in a list of local
 * ids. For each id, the message is loaded under MainActivity.lock and an AddMemberMessageRTQ
 * request is posted. If its Ack is not Success, the reply is retried as an
 * AddMemberMessageAAQToPartner request. Each accepted reply marks the message as replied, saves it
 * and raises succCount, and the task succeeds only when that count equals the number of ids. Error
 * text from failed fallback calls accumulates in the static mError.
 */
package com.quavazo.comomail.task.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.service.MessageService;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SendMessageAPI extends BaseSuccessListenerAccTask {

  private static final String TAG = SendMessageAPI.class.getSimpleName();
  /**
   * Static and shared by all instances; only the single-id constructor clears it, so the list
   * constructor appends to whatever an earlier run left behind.
   */
  public static String mError = "";
  /**
   * Collects the MessageID of each message whose reply was accepted.
   */
  private List<String> succIds = new ArrayList<>();
  private int succCount = 0;
  private final List<Integer> lsMessageId;
  private final String body;
  private final HashMap<String, String> hashMapUrlAndTitle;

  public SendMessageAPI(Context context, List<Integer> lsMessageId, String body, HashMap<String, String> hashMapUrlAndTitle, SuccessListener successListener)throws ExceptionInInitializerError {
    super(context, successListener);
    this.lsMessageId = lsMessageId;
    this.body = body;
    this.hashMapUrlAndTitle = hashMapUrlAndTitle;
  }

  public SendMessageAPI(Context context, int messId, String body, HashMap<String, String> hashMapUrlAndTitle, SuccessListener successListener)throws ExceptionInInitializerError {
    // The single id is wrapped in a fresh mutable list; lsMessageId is a final reference, so the
    // add below still works after this() returns.
    this(context, new ArrayList<Integer>(), body, hashMapUrlAndTitle, successListener);
    lsMessageId.add(messId);
    mError = "";
  }


  @Override
  protected Void doInBackground(Void... params) {
    if (!backgroundInit()) {
      Log.e(TAG, "Background initialization failed!");
      return null;
    }
    for (Integer mesID : lsMessageId) {
      MessageDomain mess = null;
      //Load message
      synchronized (MainActivity.lock) {
        MessageService.getIstance(context).open(); //Открываем соединение
        try {
          mess = MessageService.getIstance(context).getMessageById(mesID);
        } finally {
          MessageService.getIstance(context).close();
        }
      }
      // A missing message is skipped without raising succCount, so the task as a whole cannot
      // succeed.
      if (mess == null) {
        // No stored message (e.g. pruned meanwhile): nothing to answer, so it counts as not sent.
        continue;
      }

      String apiXMLParam = ApiUtils.sendMessageRequestXML(activeAccount.getToken(), mess.getItemID(), mess.getExternalMessageID(), body, mess.getSender(), hashMapUrlAndTitle);
      String result = HttpClientUtils.executePost(context, "AddMemberMessageRTQ", apiXMLParam);
      if (!TextUtils.isEmpty(result)) {
        try {
          String ack = XMLUtils.getDataFromXML(result,
              "AddMemberMessageRTQResponse", "Ack");
          // Exact, case-sensitive match; anything else, including an error reply, falls through to
          // the second request.
          if ("Success".equals(ack)) {
            successAction(mess);
          } else {
            // The fallback request has no external message id; it addresses the sender through the
            // item id alone.
            String apiXMLParam1 = ApiUtils.sendMessageItemFinishedRequestXML(activeAccount.getToken(), mess.getItemID(), body, mess.getSender(), hashMapUrlAndTitle);
            String result1 = HttpClientUtils.executePost(context, "AddMemberMessageAAQToPartner", apiXMLParam1);
            if (!TextUtils.isEmpty(result1)) {
              String ack1 = XMLUtils.getDataFromXML(result1,
                  "AddMemberMessageAAQToPartnerResponse", "Ack");
              if ("Success".equals(ack1)) {
                successAction(mess);
              } else {
                String errorCode = XMLUtils.getDataFromXML(result1,
                    "AddMemberMessageAAQToPartnerResponse", "ErrorCode");
                String error = XMLUtils.getDataFromXML(result1,
                    "AddMemberMessageAAQToPartnerResponse", "LongMessage");
                // Each failed fallback appends one line of the form "#<ErrorCode> <LongMessage>"
                // followed by a newline, so several failures in one run stack up.
                mError += "#" + errorCode + " " + error + "\n";
                Log.e(TAG, "Error sending message. " + errorCode + " " + error + "\n" + result1);
              }
            } else {
              Log.e(TAG, "Error2. Could not send message");
              BroadcastActionsUtils.notifyDisconenctionUpdate(context);
            }
          }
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
        Log.e(TAG, "Error1. Could not send message");
        BroadcastActionsUtils.notifyDisconenctionUpdate(context);
      }
      // This is recomputed after every message, so the last computed value wins; with 3 ids of
      // which 2 were sent, succCount 2 is not 3 and success is false.
      setSuccess(succCount == lsMessageId.size());
    }

    return null;
  }

  /**
   * Both the direct and the fallback branch use this method, so a message is marked and counted
   * the same way whichever request was accepted.
   */
  private void successAction(MessageDomain message) {
    message.setReplied("true");
    succIds.add(message.getMessageID());
    synchronized (MainActivity.lock) {
      MessageService.getIstance(context).open(); //Открываем соединение
      try {
        MessageService.getIstance(context).updateMessage(message);
      } finally {
        MessageService.getIstance(context).close();
      }
    }
    // The count rises only after the database update returns; if updateMessage throws, the
    // exception is caught in doInBackground and this message is not counted.
    succCount++;
  }
}

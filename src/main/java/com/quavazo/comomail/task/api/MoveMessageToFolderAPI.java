/*
 * Moves one stored message into a folder on the server. The constructor rejects a bad local id or
 * an empty folder id before the task can run. doInBackground loads the message by local id and
 * posts ReviseMyMessages with the active account's token, the message's MessageID and the folder
 * id, then sets success from Ack. On failure it copies LongMessage and ErrorCode into static
 * fields that all instances share, so callers read them after the task finishes, and the next
 * failing task overwrites them.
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

public class MoveMessageToFolderAPI extends BaseSuccessListenerAccTask {

  private static final String TAG = MoveMessageToFolderAPI.class.getSimpleName();

  /**
   * Static and never reset here, so after a successful move the text from an earlier failure is
   * still present.
   */
  public static String error = "";
  protected static String errorCode = "";
  protected final int mMesId;
  protected final String mEbayFolderId;

  public MoveMessageToFolderAPI(Context context, int messId, String ebayFolderId, SuccessListener successListener)throws ExceptionInInitializerError {
    super(context, successListener);
    // Throwing from the constructor makes invalid arguments fail at creation time, before any
    // background work starts.
    if (messId <= 0) {
      throw new ExceptionInInitializerError("Error id of message. id=" + messId);
    }
    if (TextUtils.isEmpty(ebayFolderId)) {
      throw new ExceptionInInitializerError("Error. ebayFolderId is empty.");
    }
    mMesId = messId;
    mEbayFolderId = ebayFolderId;
  }

  @Override
  protected Void doInBackground(Void... params) {
    // When initialization fails, no request is sent and setSuccess is never called.
    if (!backgroundInit()) {
      Log.e(TAG, "Background initialization failed!");
      return null;
    }
    try {
      MessageDomain message = MessageUtils.getMessageById(context, mMesId);
      if (message != null) {
        String apiXMLParam = ApiUtils.moveToFolderReviseMyMessageRequestXML(activeAccount.getToken(), message.getMessageID(), mEbayFolderId);
        String result = HttpClientUtils.executePost(context, "ReviseMyMessages", apiXMLParam);
        // An empty reply is treated as a lost connection and broadcast; the error fields are left
        // untouched.
        if (!TextUtils.isEmpty(result)) {
          try {
            String ack = XMLUtils.getDataFromXML(result,
                "ReviseMyMessagesResponse", "Ack");
            // The match is case-insensitive, so "success" or "SUCCESS" also count.
            setSuccess("Success".equalsIgnoreCase(ack));
            if (!isSuccess) {
              error = XMLUtils.getDataFromXML(result,
                  "ReviseMyMessagesResponse", "LongMessage");
              errorCode = XMLUtils.getDataFromXML(result,
                  "ReviseMyMessagesResponse", "ErrorCode");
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
          Log.e(TAG, "Could not move message");
          BroadcastActionsUtils.notifyDisconenctionUpdate(context);
        }
      } else {
        Log.w(TAG, "Message is null");
      }
    }
    catch (Exception e) {
      // This outer catch covers the message lookup and the request building, which the inner catch
      // does not reach.
      Log.e(TAG, "Error deleting message", e);
    }
    return null;
  }
}

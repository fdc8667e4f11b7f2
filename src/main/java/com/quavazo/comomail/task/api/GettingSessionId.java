/*
 * Posts a GetSessionID request and stores the SessionID element of the reply in the protected
 * sessionID field, which subclasses read once the task has ended. An empty reply sends a
 * disconnection broadcast, while parse errors are only logged, so in both cases sessionID stays
 * empty.
 */
package com.quavazo.comomail.task.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.XMLUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Task for getting {@link #sessionID} for following authorization in Ebay
 */
public class GettingSessionId extends BaseAccTask {

  private static final String TAG = GettingSessionId.class.getSimpleName();

  protected String sessionID;

  public GettingSessionId(Context context) throws ExceptionInInitializerError {
    super(context);
    // The field starts empty so callers can test the outcome with TextUtils.isEmpty; any failure
    // leaves it that way.
    this.sessionID = "";
  }

  @Override
  protected Void doInBackground(Void... params) {
    String apiXMLParam = ApiUtils.getSessionIDRequestXML();
    String res = HttpClientUtils.executePost(context, "GetSessionID", apiXMLParam);
    if (!TextUtils.isEmpty(res)) {
      try {
        // If the reply has no SessionID element, whatever getDataFromXML returns for that case
        // becomes the session ID.
        sessionID = XMLUtils.getDataFromXML(res,
            "GetSessionIDResponse", "SessionID");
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
      Log.e(TAG, "Error. Could not get sessionID");
      BroadcastActionsUtils.notifyDisconenctionUpdate(context);
    }

    return null;
  }

}

/*
 * The constructor clears the static error text and starts the listener's progress. After the base
 * class sets up the account, doInBackground sends one multipart request per file: an XML payload
 * that names the picture by its title, plus the file's bytes. Each success maps eBay's full
 * picture URL to the title, and each failure adds one line to mError. onPostExecute then stops the
 * progress.
 */
package com.quavazo.comomail.task.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.XMLUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the attached pictures of a reply to eBay (UploadSiteHostedPictures) for the active
 * account. The caller reads the pictures' URLs from getHashMapUrlAndTitle and the failures from
 * mError; this task only starts and stops the listener's progress.
 */
public class UploadImageTask extends BaseAccTask {

	private static final String TAG = UploadImageTask.class.getSimpleName();

	/**
	 * Static, so it holds the failures of the most recent upload; each constructor clears it and
	 * each failed picture adds one line.
	 */
	public static String mError = "";

	/**
	 * Keys are file paths; values are picture titles.
	 */
	private final HashMap<String, String> hashMapFileAndTitle;
	/**
	 * Filled during doInBackground, so it is complete only after the task has finished.
	 */
	private final HashMap<String, String> hashMapUrlAndTitle = new HashMap<String, String>();
	private final BaseSuccessListenerAccTask.SuccessListener successListener;

	public UploadImageTask(Context context, HashMap<String, String> hashMapFileAndTitle,
			BaseSuccessListenerAccTask.SuccessListener successListener) throws ExceptionInInitializerError {
		super(context);
		this.hashMapFileAndTitle = hashMapFileAndTitle;
		this.successListener = successListener;
		mError = "";
		if (successListener != null) {
			successListener.callStartProgress();
		}
	}

	public HashMap<String, String> getHashMapUrlAndTitle() {
		return hashMapUrlAndTitle;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!backgroundInit()) {
			Log.e(TAG, "Background initialization failed!");
			return null;
		}

		// HashMap order, so pictures upload in no fixed order, and one failing file does not stop
		// the rest.
		for (Map.Entry<String, String> entry : hashMapFileAndTitle.entrySet()) {
			String title = entry.getValue();
			// The title is HTML-encoded before it goes into PictureName, so characters such as <
			// or & cannot break the XML.
			String apiXMLParam = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<UploadSiteHostedPicturesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\">"
					+ "<RequesterCredentials><eBayAuthToken>" + activeAccount.getToken() + "</eBayAuthToken></RequesterCredentials>"
					+ "<PictureName>" + TextUtils.htmlEncode(title) + "</PictureName>"
					+ "</UploadSiteHostedPicturesRequest>";
			try {
				HttpPost httpPost = HttpClientUtils.prepareHttpPost("UploadSiteHostedPictures", apiXMLParam);
				// The same XML goes in as the XML Payload part, and the file goes in as the image
				// part, named with the title.
				httpPost.setEntity(MultipartEntityBuilder.create()
						.addTextBody("XML Payload", apiXMLParam, ContentType.TEXT_XML)
						.addBinaryBody("image", new File(entry.getKey()), ContentType.DEFAULT_BINARY, title)
						.build());
				HttpResponse response = new DefaultHttpClient().execute(httpPost);
				String result = HttpClientUtils.getResponseToString(response);

				String ack = XMLUtils.getDataFromXML(result, "UploadSiteHostedPicturesResponse", "Ack");
				// Only an Ack of exactly Success counts; any other or missing value is recorded as
				// an error.
				if ("Success".equals(ack)) {
					hashMapUrlAndTitle.put(XMLUtils.getDataFromXML(result, "UploadSiteHostedPicturesResponse", "FullURL"), title);
				} else {
					String errorCode = XMLUtils.getDataFromXML(result, "UploadSiteHostedPicturesResponse", "ErrorCode");
					String error = XMLUtils.getDataFromXML(result, "UploadSiteHostedPicturesResponse", "LongMessage");
					// A failure line is '#', then ErrorCode, a space and LongMessage.
					mError += "#" + errorCode + " " + error + "\n";
				}
			} catch (Exception e) {
				Log.e(TAG, "Error uploading " + entry.getKey(), e);
				// Network and file errors add their exception message as a line instead.
				mError += e.getMessage() + "\n";
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Progress stops when the loop ends, whether each picture succeeded or not.
		super.onPostExecute(result);
		if (successListener != null) {
			successListener.callStopProgress();
		}
	}
}

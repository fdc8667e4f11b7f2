package com.quavazo.comomail.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends XML requests by POST and returns the reply body as text.
 */
public class HttpClientUtils {

	private static final String TAG = HttpClientUtils.class.getSimpleName();

	private static Object connectionLock = new Object();

	private static HttpClient httpClient;
	
	/**
	 * apiName fills the call-name header. The XML goes as a UTF-8 text/xml body, which is where
	 * UnsupportedEncodingException can come from.
	 */
	public static HttpPost prepareHttpPost(String apiName, String apiXMLParam) throws UnsupportedEncodingException {

		HttpPost httpPost = new HttpPost( EbayConstants.getApiURL() );
		httpPost.setHeader( "X-EBAY-API-COMPATIBILITY-LEVEL", EbayConstants.API_LEVEL );// set Level
		httpPost.setHeader( "X-EBAY-API-DEV-NAME", "YOUR_EBAY_DEV_NAME" );
		httpPost.setHeader( "X-EBAY-API-APP-NAME", "YOUR_EBAY_APP_NAME" );
		httpPost.setHeader( "X-EBAY-API-CERT-NAME", "YOUR_EBAY_CERT_NAME" );
		httpPost.setHeader( "X-EBAY-API-SITEID", EbayConstants.SITE_ID );// set SITEID
		httpPost.setHeader( "X-EBAY-API-CALL-NAME", apiName );
	
		// set the body of Request
		StringEntity se = new StringEntity(apiXMLParam, "UTF-8");
		se.setContentType("text/xml");
		httpPost.setEntity(se);
		
		return httpPost;
	}
	
	/**
	 * Returns "" when the response has no entity. Lines are joined with no separator, so line
	 * breaks in the reply are dropped. The reader uses the platform default charset.
	 */
	public static String getResponseToString(HttpResponse response) throws IllegalStateException, IOException {
		// get text from response
		InputStream in;
		String result = "";
		HttpEntity httpEntity = response.getEntity();
		if (httpEntity != null) {

			in = httpEntity.getContent();  

			BufferedReader reader = new BufferedReader(new InputStreamReader(in));  

			StringBuffer temp = new StringBuffer();  
			String line = reader.readLine();  

			while (line != null) {  
				temp.append(line);  
				line = reader.readLine();  
			}

			result = temp.toString();
	        in.close();
		}
		return result;
	}

	// HTTPClient POST to eBay Server
	public static String executePost(Context context, String apiName, String apiXMLParam) {
		
		String result = "";
		
		if (context == null) {
			Log.e(TAG, "executePost: context is null");
			return result;
		}
		
		if (TextUtils.isEmpty(apiName)) {
			Log.e(TAG, "executePost: apiName is " + (apiName == null ? "null" : "empty"));
			return result;
		}

		if (TextUtils.isEmpty(apiXMLParam)) {
			Log.e(TAG, "executePost: apiXMLParam is " + (apiXMLParam == null ? "null" : "empty"));
			return result;
		}
		
		if (!isNetworkAvailable(context))
			return result;
		
		HttpParams httpParameters = new BasicHttpParams();
		// 3000 ms limits establishing the connection, and 30000 ms each wait for reply data, so a
		// stalled server cannot hold connectionLock for ever.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		
		httpClient = new DefaultHttpClient(httpParameters);
		
		try
		{
			// connectionLock lets only one request and its reading run at a time.
			synchronized (connectionLock) {
				
				HttpPost httpPost = prepareHttpPost(apiName, apiXMLParam);
				
				HttpResponse response = httpClient.execute( httpPost );
		            
		        // get response to string
				result = getResponseToString(response);
			}
			
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Error. Unsupported encoding. apiXMLParam=" + (apiXMLParam == null ? "null" : apiXMLParam), e);
        } catch (ClientProtocolException e) {
        	Log.e(TAG, "Error. Client protocol exception. apiXMLParam=" + (apiXMLParam == null ? "null" : apiXMLParam), e);
        } catch (IOException e) {
        	Log.e(TAG, "IO Exception. apiXMLParam=" + (apiXMLParam == null ? "null" : apiXMLParam), e);
        } catch (Exception e) {
        	Log.e(TAG, "Exception. apiXMLParam=" + (apiXMLParam == null ? "null" : apiXMLParam), e);
        } 
		
		return result;
	}
	
	/**
	 * True only when an active network exists and is connected. A null context throws
	 * NullPointerException.
	 */
	public static boolean isNetworkAvailable(Context context) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		return networkInfo != null && networkInfo.isConnected();
	}

}

package com.quavazo.comomail.utils;

public class EbayConstants {
	public static final String RUNAME  = "YOUR_RUNAME";
	public static final String API_URL = "https://api.ebay.com/ws/api.dll";
	public static final String DEV_ID  = "YOUR_DEV_ID";
	public static final String APP_ID  = "YOUR_APP_ID";
	public static final String CERT_ID = "YOUR_CERT_ID";
	public static final String API_LEVEL = "855";
	public static final String SITE_ID = "0";
	
	
	/**
	 * The system property ebay.api.url, read at each request, points the API calls elsewhere.
	 */
	public static String getApiURL(){
		return System.getProperty("ebay.api.url", API_URL);
	}

	/**
	 * The user signs in on this page with the session ID from GetSessionID. The system property ebay.signin.url points
	 * it elsewhere. Both values are
	 * concatenated into the query without URL encoding.
	 */
	public static String getSigninURL(String ruName, String sessionID){
		return System.getProperty("ebay.signin.url", "https://signin.ebay.com/ws/eBayISAPI.dll")+"?SignIn&RuName="+ruName+"&SessID="+sessionID;
	}
}

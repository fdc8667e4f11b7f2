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
	 * The user signs in on this page with the session ID from GetSessionID. Both values are
	 * concatenated into the query without URL encoding.
	 */
	public static String getSigninURL(String ruName, String sessionID){
		return "https://signin.ebay.com/ws/eBayISAPI.dll?SignIn&RuName="+ruName+"&SessID="+sessionID;
	}
}

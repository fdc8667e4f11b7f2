/*
 * Action strings for in-app broadcasts, each built from one shared prefix plus a suffix, such as
 * the prefix followed by ".FOLDERS_UPDATE".
 */
package com.quavazo.comomail.utils;

public class BroadcastActionsConst {

	private static final String _ACTION = "com.quavazo.comomail.action";
	
	public static final String ACTION_FOLDERS_UPDATE   = _ACTION+".FOLDERS_UPDATE";
	public static final String ACTION_MESSAGES_UPDATE  = _ACTION+".MESSAGES_UPDATE";
	public static final String ACTION_REFRESH_ACCOUNTS  = _ACTION+".REFRESH_ACCOUNTS";
	public static final String ACTION_DISCONNECT  = _ACTION+".DISCONNECT";
	public static final String ACTION_CHANGE_PROGRESS_STATE  = _ACTION+".CHANGE_PROGRESS_STATE";
}

/*
 * Sends the in-app broadcasts whose actions are defined in BroadcastActionsConst. Each goes
 * through LocalBroadcastManager, so only receivers registered with that manager in the same
 * process get it. Only the messages update carries data.
 */
package com.quavazo.comomail.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class BroadcastActionsUtils {
	/**
	 * Extra key under which notifyMessagesUpdate stores the folder ID as an int; receivers read it
	 * with getIntExtra.
	 */
	public static final String FOLDER_ID = "FOLDER_ID";
	
	private static final String TAG = BroadcastActionsUtils.class.getSimpleName();
	
	public static void notifyAccountsUpdate(Context context){
		Log.i(TAG, "Send broadcast ACTION_REFRESH_ACCOUNTS");
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(BroadcastActionsConst.ACTION_REFRESH_ACCOUNTS);
		lbm.sendBroadcast(intent);
	}
	
	public static void notifyFoldersUpdate(Context context){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(BroadcastActionsConst.ACTION_FOLDERS_UPDATE);
		lbm.sendBroadcast(intent);
	}
	
	/**
	 * The same action is sent for every folder; the FOLDER_ID extra is what tells these broadcasts
	 * apart.
	 */
	public static void notifyMessagesUpdate(Context context, int folderID){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(BroadcastActionsConst.ACTION_MESSAGES_UPDATE);
		intent.putExtra(FOLDER_ID, folderID);
		lbm.sendBroadcast(intent);
	}
	
	public static void notifyDisconenctionUpdate(Context context){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(BroadcastActionsConst.ACTION_DISCONNECT);
		lbm.sendBroadcast(intent);
	}
	
	public static void notifyProgressUpdate(Context context){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(BroadcastActionsConst.ACTION_CHANGE_PROGRESS_STATE);
		lbm.sendBroadcast(intent);
	}
}

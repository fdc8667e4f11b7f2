package com.quavazo.comomail.utils;

import android.app.Notification;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.free.R;

import java.util.List;

public class NotificationUtils extends BaseNotificationUtils {

	private static final String TAG = NotificationUtils.class.getSimpleName();

	public static final String NOTIFICATION_ACCOUNT_ID = "ACCOUNT_ID";
	
    public static final int NOTIFICATION_ID = 1984;
    
	/**
	 * A null context throws ExceptionInInitializerError. The title is formatted with the unread
	 * count, and the text lists the account user names.
	 */
	public static Notification makeNotification(Context context, int totalNotRead, List<String> messageHeaders, List<AccountDomain> lsAccountDomain) throws ExceptionInInitializerError {

		if (context == null) {
			String msg = "Context is null!";
			Log.e(TAG, msg);
			throw new  ExceptionInInitializerError(msg);
		}
		
		String notificationTitle = context.getResources().getString(R.string.titleForNotReadNotification, totalNotRead);

	    String accInfo = "";
	    
	    if (lsAccountDomain != null && !lsAccountDomain.isEmpty()) {
	    	
	    	StringBuilder sb = new StringBuilder();
	    	for (AccountDomain accItem : lsAccountDomain) {
	    		// A comma goes before every name but the first, giving "a, b, c".
	    		if (sb.length() > 0) {
	    			sb.append(", ");
	    		}
	    		sb.append(accItem.getUserName());
	    	}	    	
	    	
	    	accInfo = sb.toString();
	    }
	     
		AccountDomain accForSelect = null;
    
		// The notification carries an account id only when there is exactly one account; none or
		// several give -1.
		if (lsAccountDomain != null && 1 == lsAccountDomain.size()) {
			accForSelect = lsAccountDomain.get(0);
		}
		
		int accountId = accForSelect != null ? accForSelect.getId() : -1;
		
		return makeNotification(context, MainActivity.class, NotificationUtils.NOTIFICATION_ACCOUNT_ID, accountId, R.drawable.glyph_notification, BitmapFactory.decodeResource(context.getResources(), R.drawable.glyph_notification), notificationTitle, totalNotRead, notificationTitle, accInfo, notificationTitle, messageHeaders, accInfo);
	}

    public static void cancelNotification(Context context) throws ExceptionInInitializerError {
    	BaseNotificationUtils.cancelNotification(context, NOTIFICATION_ID);
    }

}

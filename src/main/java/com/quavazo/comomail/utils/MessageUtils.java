package com.quavazo.comomail.utils;

import android.content.Context;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.service.MessageService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Static wrappers around MessageService. Methods without _noSync hold MainActivity.lock while the
 * service is open; the _noSync ones take no lock.
 */
public class MessageUtils {
	private static final String TAG = MessageUtils.class.getSimpleName();
	
    public static MessageDomain getMessageById(Context context, final int id) {

        synchronized (MainActivity.lock) {
            MessageService.getIstance(context).open();
            try {
                return MessageService.getIstance(context).getMessageById(id);
            } finally {
                MessageService.getIstance(context).close();
            }
        }
    }
    
	public static MessageDomain getMessageByMessageId(Context context, int accountId, String messageId) {
		
		synchronized (MainActivity.lock) {
			MessageService.getIstance(context).open();
			try {
				return MessageService.getIstance(context).getMessageByMessageId(accountId, messageId);
			} finally {
				MessageService.getIstance(context).close();
			}
		}
	}

	/**
	 * A null message is ignored without opening the service.
	 */
	public static void updateMessage(Context context, MessageDomain msg) {

		if (msg != null) {
            synchronized (MainActivity.lock) {
                MessageService.getIstance(context).open();
                try {
                    MessageService.getIstance(context).updateMessage(msg);
                } finally {
                    MessageService.getIstance(context).close();
                }
            }
        }
	}

    public static String getLastTimeUnreadOrUnrepiedMessage(Context context, final int mCurrentId) {

        synchronized (MainActivity.lock) {
            MessageService.getIstance(context).open();
            try {
                return MessageService.getIstance(context).getLastTimeUnreadOrUnrepiedMessage(mCurrentId);
            } finally {
                MessageService.getIstance(context).close();
            }
        }
    }

    public static String getLastTimeUnreadOrUnrepiedMessageByFolder(Context context, final int mCurrentId, final String folder) {

        synchronized (MainActivity.lock) {
            MessageService.getIstance(context).open();
            try {
                return MessageService.getIstance(context).getLastTimeUnreadOrUnrepiedMessageByFolder(mCurrentId, folder);
            } finally {
                MessageService.getIstance(context).close();
            }
        }

    }
    
    public static int getCountNotReadMessages(Context context, final int mCurrentId) {

        synchronized (MainActivity.lock) {
            MessageService.getIstance(context).open();
            try {
                return MessageService.getIstance(context).getCountNotReadMessages(mCurrentId);
            } finally {
                MessageService.getIstance(context).close();
            }
        }
    }
    
    public static List<MessageDomain> getNotReadMessages(Context context, final int mCurrentId) {
        synchronized (MainActivity.lock) {
            MessageService.getIstance(context).open();
            try {
                return MessageService.getIstance(context).getNotReadMessages(mCurrentId);
            } finally {
                MessageService.getIstance(context).close();
            }
        }
    }
        

	/**
	 * Method deletes message from down by date time and in speficic folder 
	 */
	public static void deleteMessagesByMaxTimeInFolder(Context context, final int mCurrentId, 
			final String folderName, final String maxTime) {
		
		// Errors are logged and swallowed, so the caller cannot tell whether anything was deleted.
		synchronized (MainActivity.lock) {
			MessageService.getIstance(context).open();
			try {
				MessageService.getIstance(context).deleteMessagesByMaxTimeInFolder(mCurrentId, folderName, maxTime);
			} catch (Exception e) {
				Log.e(TAG, "Error deleting messsagees by time " + maxTime + " and folder " + folderName +
						" for accoutID " + mCurrentId, e);
			} finally {
				MessageService.getIstance(context).close();
			}			
		}
	}    

	/**
	 * A null list throws NullPointerException inside the try; the finally still closes the
	 * service.
	 */
	public static void updateExists_noSync(Context mContext, List<MessageDomain> lsMessages) {

        MessageService.getIstance(mContext).open();
        try {
			for (MessageDomain item : lsMessages) {
                MessageService.getIstance(mContext).updateExists(item);
			}
		} finally {
            MessageService.getIstance(mContext).close();
		}
	}

	/**
	 * Returns the row ids of newly inserted messages that are both inbox and unread. Messages that
	 * already exist are skipped and not listed.
	 */
	public static List<Integer> ceateUnExists_noSync(Context mContext, List<MessageDomain> lsMessages) {

		List<Integer> lsRes = new ArrayList<Integer>();

		if (lsMessages == null || lsMessages.isEmpty())
			return lsRes;

        MessageService.getIstance(mContext).open();
        try {
			for (MessageDomain item : lsMessages) {
                if (!MessageService.getIstance(mContext).isExists(item)) {
                    // The long row id is narrowed to int.
                    int id = (int) MessageService.getIstance(mContext).createMessage(item);
					if (item.isInbox() && item.isUnRead()) {
						lsRes.add(Integer.valueOf(id));
					}
				}
			}
		} finally {
            MessageService.getIstance(mContext).close();
		}

		return lsRes;
	}

	/**
	 * Deletes the stored message IDs for the first item's account and folder and the given minTime
	 * that are absent from the list. A null or empty list returns before any lookup.
	 */
	public static void deleteIrrelevant_noSync(Context mContext, List<MessageDomain> lsMessages, String minTime) {

		if (lsMessages == null || lsMessages.isEmpty())
			return;

		List<String> lsNewSets = new ArrayList<String>();

		for (MessageDomain item : lsMessages) {
			lsNewSets.add(item.getMessageID());
		}

		List<String> lsRes = Collections.emptyList();
        MessageService.getIstance(mContext).open();
		try {
			int accID = lsMessages.get(0).getAccountId();
			String folder = lsMessages.get(0).getFolder();
            lsRes = MessageService.getIstance(mContext).getMessageIDsByAccAndFolderAndTime(accID, folder, minTime);
		} finally {
            MessageService.getIstance(mContext).close();
		}

        MessageService.getIstance(mContext).open();
		try {
			for (String item : lsRes) {
				// contains scans the whole list: 200 stored IDs checked against 300 new ones is up
				// to 60,000 string comparisons.
				if (lsNewSets.contains(item)) {
					continue;
				} else {
                    MessageService.getIstance(mContext).deleteMessageByMessageId(item);
				}
			}		
		} finally {
            MessageService.getIstance(mContext).close();
		}
	}
	
	/**
	 * Adds the device zone's offset at that instant, daylight saving included. At +02:00, a Date
	 * is moved 7,200,000 ms later.
	 */
	public static Date applyGMTShift(Date serverTimeDate) {
		
		TimeZone tz = Calendar.getInstance().getTimeZone();
		
		int timeZoneOffset = tz.getOffset(serverTimeDate.getTime());
		
		return new Date(serverTimeDate.getTime() + timeZoneOffset);
	}

}

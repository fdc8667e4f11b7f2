package com.quavazo.comomail.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.service.FolderService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers that open FolderService, run one operation and close it in a finally block. The
 * getters hold MainActivity.lock while the service is open; the three bulk sync methods take no
 * lock themselves.
 */
public class FolderUtils {
	private static final String TAG = FolderUtils.class.getSimpleName();

	/**
	 * Updates each item by its folder ID, all in one open/close. A null list throws
	 * NullPointerException inside the try, and the service is still closed.
	 */
	public static void updateExists(Context mContext, List<FolderDomain> lsFolders) {

        FolderService.getIstance(mContext).open();
        try {
			for (FolderDomain item : lsFolders) {
				FolderService.getIstance(mContext).updateFolderByFolderId(item);
			}
		} finally {
            FolderService.getIstance(mContext).close();
		}
	}

	/**
	 * Inserts only the folders for which isExists is false, so calling it again with the same list
	 * adds nothing.
	 */
	public static void ceateUnExists(Context mContext, List<FolderDomain> lsFolders) {

        FolderService.getIstance(mContext).open();
        try {
			for (FolderDomain item : lsFolders) {
                if (!FolderService.getIstance(mContext).isExists(item)) {
                    FolderService.getIstance(mContext).createFolder(item);
				}
			}
		} finally {
            FolderService.getIstance(mContext).close();
		}
	}

	/**
	 * Deletes stored folders whose folder ID is absent from the given list. A null or empty list
	 * returns before any lookup, so it never deletes every folder.
	 */
	public static void deleteIrrelevant(Context mContext, List<FolderDomain> lsFolders) {

		if (lsFolders == null || lsFolders.size() <= 0)
			return;

        List<String> lsNewSets = Collections.emptyList();
		if (lsFolders != null && lsFolders.size() > 0) {

			lsNewSets = new ArrayList<String>(lsFolders.size());

			for (FolderDomain item : lsFolders) {
				lsNewSets.add(item.getFolderID());
			}
		}

        List<FolderDomain> lsRes = Collections.emptyList();

        FolderService.getIstance(mContext).open();
        try {
            // The account comes from the first item only, so the list is expected to hold folders
            // of a single account.
            int accID = lsFolders.get(0).getAccountId();
            lsRes = FolderService.getIstance(mContext).getAllFolders(accID);
		} finally {
            FolderService.getIstance(mContext).close();
		}

        // The read and the deletes use two separate open/close sessions.
        FolderService.getIstance(mContext).open();
        try {
			for (FolderDomain item : lsRes) {
				if (lsNewSets.contains(item.getFolderID())) {
					continue;
				} else {
                    FolderService.getIstance(mContext).deleteFolder(item);
				}
			}
		} finally {
            FolderService.getIstance(mContext).close();
		}
	}

	/**
	 * Looks up the inbox as folder ID 0 of the account. Returns its row id from getId, or -1 when
	 * no such folder is stored.
	 */
	public static int getIdOfInboxFolderForCurrentUser(Context mContext, int mCurrentId) {

		synchronized (MainActivity.lock) {

            FolderService.getIstance(mContext).open();
			try {
                FolderDomain inbox = FolderService.getIstance(mContext).getFolderByFolderID(FolderDomain.INBOX_FOLDER_ID, mCurrentId);

				if (inbox == null)
					return -1;

				return inbox.getId();
			} finally {
                FolderService.getIstance(mContext).close();
			}
		}
	}
	
    /**
     * Never returns null: a null result from the service becomes an immutable empty list.
     */
    public static List<FolderDomain> getAllFoldersForCurrentUser(Context mContext, int mCurrentId) {

        synchronized (MainActivity.lock) {

            FolderService.getIstance(mContext).open();
            try {
                List<FolderDomain> retList = FolderService.getIstance(mContext).getAllFolders(mCurrentId);

                if (retList == null) {
                    retList = Collections.emptyList();
                }
                return retList;
            } finally {
                FolderService.getIstance(mContext).close();
            }
        }

    }

    /**
     * Service exceptions are logged and give an immutable empty list. The service is closed before
     * the null check.
     */
    public static List<FolderDomain> getFoldersForMoveDialog(Context mContext, final String curreentFolderID, final int mCurrentId) {
        synchronized (MainActivity.lock) {

            List<FolderDomain> retList = null;
            FolderService.getIstance(mContext).open();
            try {
                retList = FolderService.getIstance(mContext).getFoldersForMoveDialog(
                                            curreentFolderID, mCurrentId);
            } catch (Exception e) {
                Log.e(TAG, "Error in getting folders for dialog", e);
            } finally {
                FolderService.getIstance(mContext).close();
            }

            if (retList == null) {
                retList = Collections.emptyList();
            }

            return retList;
        }
    }

    /**
     * An empty or null name logs a warning and returns null without opening the service. Lookup
     * errors are logged and also give null.
     */
    public static FolderDomain getFolderByFolderName(Context mContext, final String folderName, final int mCurrentId) {

        FolderDomain toRet = null;

        if (!TextUtils.isEmpty(folderName)) {
    		synchronized (MainActivity.lock) {
    			FolderService.getIstance(mContext).open();
    			try {
    				toRet = FolderService.getIstance(mContext).getFolderByFolderName(folderName, mCurrentId);
    			} catch (Exception e) {
    				Log.e(TAG, "Error in getting folder by name. folderName=" + folderName, e);
    			} finally {
                    FolderService.getIstance(mContext).close();
    			}
    		}   	
        } else {
        	Log.w(TAG, "folderName is empty");
        }
        
    	return toRet;
	}
    

    /**
     * Unlike the lookups above, exceptions propagate to the caller; close still runs.
     */
    public static int getCountFolders(Context mContext, final int mCurrentId) {

        synchronized (MainActivity.lock) {
            FolderService.getIstance(mContext).open();
            try {
                return FolderService.getIstance(mContext).getCountFolders(mCurrentId);
            } finally {
                FolderService.getIstance(mContext).close();
            }
        }
    }

    
}

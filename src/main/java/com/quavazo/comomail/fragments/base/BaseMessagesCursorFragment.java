/*
 * Shows the messages of one account folder in a list fed by a cursor loader, and keeps the
 * activity title and an empty-state view in step with it. Account and folder ids come from the
 * arguments in onAttach or from initLoader(accountId, id). onCreateLoader reads those ids, so they
 * must be set before the loader is restarted. A subclass calls initAdappter, assigns mLvMessages
 * and mRootView, then starts the loader; each finished load swaps the cursor into the adapter and
 * switches between the list and the empty view. A tap on a row's more icon reaches the subclass
 * through showMoreAction with that row's id.
 */
package com.quavazo.comomail.fragments.base;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.adapters.MessagesAdapter;
import com.quavazo.comomail.analytics.AnalyticsFragment;
import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.database.cursors.MessagesCursorLoader;
import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.service.FolderService;

public abstract class BaseMessagesCursorFragment extends AnalyticsFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
    private static final String TAG = BaseMessagesCursorFragment.class.getSimpleName();

	/** Identifier loader */
    private static final int LOADER_MESSAGES = 10;
    
    /** Special fragment constructor tags */
    protected static final String ARG_ACCOUNT_ID_INT = "account_id";
    protected static final String ARG_FOLRED_ID_INT = "id";
    
    /** The identifiers of the account and folder */
    private int mAccountId = -1;
    /**
     * Both ids stay -1 until set, and refreshTitle looks up a folder only when both are above
     * zero.
     */
    private int mID = -1;
    
    /** The adapter for messages */
    private MessagesAdapter mSCAMessagesAdapter = null;
    /** List of messages */
    protected ListView mLvMessages = null;
    protected View mRootView;
    
    /**
     * Optional view shown instead of the list when the adapter is empty; while it is null,
     * setEmptyState changes only the list visibility and leaves the root background alone.
     */
    private View mEmpty = null;

    /**
     * Assigns variables.
     * 
     * @param activity current activity
     */
    @Override
    public void onAttach(final Activity activity) {
    	
        super.onAttach(activity);
        
        // The arguments bundle must exist here because the call is not null-checked; a missing key
        // leaves the id at -1.
        mAccountId = getArguments().getInt( ARG_ACCOUNT_ID_INT, -1 );
        mID = getArguments().getInt( ARG_FOLRED_ID_INT, -1 );
    }
    
    /**
     * Change title
     */
    public void refreshTitle() {
    	refreshTitle(getActivity());
    }
    
    /**
     * Change title
     */
    public void refreshTitle(final Activity activity_) {
    	
    	// A null argument falls back to the attached activity; if the fragment is detached as well
    	// there is nothing to title, so the method returns.
    	Activity activity = activity_ == null ? getActivity() : activity_;
    	
    	if(activity == null) {
    		return;
    	}
    	
    	try {
    		
    	    // A host that is not a MainActivity throws ClassCastException here, and the catch
    	    // below logs it instead of crashing.
    	    final MainActivity mainActivity = (MainActivity) activity;
    	    
    	    if(getAccountId() > 0 && getFolderID() > 0) {
        	    
        	    String folderName = "";
        	    FolderDomain folderDomain = null;
        	    // The folder service is opened and closed under MainActivity.lock, and the finally
        	    // closes it even when the lookup throws, so other holders of the lock do not find
        	    // it left open.
        	    synchronized ( MainActivity.lock ) {
            	    FolderService.getIstance(activity).open();
            	    try {
            	    	folderDomain = FolderService.getIstance(activity).getFolderById(getFolderID());
            	    } finally {
                	    FolderService.getIstance(activity).close();
            	    }
        	    }
        	    // An unknown folder or a blank name still updates the title, to an empty string.
        	    if(folderDomain != null && !TextUtils.isEmpty(folderDomain.getFolderName())) {
        	    	folderName = folderDomain.getFolderName();
        	    }
        	    
        	    mainActivity.onChangeTitle(folderName);
    	    }
    	    
    	} catch( Exception e ) {
    		Log.e(TAG, "Error setting title", e);
    	}
    }
    
    /**
     * Get the account identifier
     * 
     * @return account ID
     */
    public int getAccountId() {
    	return mAccountId;
    }
    
    /**
     * Get the folder ID
     * 
     * @return folder ID
     */
    public int getFolderID() {
    	return mID;
    }
    
    /**
     * Initialization message adapter.
     * 
     * @return {@code true} if successful
     */
    public boolean initAdappter() {
    	
        boolean isValid = true;
        
        // The from and to arrays pair by position. The sender column fills both tvSubj and
        // tvSender, and the read and replied columns go to llFull and ivReplied, so reordering one
        // array without the other mislabels rows.
        final String[] from = new String[] { DatabaseHelper.COLUMN_MESSAGES_SENDER, DatabaseHelper.COLUMN_MESSAGES_SENDER, DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE,
        		DatabaseHelper.COLUMN_MESSAGES_ITEM_TITLE, DatabaseHelper.COLUMN_MESSAGES_READ, DatabaseHelper.COLUMN_MESSAGES_REPLIED };
        final int[] to = new int[] { R.id.tvSubj, R.id.tvSender, R.id.tvTime, R.id.tvTitle,
        		R.id.llFull, R.id.ivReplied };
        try {
        	// The cursor starts null and arrives later through swapCursor; flags 0 registers no
        	// content observer, so new data comes only through the loader.
        	mSCAMessagesAdapter = new MessagesAdapter( getActivity(), R.layout.item_message, null, from, to, 0) {
        		
    			@Override
    			public View getView(final int position, final View convertView, final ViewGroup parent) {
    				
    				final View v = super.getView(position, convertView, parent);
    				// Rows are recycled, so the tag is rewritten on every getView and the listener
    				// reads it at click time; a reused row therefore reports its current id, not
    				// the id of the row it showed before.
    				final ImageView ivMore =  (ImageView) v.findViewById(R.id.ivMore);
    				if(ivMore != null) {
    					// getItemId is the row's long _id, narrowed to int for the tag.
    					ivMore.setTag( new Integer((int) getItemId(position)) );
    					ivMore.setOnClickListener( new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								if(v.getTag() != null) {
									int id = (Integer)v.getTag();
									// Ids of zero or below are not passed to the subclass.
									if(id > 0) {
										BaseMessagesCursorFragment.this.showMoreAction(v, id);
									}
								}
							}
						} );
    				}
    				
    				return v;
    			}
        	};
        	
        } catch ( Exception e ) {
        	Log.e(TAG, "Initialization error adapter of messages", e);
        	isValid = false;
        }
        
        return isValid;
    }

    /**
     * Returns message adapter.
     * 
     * @return message adapter
     */
    public MessagesAdapter getAdapter() {
        return mSCAMessagesAdapter;
    }
    
    /**
     * Initialization loader business logic.
     * @return {@code true} if successful
     */
    public boolean initLoader(final int accountId, final int id) {
    	
    	// The ids are stored before the restart because onCreateLoader builds the new loader from
    	// getAccountId and getFolderID; setting them afterwards would load the previous folder.
    	mAccountId = accountId;
    	mID = id;
    	
    	refreshTitle();
    	
    	return initLoader();
    }
    
    /**
     * Initialization loader business logic.
     * @return {@code true} if successful
     */
    public boolean initLoader() {
    	
        boolean isValid = true;
        
        try {
        	LoaderManager loaderManager = getLoaderManager();
        	if(loaderManager != null) {
        		// restartLoader drops any existing loader with this id and builds a new one
        		// through onCreateLoader, so changed ids take effect.
        		loaderManager.restartLoader( LOADER_MESSAGES, null, this );
        	} else {
            	Log.w(TAG, "LoaderManager is null");
        	}
        	
        } catch ( final Exception e ) {
        	Log.e(TAG, "Initialization loader error", e);
            isValid = false;
        }
        
        return isValid;
    }
    
    /**
     * Update loader
     * 
     * @return {@code true} if successful
     */
    public boolean updateLoader() {
    	
    	boolean valid = true;
    	
    	try {
        	LoaderManager loaderManager = getLoaderManager();
        	if(loaderManager != null) {
        		// forceLoad reruns the existing loader with the ids it was built with; before
        		// initLoader has run there is no loader, and only a warning is logged.
        		Loader<?> loader = loaderManager.getLoader( LOADER_MESSAGES );
        		if(loader != null) {
                	loader.forceLoad();
        		} else {
                	Log.w(TAG, "Loader is null");
        		}
        	} else {
            	Log.w(TAG, "LoaderManager is null");
        	}
    	} catch (Exception e) {
    		Log.e(TAG, "Error Loader updating", e);
    		valid = false;
    	}
    	
    	return valid;
    }
    
    @Override
    public Loader<Cursor> onCreateLoader( final int id, final Bundle args ) {
    	
    	// The id and args are ignored; the query scope comes only from the stored account and
    	// folder ids.
    	return new MessagesCursorLoader(getActivity(), getAccountId(), getFolderID());
    }

    @Override
    public void onLoadFinished( final Loader<Cursor> loader, final Cursor data ) {
    	
    	try {
    		// swapCursor returns the old cursor without closing it, because the loader owns its
    		// cursors. The adapter must exist by now, so initAdappter has to succeed before the
    		// loader is started.
    		getAdapter().swapCursor( data );
    	} finally {
    		closeSevice();
    	}
    	
    	updateEmptyState();
    }

    @Override
    public void onLoaderReset( final Loader<Cursor> loader ) {
    	
		Log.i(TAG, "Loader reset" );
    	
    	try {
    		// Dropping the cursor here stops the adapter from reading a cursor the loader is about
    		// to close.
    		getAdapter().swapCursor( null );
    	} finally {
    		closeSevice();
    	}
    	
    	updateEmptyState();
    }
    
    private void closeSevice() {
    	
    }

    protected void setEmptyView(View view, boolean isVisible) {
    	
    	// Stores the view and applies the given state at once, before any load has reported.
    	mEmpty = view;
    	setEmptyState(isVisible);
    }
    
    /**
     * Call on empty state request
     */
    private void updateEmptyState() {
    	
    	// isEmpty is true both for the null cursor after a reset and for a query with no rows.
    	setEmptyState(getAdapter().isEmpty());
    }
    
    private void setEmptyState(boolean empty) {

    	// The root background is switched only when an empty view exists, and mRootView must then
    	// be non-null.
    	if(mEmpty != null) {
    		mEmpty.setVisibility( empty ? View.VISIBLE : View.GONE ); 
    		if (empty){
    			mRootView.setBackgroundResource(R.drawable.invitation_background);
    		}
    		else {
    			mRootView.setBackgroundColor(0);
    		}
    	}
    	
    	// The list is visible exactly when the adapter has rows; mLvMessages must be assigned
    	// before the first load finishes or setEmptyView is called.
    	mLvMessages.setVisibility( empty ? View.GONE: View.VISIBLE );
    }
    
    /**
     * Receives the tapped more icon and a positive message id from the adapter row.
     */
    public abstract void showMoreAction(View v, int messageID);
}

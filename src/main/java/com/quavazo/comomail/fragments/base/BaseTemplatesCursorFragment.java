/*
 * Lists message templates from a cursor loader, with an empty-state view, a one-letter badge from
 * each template's name, and a per-row more icon that reports the template id through
 * showMoreAction. A subclass calls initAdapter, assigns mLvTemplates and mRootView, then
 * initLoader. onCreateLoader builds the loader, each finished load swaps its cursor into the
 * adapter, and updateEmptyState then switches between the list and the empty view. updateLoader
 * reruns the existing loader without rebuilding it.
 */
package com.quavazo.comomail.fragments.base;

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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quavazo.comomail.analytics.AnalyticsFragment;
import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.database.cursors.TemplateCursorLoader;
import com.quavazo.comomail.free.R;

public abstract class BaseTemplatesCursorFragment extends AnalyticsFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
    /** The logger tag */
    private static final String TAG = BaseTemplatesCursorFragment.class.getSimpleName();
    
    /** Identifier loader */
    private static final int LOADER_TEMPLATES = 15;

    /** The adapter for templates */
    private SimpleCursorAdapter mAdapter = null;
    
    /** List of templates */
    protected ListView mLvTemplates = null;
    
    /**
     * Optional view that is only shown or hidden when it has been set, unlike the root background
     * and the list, which setEmptyState always updates.
     */
    private View mEmpty = null;
    
    protected View mRootView;
    
    /**
     * Initialization template adapter.
     * 
     * @return the status of the adapter, the operation
     */
    protected boolean initAdapter() {
    	
        boolean isValid = true;
        
        // The from and to arrays pair by position: the name fills both tvLetter and tvName, and
        // setViewText later cuts tvLetter down to one character.
        final String[] from = new String[] { DatabaseHelper.COLUMN_TEMPLATES_NAME, DatabaseHelper.COLUMN_TEMPLATES_NAME, DatabaseHelper.COLUMN_BODY };
        final int[] to = new int[] { R.id.tvLetter, R.id.tvName, R.id.tvBody };
        try {
        	
        	// The cursor is null until the first load; flags 0 registers no content observer, so
        	// updates come through the loader.
        	mAdapter = new SimpleCursorAdapter( getActivity(), R.layout.item_template, null, from, to, 0) {
        		
        		@Override
        		public void setViewText(final TextView v, final String text) {
        			
        			// Only tvLetter with a non-empty name is shortened, so "shipping note" shows
        			// "S"; every other view, and an empty name, goes through the default binding
        			// unchanged.
        			if( v != null && !TextUtils.isEmpty(text) && 
        					R.id.tvLetter == v.getId() ) {
        				// The text is uppercased with the default locale before its first
        				// character is taken.
        				v.setText(String.valueOf(text.toUpperCase().charAt(0)));
        			} else {
	        			super.setViewText(v, text);
        			}
        		}
        		
        		@Override
    			public View getView(final int position, final View convertView, final ViewGroup parent) {
    				
    				final View v = super.getView(position, convertView, parent);
    				// Recycled rows get their tag rewritten on each getView, and the listener
    				// reads the tag at click time, so it reports the current row's id.
    				final ImageView ivMore =  (ImageView) v.findViewById(R.id.ivMore);
    				if(ivMore != null) {
    					ivMore.setTag( new Integer((int) getItemId(position)) );
    					ivMore.setOnClickListener( new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								if(v.getTag() != null) {
									int id = (Integer)v.getTag();
									if(id > 0) {
										BaseTemplatesCursorFragment.this.showMoreAction(v, id);
									}
								}
							}
						} );
    				}
    				
    				return v;
    			}
        	};
        	
        } catch ( final Exception e ) {
     	    Log.e(TAG, "Error adapter initialization", e);
            isValid = false;
        }
        
        return isValid;
    }

    /**
     * Returns template adapter.
     * 
     * @return template adapter
     */
    protected SimpleCursorAdapter getAdapter() {
        return mAdapter;
    }
    
    /**
     * Initialization loader business logic.
     * @return {@code true} if successful
     */
    protected boolean initLoader() {
    	
        boolean isValid = true;
        
        try {
        	// restartLoader rebuilds the loader through onCreateLoader; any exception, including a
        	// missing LoaderManager, is caught and reported as false.
        	getLoaderManager().restartLoader( LOADER_TEMPLATES, null, this );
        	
        } catch ( final Exception e ) {
            Log.e(TAG, "Error Loader initialization", e);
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
        		Loader<?> loader = loaderManager.getLoader( LOADER_TEMPLATES );
        		if(loader != null) {
                	// forceLoad reruns the existing loader; before initLoader has run there is
                	// none, and only a warning is logged.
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
    	
		Log.i(TAG, "Create loader" );
    	
    	TemplateCursorLoader loader = null;
    	
    	try {
        	// If construction throws, the exception is swallowed and null is returned to the
        	// LoaderManager.
        	loader = new TemplateCursorLoader(getActivity());
    	} catch( Exception e ) {
    		closeSevice();
    	}
    	
    	return loader;
    }

    @Override
    public void onLoadFinished( final Loader<Cursor> loader, final Cursor data ) {
    	
		Log.i(TAG, "Loader finished" );
    	
    	try {
    		// swapCursor leaves the old cursor open for the loader to close; the adapter must have
    		// been created by initAdapter before the loader starts.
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
    		// Dropping the cursor keeps the adapter from reading one the loader is about to close.
    		getAdapter().swapCursor( null );
    	} finally {
    		closeSevice();
    	}

    	updateEmptyState();
    }
    
    private void closeSevice() {
    	
    }
    
    protected void setEmptyView(View view, boolean isVisible) {
    	
    	mEmpty = view;
    	setEmptyState(isVisible);
    }
    
    /**
     * Call on empty state request
     */
    private void updateEmptyState() {
    	
    	// True both after a reset, when the cursor is null, and for a query with no rows.
    	setEmptyState(getAdapter().isEmpty());
    }
    
    private void setEmptyState(boolean empty) {
    	
    	if(mEmpty != null) {
    		mEmpty.setVisibility( empty ? View.VISIBLE : View.GONE ); 
    	}
    	
    	// The background changes whether or not an empty view is set, so mRootView and
    	// mLvTemplates must be assigned before the first load finishes.
    	if (empty){
			mRootView.setBackgroundResource(R.drawable.invitation_background);
		}
		else {
			mRootView.setBackgroundColor(0);
		}
    	
    	mLvTemplates.setVisibility( empty ? View.GONE: View.VISIBLE );
    }
    
    /**
     * Receives the tapped more icon and a positive template id.
     */
    public abstract void showMoreAction(View v, int templateID);
}

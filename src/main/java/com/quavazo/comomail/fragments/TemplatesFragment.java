/*
 * Lists the stored templates and sends the user to the editor. The list view, adapter and loader
 * fields come from the base class; onCreateView wires them up, then a tap opens editTemplate and a
 * long press opens a popup menu for add, edit, clone and delete. Each path into the editor
 * replaces the main container with a TemplateEditorFragment added to the back stack, so the back
 * button returns to this list. Deleting asks for confirmation first and then reloads the list
 * through updateLoader. The activity title is set when the view is created and again on each
 * resume.
 */
package com.quavazo.comomail.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.fragments.base.BaseTemplatesCursorFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.utils.TemplateUtils;

public class TemplatesFragment
        extends BaseTemplatesCursorFragment
        implements
            AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener
{

    public static final String FRAGMENT_TAG_TEMPLATES = "templates";

    private static final String TAG = TemplatesFragment.class.getSimpleName();


    public static TemplatesFragment newInstance() {
        TemplatesFragment fragment = new TemplatesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView  = inflater.inflate(R.layout.fragment_templates, container, false);

        if ( mRootView!=null ) {
            mLvTemplates = (ListView)mRootView.findViewById(R.id.lvTemplates);
            if ( mLvTemplates!=null ) {
                // The adapter is set and the loader started only when initAdapter succeeds; the
                // click listeners and the empty view are attached in either case.
                if ( initAdapter() ) {
                    mLvTemplates.setAdapter(getAdapter());
                    initLoader();
                }
                mLvTemplates.setOnItemClickListener(this);
                mLvTemplates.setOnItemLongClickListener(this);
                setEmptyView(mRootView.findViewById(android.R.id.empty), false);
            }
        }

        // Looked up on mRootView without the null check used above, so the layout must contain
        // ibAddTemplate.
        mRootView.findViewById(R.id.ibAddTemplate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newTemplate();
            }
        });


        // включить кнопку "назад" в ActionBar
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        refreshTitle();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again when the user comes back from the editor, putting the list title back in
        // place of the editor's title.
        refreshTitle(getActivity());
    }

    @Override
    protected String getTitleForAnalytics() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter row id is passed on as the template id.
        editTemplate((int) id);
    }

    public void refreshTitle() {
        refreshTitle(getActivity());
    }

    public void refreshTitle(Activity _activity) {
        if ( _activity == null ) {
            _activity = getActivity();
        }
        if ( _activity != null ) {
            try {
                MainActivity _mainActivity = (MainActivity) _activity;
                _mainActivity.onChangeTitle(getString(R.string.templates_fragment));
            } catch (Exception e) {
                Log.e(TAG, "Error setting title", e);
            }
        }
    }

    /**
     * An id of zero or below opens a blank editor; newTemplate relies on this by passing 0. The
     * editor is added under FRAGMENT_TAG_TEMPLATE_EDITOR so it can be found by that tag later.
     */
    private void editTemplate(int id) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container,
                        (id>0)
                                ?TemplateEditorFragment.newInstance(id)
                                :TemplateEditorFragment.newInstanceNewTemplate(),
                        TemplateEditorFragment.FRAGMENT_TAG_TEMPLATE_EDITOR)
                .addToBackStack(null)
                .commit();
    }

    private void newTemplate() {
        editTemplate(0);
    }

    /**
     * Opens the editor on the new copy, not the source, so the user's edits change only the clone.
     * When cloneTemplate returns zero or below, nothing opens.
     */
    private void cloneTemplate(int cloneFromTemplateID) {
        int cloneTemplateId = TemplateUtils.cloneTemplate(getActivity(), cloneFromTemplateID);
        if ( cloneTemplateId > 0 ) {
            editTemplate(cloneTemplateId);
        }
    }

    /**
     * The row is removed only from the Yes button; updateLoader then refreshes the list so the
     * deleted row disappears. Ids of zero or below are only logged.
     */
    private void delTemplate(int id) {
        if ( id > 0 ) {
            AlertDialog.Builder ad;
            ad = new AlertDialog.Builder(getActivity());
            ad.setTitle(R.string.dilog_del_template_title);
            ad.setMessage(R.string.dilog_del_template_message);
            ad.setPositiveButton(R.string.dilog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TemplateUtils.deleteTemplate(getActivity(), id);
                    updateLoader();
                }
            });
            ad.setNegativeButton(R.string.dilog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }
            });
            ad.show();
        } else {
            Log.w(TAG, "Delete template by id < 0");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so no item click follows it.
        showMoreAction(view, (int)id);
        return true;
    }

    @Override
    public void showMoreAction(View v, final int id) {
        if ( v == null ) {
            Log.w(TAG, "View in showMoreAction is null. ID="+id);
        } else {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.inflate(R.menu.popupmenu_template);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    boolean result =true;
                    if ( menuItem!=null && menuItem.getItemId()>0 ) {
                        switch (menuItem.getItemId()) {
                            // Add ignores the pressed row and opens a blank editor, the same as
                            // the add button.
                            case R.id.action_add_template:
                                newTemplate();
                                break;
                            case R.id.action_edit_template:
                                editTemplate(id);
                                break;
                            case R.id.action_clone_template:
                                cloneTemplate(id);
                                break;
                            case R.id.action_del_template:
                                delTemplate(id);
                                break;
                            default:
                                result = false;
                                break;
                        }
                    } else {
                        result = false;
                    }
                    return result;
                }
            });
            popup.show();

        }
    }


}

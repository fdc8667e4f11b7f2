/*
 * Edits one message template, either a new one or the stored one whose id is passed in the
 * arguments, inside the host MainActivity. refreshTitle reads that id into mID and sets the
 * activity title to include the stored name. onViewCreated then fills the name and body fields
 * from storage when mID is positive. A text watcher on the body keeps a remaining-characters
 * counter up to date. The save menu item checks both fields, writes through TemplateUtils, logs an
 * analytics event with the body length, and pops the back stack when the save succeeds;
 * hasBeenChanged compares the current fields with storage.
 */
package com.quavazo.comomail.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.analytics.AnalyticsFragment;
import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.domain.TemplateDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.utils.TemplateUtils;

public class TemplateEditorFragment extends AnalyticsFragment {

    /**
     * Argument key for the template id; any value of zero or below is treated as a new template,
     * since every load and save branch tests mID > 0.
     */
    protected static final String ARG_TEMPLATE_ID_INT = "template_id";

    public static final String FRAGMENT_TAG_TEMPLATE_EDITOR = "template_editor";


    /**
     * Defaults only: onCreateView overwrites both from integer resources before the body filter
     * and the watcher use them. Because they are static, the last values read are shared by every
     * instance.
     */
    private static int COUNT_CHAR_SHOW = 800;
    private static int COUNT_CHAR_MAX = 1000;

    private static final String TAG = TemplateEditorFragment.class.getSimpleName();
    /**
     * -1 means a new template. The real id is read from the arguments in refreshTitle, which runs
     * from onAttach and onCreateView, so it is set before onViewCreated and saveTemplate use it.
     */
    private int mID = -1;

    private EditText mEDName = null;
    private EditText mEDBody = null;
    private TextView mTVCharCounter = null;


    /**
     * Stores the id in the arguments rather than a field, so refreshTitle can read it back
     * whenever the fragment is attached or its view is created.
     */
    public static TemplateEditorFragment newInstance(int id) {
        TemplateEditorFragment fragment = new TemplateEditorFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEMPLATE_ID_INT, id);
        fragment.setArguments(args);
        return fragment;
    }

    public static TemplateEditorFragment newInstanceNewTemplate() {
        return newInstance(-1);
    }

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        refreshTitle(_activity);
    }

    @Override
    protected String getTitleForAnalytics() {
        return this.getClass().getSimpleName();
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
                String strName = "";
                // Re-read on every call, so mID always follows the arguments. For id 5 with stored
                // name "Hi" the title is formatted with "Hi"; for -1, or for an id with no stored
                // row, it is formatted with an empty string.
                mID = getArguments().getInt(ARG_TEMPLATE_ID_INT, -1);
                if ( mID>0 ) {
                    TemplateDomain template = TemplateUtils.getTemplateById(getActivity(), mID);
                    if ( template!=null )
                        strName = template.getName();
                }
                // Any host that is not a MainActivity makes this cast throw; the catch logs it and
                // leaves the title unchanged.
                MainActivity _mainActivity = (MainActivity) _activity;
                _mainActivity.onChangeTitle(getString(R.string.template_editor_format_fragment, strName));
            } catch (Exception e) {
                Log.e(TAG, "Error setting title", e);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View _view  = inflater.inflate(R.layout.fragment_template_editor, container, false);
        
		// Read before the filter below is built, so the length limit and the counter thresholds
		// come from the same resource values.
		COUNT_CHAR_MAX = getResources().getInteger(R.integer.text_char_max);
        COUNT_CHAR_SHOW = getResources().getInteger(R.integer.text_char_show);

        if ( _view!=null ) {
            mEDName = (EditText) _view.findViewById(R.id.edName);

            mTVCharCounter = (TextView) _view.findViewById(R.id.tvCharCounter);

            mEDBody = (EditText) _view.findViewById(R.id.edBody);
            mEDBody.addTextChangedListener(mTextWatcher);
            // The LengthFilter caps typed or pasted input at COUNT_CHAR_MAX characters.
            mEDBody.setFilters(new InputFilter[]{new InputFilter.LengthFilter(COUNT_CHAR_MAX)});
        }

        // Without this, onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true);
        refreshTitle();

        return _view;
    }

    /*
            ************************************ onViewCreated
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads the stored name and body into each new view. Edits the views restore after this,
        // or keep over a stop and start, stay.
        if ( mID>0 ) {
            TemplateDomain template = TemplateUtils.getTemplateById(getActivity(), mID);
            if ( template!=null ) {
                mEDName.setText(template.getName());
                mEDBody.setText(template.getBody());
            }
        }
    }

    /*
            ************************************ Save/Edit template
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // добавить пункты в меню
        getActivity().getMenuInflater().inflate(R.menu.menu_fragment_template_editor, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if ( R.id.action_save_template == item.getItemId() ) {
            // The editor closes only when saveTemplate returns true; after a validation toast it
            // stays open with the text kept. The item counts as handled either way.
            if ( saveTemplate() ) {
                getActivity().getFragmentManager().popBackStack();
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    /**
     * Returns true only after a write. The name is checked first, then the body, and the first
     * empty one shows its toast and returns false. A positive mID updates that row; otherwise a
     * new row is created. Returns false with no message if the views do not exist yet.
     */
    public boolean saveTemplate() {
        boolean result = false;
        if ( mEDName!=null && mEDBody!=null ) {
            String name = mEDName.getText().toString();
            String body = mEDBody.getText().toString();

            if ( TextUtils.isEmpty(name) ) {
                Toast.makeText(getActivity(), getResources().getText(R.string.empty_template_header), Toast.LENGTH_SHORT).show();
            } else if ( TextUtils.isEmpty(body) ) {
                Toast.makeText(getActivity(), getResources().getText(R.string.empty_template_body), Toast.LENGTH_SHORT).show();
            } else {

                if ( mID > 0 ) {
                    TemplateUtils.updateOldTemplate(getActivity(), mID, name, body);
                    // The body is known to be non-empty here, so the ternary always yields
                    // body.length() as the logged size.
                    AnalyticsTools.Templates.editTemplates(getTracker(), !(TextUtils.isEmpty(body))?body.length():0);
                }
                else {
                    TemplateUtils.createNewTemplate(getActivity(), name, body);
                    AnalyticsTools.Templates.createNewTemplates(getTracker(), !(TextUtils.isEmpty(body))?body.length():0);
                }
                result = true;
            }
        }
        return result;
    }
    /**
     * For a stored template, reports a change when either field differs from the stored text; for
     * a new template, any non-empty field counts. Returns false before the views exist or when no
     * stored row is found for mID.
     */
    public boolean hasBeenChanged() {
        boolean changed = false;
        if ( mEDName!=null && mEDBody!=null ) {
            String name = mEDName.getText().toString();
            String body = mEDBody.getText().toString();

            if ( mID > 0 ) {
                TemplateDomain template = TemplateUtils.getTemplateById(getActivity(), mID);

                if ( template!=null ) {
                    String prevName = template.getName();
                    String prevBody = template.getBody();
                    if ( (prevName!=null)||(prevBody!=null) )
                        changed = name.compareTo(prevName)!=0 || body.compareTo(prevBody)!=0;
                }
            } else if (!TextUtils.isEmpty(name) || !TextUtils.isEmpty(body)) {
                changed = true;
            }
        }
        return changed;
    }


    /*
            ************************************ working with TextBody
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        // Shows the counter once the body reaches COUNT_CHAR_SHOW characters and hides it below
        // that. With the defaults 800 and 1000, 850 characters shows 150 remaining in the hint
        // colour; the orange-grey colour is used only when the length is above COUNT_CHAR_MAX.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int cnt = s.length();
            if ( cnt >= COUNT_CHAR_SHOW) {
                if (cnt > COUNT_CHAR_MAX) {
                    mTVCharCounter.setTextColor(getResources().getColor(R.color.navigation_box_gradient_center_orange_grey));
                } else {
                    mTVCharCounter.setTextColor(getResources().getColor(R.color.text_for_navigation_bar_hint));
                }
                mTVCharCounter.setVisibility(View.VISIBLE);
                mTVCharCounter.setText(getString(R.string.characters_remaining, (COUNT_CHAR_MAX - cnt)));
            } else {
                mTVCharCounter.setVisibility(View.GONE);
            }
        }
        public void afterTextChanged(Editable s) {}
    };

}

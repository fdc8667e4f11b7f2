/*
 * Exercises the templates list and editor, the settings screen and the back key through
 * MainActivity. Each test calls start(), which keeps the ActivityController so a test can send the
 * activity away and bring it back. shown returns the fragment in the container, and editor,
 * templatesList and popup wait for the expected fragment before acting on it. Two tests run with
 * ShadowActivityWithRealBack so back pops the fragment back stack. The remaining tests check the
 * spinner mappings, the period shift, the about version, and the order in which back closes the
 * drawer, warns and then leaves.
 */
package com.quavazo.comomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.app.Fragment;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavazo.comomail.domain.TemplateDomain;
import com.quavazo.comomail.fragments.SettingsFragment;
import com.quavazo.comomail.fragments.TemplateEditorFragment;
import com.quavazo.comomail.fragments.TemplatesFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.receiver.ComoCheckMessagesService;
import com.quavazo.comomail.utils.TemplateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Templates, settings, about and back. */
public class TemplatesSettingsBackTest extends AppTestBase {

    /**
     * Kept so a test can pause, stop, restart and resume the activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /**
     * The fragment currently in the container, or null if there is none.
     */
    private Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The editor is shown some time after the tap or menu item that opens it, so this waits for it
     * first.
     */
    private TemplateEditorFragment editor(MainActivity activity) throws Exception {
        waitUntil(() -> shown(activity) instanceof TemplateEditorFragment);
        return (TemplateEditorFragment) shown(activity);
    }

    private void type(TemplateEditorFragment editor, String name, String body) {
        ((EditText) editor.getView().findViewById(R.id.edName)).setText(name);
        ((EditText) editor.getView().findViewById(R.id.edBody)).setText(body);
    }

    /**
     * Waits until the templates screen is shown and its adapter holds exactly rows items, then
     * lays the list out so its rows can be read. Waiting on the count also waits out any save or
     * delete that changes it.
     */
    private ListView templatesList(MainActivity activity, int rows) throws Exception {
        waitUntil(() -> shown(activity) instanceof TemplatesFragment
                && ((ListView) activity.findViewById(R.id.lvTemplates)).getAdapter().getCount() == rows);
        return laidOut((ListView) activity.findViewById(R.id.lvTemplates));
    }

    /**
     * Taps the ivMore icon on the given row and then calls the latest popup's listener with the
     * item that has the given id.
     */
    private void popup(ListView list, int row, int action) {
        list.getChildAt(row).findViewById(R.id.ivMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    @Test
    public void templatesAddEditCloneAndDelete() throws Exception {
        final MainActivity activity = start();
        activity.findViewById(R.id.llTemlate).performClick();
        // An empty store gives zero rows and shows the empty view.
        templatesList(activity, 0);
        waitUntil(() -> activity.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);

        // add with the + button; an empty body is refused and the editor stays
        activity.findViewById(R.id.ibAddTemplate).performClick();
        type(editor(activity), "Thanks", "");
        shadowOf(activity).clickMenuItem(R.id.action_save_template);
        assertEquals(app.getString(R.string.empty_template_body), ShadowToast.getTextOfLatestToast());
        // An empty name is refused as well, with its own message.
        type(editor(activity), "", "Thank you!");
        shadowOf(activity).clickMenuItem(R.id.action_save_template);
        assertEquals(app.getString(R.string.empty_template_header), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof TemplateEditorFragment);
        type(editor(activity), "Thanks", "Thank you!");
        shadowOf(activity).clickMenuItem(R.id.action_save_template);
        ListView list = templatesList(activity, 1);
        // tvLetter shows the first character of the name: "T" for "Thanks".
        assertEquals("T", ((TextView) list.getChildAt(0).findViewById(R.id.tvLetter)).getText().toString());
        assertEquals("Thanks", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("Thank you!", ((TextView) list.getChildAt(0).findViewById(R.id.tvBody)).getText().toString());

        // edit by a tap
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        type(editor(activity), "Thanks", "Many thanks!");
        controller.pause().stop().restart().resume(); // away to another app and back: the edits stay
        // The save runs after the lifecycle round trip, so the stored body proves the new text
        // outlived it.
        shadowOf(activity).clickMenuItem(R.id.action_save_template);
        list = templatesList(activity, 1);
        // Read from storage, not from the screen.
        assertEquals("Many thanks!", TemplateUtils.getAllTemplates(app).get(0).getBody());

        // clone opens the copy in the editor
        popup(list, 0, R.id.action_clone_template);
        editor(activity);
        // The copy's name is the clone format string filled in with the original name.
        assertEquals(app.getString(R.string.template_clone_name_format, "Thanks"),
                ((EditText) editor(activity).getView().findViewById(R.id.edName)).getText().toString());
        // Leaving the editor without saving still gives two rows, so the copy is stored when clone
        // is chosen, not when it is saved.
        activity.getFragmentManager().popBackStack();
        list = templatesList(activity, 2);

        // add from the popup, delete after confirming
        popup(list, 0, R.id.action_add_template);
        // A template added from the popup starts with an empty name.
        assertEquals("", ((EditText) editor(activity).getView().findViewById(R.id.edName)).getText().toString());
        activity.getFragmentManager().popBackStack();
        list = templatesList(activity, 2);
        // Deletes row 1; the single row left afterwards shows the delete went through only after
        // the positive button.
        popup(list, 1, R.id.action_del_template);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        templatesList(activity, 1);
    }

    @Test
    @Config(shadows = ShadowActivityWithRealBack.class)
    public void backWithUnsavedTemplateAsks() throws Exception {
        // Stored directly, so the list starts with one row without going through the editor.
        TemplateUtils.createNewTemplate(app, "Thanks", "Thank you!");
        final MainActivity activity = start();
        activity.onNavigationTemplates();
        ListView list = templatesList(activity, 1);

        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        type(editor(activity), "Thanks", "Changed");
        // With unsaved edits, back asks first. The negative button drops the edits and returns to
        // the list, so the stored body is unchanged.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        list = templatesList(activity, 1);
        assertEquals("Thank you!", TemplateUtils.getAllTemplates(app).get(0).getBody());

        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        type(editor(activity), "Thanks", "Saved on back");
        activity.onBackPressed();
        // The positive button stores the edits on back, and the list comes back still with one
        // row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        templatesList(activity, 1);
        assertEquals("Saved on back", TemplateUtils.getAllTemplates(app).get(0).getBody());
    }

    @Test
    public void settingsShowTheStoredValuesAndAreStoredOnBack() throws Exception {
        // A stored refresh time of 30 must show as item 4, since item 4 of the refresh list {-1,
        // 5, 10, 15, 30, 60} holds 30.
        SettingsPreferenceUtils.saveTime(app, 30);
        SettingsPreferenceUtils.saveHtmlForUser(app, false);
        final MainActivity activity = start();
        // Services started at launch are cleared, so the service read at the end is one started
        // after the settings change.
        shadowOf(app).clearStartedServices();
        activity.onNavigationSettings();
        waitUntil(() -> shown(activity) instanceof SettingsFragment);
        Spinner refresh = (Spinner) activity.findViewById(R.id.spRefresh);
        assertEquals(4, refresh.getSelectedItemPosition());

        // Refresh item 1 is 5, per-page item 0 is 25, and period item 3 is 30; the assertions
        // below expect exactly these.
        refresh.setSelection(1);
        ((Spinner) activity.findViewById(R.id.spMesPerPage)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.spPeriod)).setSelection(3);
        ((CheckBox) activity.findViewById(R.id.cbSound)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cbVibrate)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cbHtmlUser)).setChecked(true);
        // The ringtone row opens the system ringtone picker. The test answers with a chosen Uri,
        // as that picker would.
        activity.findViewById(R.id.tvRingtone).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        // Every value is read only after back has left the screen.
        activity.onBackPressed();

        assertEquals(5, SettingsPreferenceUtils.getTime(app));
        assertEquals(25, SettingsPreferenceUtils.getMessageCount(app));
        assertEquals(30, SettingsPreferenceUtils.getPeriod(app));
        assertFalse(SettingsPreferenceUtils.isSound(app));
        assertFalse(SettingsPreferenceUtils.isVibrate(app));
        assertTrue(SettingsPreferenceUtils.isHtmlForUser(app));
        assertEquals("content://media/internal/audio/media/7", SettingsPreferenceUtils.getRingtone(app));
        // After the settings are stored, the check service is started again; it is the first
        // service started since the clear.
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(ComoCheckMessagesService.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    @Config(shadows = ShadowActivityWithRealBack.class)
    public void settingsOpenedOverATemplateEditorAreStoredOnBack() throws Exception {
        TemplateUtils.createNewTemplate(app, "Thanks", "Thank you!");
        final MainActivity activity = start();
        activity.onNavigationTemplates();
        ListView list = templatesList(activity, 1);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        editor(activity);
        // Settings open while the editor is on the back stack.
        activity.onNavigationSettings();
        waitUntil(() -> shown(activity) instanceof SettingsFragment);
        ((Spinner) activity.findViewById(R.id.spRefresh)).setSelection(5);
        ((CheckBox) activity.findViewById(R.id.cbVibrate)).setChecked(false);
        // Back must store refresh item 5, which maps to 60, along with the vibrate flag.
        activity.onBackPressed();

        assertEquals(60, SettingsPreferenceUtils.getTime(app));
        assertFalse(SettingsPreferenceUtils.isVibrate(app));
        // Back from settings returns to the editor that was under them.
        editor(activity);
    }

    @Test
    public void settingsMappingsAndPeriodShift() {
        // Each item index maps to its value, and each value maps back to its index.
        int[] times = {-1, 5, 10, 15, 30, 60};
        for (int item = 0; item < times.length; item++) {
            assertEquals(times[item], SettingsPreferenceUtils.refreshItemToTime(item));
            assertEquals(item, SettingsPreferenceUtils.timeToRefreshItem(times[item]));
        }
        // 7 is not in the list; the expected item is 2, which holds 10.
        assertEquals(2, SettingsPreferenceUtils.timeToRefreshItem(7));
        int[] perPage = {25, 50, 100, 200};
        for (int item = 0; item < perPage.length; item++) {
            assertEquals(perPage[item], SettingsPreferenceUtils.itemToMesPerPage(item));
            assertEquals(item, SettingsPreferenceUtils.mesPerPageToItem(perPage[item]));
        }
        int[] periods = {1, 7, 14, 30, 60, 90, 180, 360};
        for (int item = 0; item < periods.length; item++) {
            assertEquals(periods[item], SettingsPreferenceUtils.itemToPeriod(item));
            assertEquals(item, SettingsPreferenceUtils.periodToItem(periods[item]));
        }

        // With a period of 14 the expected start is 14 days and one minute before the given time;
        // with a period of 1 it is one day and one minute before.
        SettingsPreferenceUtils.savePeriod(app, 14);
        assertEquals("2026-12-03T09:59:00.000Z",
                com.quavazo.comomail.task.api.base.BaseAccAndTimeTask.getTimeWithShift(app, "2026-12-17T10:00:00.000Z"));
        SettingsPreferenceUtils.savePeriod(app, 1);
        assertEquals("2026-12-16T09:59:00.000Z",
                com.quavazo.comomail.task.api.base.BaseAccAndTimeTask.getTimeWithShift(app, "2026-12-17T10:00:00.000Z"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        final MainActivity activity = start();
        activity.onNavigationAbout();
        // The about view appears after navigation, so the test waits for its version text.
        waitUntil(() -> activity.findViewById(R.id.tvVersion) != null);
        assertEquals(app.getString(R.string.version_format, "1.0"),
                ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
    }

    @Test
    public void backClosesTheDrawerFirstThenWarnsThenLeaves() throws Exception {
        final MainActivity activity = start();
        // The drawer fragment's isDrawerOpen is checked before and after the first back.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen());

        // The first back only starts closing the drawer; it shows no toast and the activity stays.
        activity.onBackPressed();
        // the device's render loop: the drawer slides shut frame by frame
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms is just under a second of main looper time, and each frame ends with
        // a draw of the whole window.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen());
        // No toast has shown yet, so the first back did nothing beyond closing the drawer.
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // The second back only warns with a toast; the activity is not finishing.
        assertEquals(app.getString(R.string.back_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The third back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}

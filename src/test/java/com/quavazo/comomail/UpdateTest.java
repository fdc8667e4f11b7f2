/*
 * Robolectric tests that drive the app's update paths against the local EbayStandIn server, then
 * check stored folders and messages, the notification, toasts and the shared progress flag. The
 * paths are the refresh menu item, TotalUpdaterTask, UpdateFoldersAPI, MessagesUpdaterTask,
 * ComoCheckMessagesService's timer task and time-tick broadcasts. Each test stores an account with
 * a token through StandInTestBase helpers and starts one update. It then polls with waitUntil
 * until the stored data reaches the expected counts, because the updates run on background
 * executors. Those counts, such as four folders and thirty Archive messages for the seller, depend
 * on the data the server holds for that account.
 */
package com.quavazo.comomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.receiver.ComoCheckMessagesService;
import com.quavazo.comomail.task.api.UpdateFoldersAPI;
import com.quavazo.comomail.task.concurrent.MessagesUpdaterTask;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;
import com.quavazo.comomail.utils.FolderUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.MessageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TimerTask;

/** Updating the messages, through the eBay stand-in. */
public class UpdateTest extends StandInTestBase {

    /**
     * Counts by scanning every stored message of the account and comparing the folder id with
     * equals, so a message whose folder is null is never counted.
     */
    private int stored(AccountDomain account, String folder) {
        int count = 0;
        for (com.quavazo.comomail.domain.MessageDomain m : allMessages(account.getId())) {
            count += folder.equals(m.getFolder()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void manualRefreshBringsFoldersAndPagedMessagesAndPrunesOldOnes() throws Exception {
        // The test name speaks of paging: at 25 per page, the 30 Archive messages awaited below
        // span (30 + 25 - 1) / 25 = 2 pages by EbayStandIn's page count.
        SettingsPreferenceUtils.saveMessageCount(app, 25);
        final AccountDomain seller = storeAccount("seller", "seller-token", true);
        storeFolder(seller.getId(), "0", "Inbox", "0");
        // Message 999 is stored only locally, dated with ebayTime(30 * 24 * 60), that is 43200,
        // the number of minutes in thirty days; the assertNull below expects the refresh to delete
        // it.
        storeMessage(seller.getId(), "999", "0", "buyer1", ebayTime(30 * 24 * 60), true, false);
        // A one-element array is used because the anonymous receiver can only capture effectively
        // final locals but must still change the count.
        final int[] progressChanges = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressChanges[0]++;
            }
        }, new IntentFilter("com.quavazo.comomail.action.CHANGE_PROGRESS_STATE"));
        final MainActivity activity = startApp();

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // The wait ends only when Archive ("6") holds 30 and Inbox ("0") holds 3, so a refresh
        // that has stored only its first page does not satisfy it.
        waitUntil(() -> stored(seller, "6") == 30 && stored(seller, "0") == 3);
        // Lets work still queued after the message counts are reached finish before the folder
        // list, progress flag and broadcast count are checked.
        settle();
        assertEquals(4, FolderUtils.getCountFolders(app, seller.getId()));
        assertEquals(1, stored(seller, "1"));
        assertEquals(1, stored(seller, "100"));
        assertNull(MessageUtils.getMessageByMessageId(app, seller.getId(), "999"));
        ListView folders = (ListView) activity.findViewById(R.id.lvFolders);
        // The adapter must show the same four folders as the database, so the list itself was
        // refreshed, not only the stored data.
        assertEquals(4, folders.getAdapter().getCount());
        assertFalse(TotalUpdaterTask.ProgressUpdater.isProgressNeed());
        // The >= allows more progress broadcasts than one on and one off.
        assertTrue(progressChanges[0] >= 2);
    }

    @Test
    public void newUnreadMessagesPostOneNotification() throws Exception {
        SettingsPreferenceUtils.saveSound(app, false);
        SettingsPreferenceUtils.saveVibrate(app, true);
        final AccountDomain seller = storeAccount("seller", "seller-token", true);
        TotalUpdaterTask.startUpdater_ForCurrentAccount(app, null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so this polls for id 1984, the id under which
        // the assertions below read it.
        waitUntil(() -> shadowOf(manager).getNotification(1984) != null);

        Notification notification = shadowOf(manager).getNotification(1984);
        // The title is the string resource formatted with 2, the number of unread messages
        // expected for this seller.
        assertEquals(app.getString(R.string.titleForNotReadNotification, 2), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("seller", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Arrays.asList(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).toString()
                .contains("Does the camera work?"));
        // Vibration present and sound absent follow the saveVibrate(true) and saveSound(false)
        // settings made before the update.
        assertNotNull(notification.vibrate);
        assertNull(notification.sound);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The -1 default makes a missing ACCOUNT_ID extra fail the check rather than match by
        // chance.
        assertEquals(seller.getId(), open.getIntExtra("ACCOUNT_ID", -1));
    }

    @Test
    public void checkServiceSchedulesThePeriodicUpdateOnlyWhenSwitchedOn() throws Exception {
        final AccountDomain seller = storeAccount("seller", "seller-token", true);
        // Clears the static task through reflection, so a task left by an earlier test cannot make
        // the assertNull below fail.
        setStatic(ComoCheckMessagesService.class, "mCheckerTimerTask", null);
        // A time of -1 counts as switched off: the first start must leave no task scheduled.
        SettingsPreferenceUtils.saveTime(app, -1);
        Robolectric.buildService(ComoCheckMessagesService.class).create().startCommand(0, 1);
        assertNull(getStatic(ComoCheckMessagesService.class, "mCheckerTimerTask"));

        SettingsPreferenceUtils.saveTime(app, 5);
        Robolectric.buildService(ComoCheckMessagesService.class).create().startCommand(0, 2);
        TimerTask check = (TimerTask) getStatic(ComoCheckMessagesService.class, "mCheckerTimerTask");
        // Runs the scheduled task directly instead of waiting out its period; reaching four stored
        // folders shows it started an update.
        check.run();
        waitUntil(() -> FolderUtils.getCountFolders(app, seller.getId()) == 4);
        ((java.util.Timer) getStatic(ComoCheckMessagesService.class, "mTimer")).cancel();
    }

    @Test
    public void timeTicksStartTheUpdateAfterTheSetMinutes() throws Exception {
        final AccountDomain seller = storeAccount("seller", "seller-token", true);
        // With 2 set, the first two ticks must not start an update (no folders after settle), and
        // the third must.
        SettingsPreferenceUtils.saveTime(app, 2);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        assertEquals(0, FolderUtils.getCountFolders(app, seller.getId()));

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitUntil(() -> FolderUtils.getCountFolders(app, seller.getId()) == 4);
    }

    @Test
    public void updateFoldersApiStoresTheActiveAccountsFolders() throws Exception {
        final AccountDomain seller = storeAccount("seller", "seller-token", true);
        // Runs on the thread pool so waitUntil can poll on this thread while the task works.
        new UpdateFoldersAPI(app).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        // Four folders are the server's fixed Inbox, Sent and Archive plus one of the seller's
        // own; looking up Suppliers by name checks that own-folder names are stored.
        waitUntil(() -> FolderUtils.getCountFolders(app, seller.getId()) == 4);
        assertEquals("Suppliers", FolderUtils.getFolderByFolderName(app, "Suppliers", seller.getId()).getFolderName());
    }

    @Test
    public void lostConnectionToastsOnceWithinThreeSeconds() throws Exception {
        final AccountDomain seller = storeAccount("seller", "seller-token", true);
        final MainActivity activity = startApp();
        // Stopping the server makes every request fail to connect, the case that shows the
        // disconnect toast.
        standIn.stop();
        // Resets the toast count so that only toasts from the two updates below are counted.
        ShadowToast.reset();
        TotalUpdaterTask.startUpdater_ForCurrentAccount(activity, null);
        settle();
        // A second failed update right after the first must not add a toast, since both fall
        // within the three seconds the test name gives.
        TotalUpdaterTask.startUpdater_ForCurrentAccount(activity, null);
        settle();

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.event_disconnect), ShadowToast.getTextOfLatestToast());

        // a server that takes the request and never answers ends in an empty reply
        try (java.net.ServerSocket stalled = new java.net.ServerSocket(0)) {
            // Port 0 lets the OS pick a free port; pointing the API URL there sends executePost to
            // a server that accepts but never answers.
            System.setProperty("ebay.api.url", "http://127.0.0.1:" + stalled.getLocalPort() + "/ws/api.dll");
            final String[] reply = {null};
            // executePost runs on its own thread because accept blocks this one until the request
            // connects.
            Thread post = new Thread(() -> reply[0] = HttpClientUtils.executePost(app, "GeteBayOfficialTime", "<r/>"));
            post.start();
            java.net.Socket accepted = stalled.accept();
            // The accepted socket is closed only after the join, so an empty reply means
            // executePost gave up on an open, silent connection; the 60-second join bounds the
            // wait.
            post.join(60000);
            accepted.close();
            assertEquals("", reply[0]);
        }

        // a folder update that finds no network leaves the progress another task shows
        TotalUpdaterTask.ProgressUpdater.setProgress(true, app);
        // A null active network makes the device look offline to the task.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final MessagesUpdaterTask update = new MessagesUpdaterTask(app, seller,
                storeFolder(seller.getId(), "0", "Inbox", "0"), ebayTime(60), ebayTime(0), true, null);
        update.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // This waits for FINISHED rather than for a data change, since an offline task stores
        // nothing to poll for.
        waitUntil(() -> update.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(TotalUpdaterTask.ProgressUpdater.isProgressNeed());
    }
}

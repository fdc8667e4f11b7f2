/*
 * Runs each Robolectric test against a fresh application state and gives subclasses helpers to
 * seed and observe it. Before each test it takes the current application and uses reflection to
 * clear the services' private static instances, the broadcast manager and several static counters.
 * After each test it drains the main looper and the AsyncTask pool until both stay quiet. The
 * store helpers write accounts, folders and messages straight through the service singletons,
 * opening and closing the service around each call, so data exists before a screen starts.
 * waitUntil polls a condition for up to 15 seconds, and ebayTime builds UTC timestamps relative to
 * now.
 */
package com.quavazo.comomail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.service.AccountService;
import com.quavazo.comomail.service.DbManager;
import com.quavazo.comomail.service.FolderService;
import com.quavazo.comomail.service.MessageService;
import com.quavazo.comomail.service.TemplateService;
import com.quavazo.comomail.task.api.base.BaseAccAndTimeTask;
import com.quavazo.comomail.task.concurrent.MessagesUpdaterTask;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;
import com.quavazo.comomail.receiver.ComoTimeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs each test on a fresh application: the app's service singletons, which keep the context of
 * their first caller, are dropped before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Assigned in resetApp, so it is only valid inside a test; every store helper passes it to
     * getIstance.
     */
    protected Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each of these classes must declare a static field named exactly "instance";
        // getDeclaredField throws NoSuchFieldException otherwise, and setup fails before the test
        // body runs.
        for (Class<?> c : new Class<?>[]{AccountService.class, MessageService.class, FolderService.class,
                TemplateService.class, DbManager.class}) {
            setStatic(c, "instance", null);
        }
        // The broadcast manager keeps its receivers on its instance, so dropping the instance also
        // drops receivers registered by an earlier test's activities.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Field.set unboxes the Integer 0 into these int fields; without the reset, counts would
        // carry over from the previous test.
        setStatic(TotalUpdaterTask.ProgressUpdater.class, "cntProgress", 0);
        setStatic(MessagesUpdaterTask.class, "taskCounter", 0);
        setStatic(MessagesUpdaterTask.class, "newMessageCounter", 0);
        setStatic(ComoTimeReceiver.class, "counter", 0);
        MainActivity.mOpenUpNavigationMenuAfterStart = false;
    }

    /** Lets the background tasks that a test started finish before the next test begins. */
    @After
    public void settle() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop ends only after three polls in a row, about 20 ms apart, find no active worker
        // and an empty queue; a busy poll resets the count to 0, because a finishing task can post
        // work to the looper that starts another task. Unlike waitUntil, this loop has no time
        // limit.
        for (int quiet = 0; quiet < 3; ) {
            // Runs pending main-thread work, such as onPostExecute callbacks of finished tasks.
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /**
     * getDeclaredField looks only at c itself, not its superclasses, and set(null, ...) needs a
     * static field.
     */
    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Lays the list out on a screen-sized area, so its rows exist as views. */
    protected static ListView laidOut(ListView list) {
        // ListView creates child views only for rows that fit, so with an exact size of 480x1600
        // getChildAt(0) is the first row, and it is null when the adapter is empty.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Runs the main looper and waits for background tasks until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked after each looper pass, so a condition that is already true
        // returns after a single pass; a null result counts as false, and an exception from call
        // propagates.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** A time in eBay's format (UTC), the given minutes before now. */
    protected static String ebayTime(int minutesAgo) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(BaseAccAndTimeTask.EBAY_TIME_FORMAT);
        // UTC is fixed here so the result does not depend on the default zone, which
        // periodCutoffHoldsInAZoneEastOfUtc changes.
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The long literal keeps the product from overflowing: 43200 minutes (30 days) gives
        // 2,592,000,000 ms, which is beyond the int range.
        return format.format(new java.util.Date(System.currentTimeMillis() - minutesAgo * 60000L));
    }

    /** Stores an account directly, as adding an account finally does. */
    protected AccountDomain storeAccount(String userName, String token, boolean active) {
        AccountDomain account = new AccountDomain();
        account.setUserName(userName);
        account.setToken(token);
        // The last update and expiration time are stored as empty strings rather than left unset.
        account.setLastUpdate("");
        account.setExpirationTime("");
        if (active) {
            account.setActive();
        } else {
            account.setNoActive();
        }
        AccountService service = AccountService.getIstance(app);
        service.open();
        try {
            // The row id returned by createAccount is narrowed to int and kept on the object, so
            // tests can pass account.getId() on.
            account.setId((int) service.createAccount(account));
        } finally {
            service.close();
        }
        return account;
    }

    protected java.util.List<MessageDomain> allMessages(int accountId) {
        // The lock is held while the service is open, so this read does not interleave with other
        // code holding MainActivity.lock around the database.
        synchronized (MainActivity.lock) {
            MessageService service = MessageService.getIstance(app);
            service.open();
            try {
                return service.getAllMessages(accountId);
            } finally {
                service.close();
            }
        }
    }

    protected FolderDomain storeFolder(int accountId, String folderID, String name, String newCount) {
        FolderDomain folder = new FolderDomain();
        folder.setAccountId(accountId);
        folder.setFolderID(folderID);
        folder.setFolderName(name);
        folder.setNewMessageCount(newCount);
        // The total count is set to the same value as the new count. The returned folder gets no
        // database id; ConversationTest looks it up with getAllFoldersForCurrentUser.
        folder.setTotalMessageCount(newCount);
        FolderService service = FolderService.getIstance(app);
        service.open();
        try {
            service.createFolder(folder);
        } finally {
            service.close();
        }
        return folder;
    }

    protected MessageDomain storeMessage(int accountId, String messageID, String folder, String sender,
                                         String receiveDate, boolean read, boolean replied) {
        MessageDomain message = new MessageDomain();
        message.setAccountId(accountId);
        message.setMessageID(messageID);
        // Derived fields follow the message ID: messageID "1" gives external ID "X1", item ID
        // "1001" and item title "Item 1".
        message.setExternalMessageID("X" + messageID);
        message.setFolder(folder);
        message.setSender(sender);
        message.setSendingUserID(sender);
        message.setRecipientUserID("seller");
        message.setSubject("Subject " + messageID);
        message.setItemID("100" + messageID);
        message.setItemTitle("Item " + messageID);
        message.setReceiveDate(receiveDate);
        // read and replied are stored as the strings "true" and "false", which the tests later
        // compare against getRead() and getReplied().
        message.setRead(String.valueOf(read));
        message.setReplied(String.valueOf(replied));
        message.setBody("");
        message.setLastDateUpdate(receiveDate);
        MessageService service = MessageService.getIstance(app);
        service.open();
        try {
            message.setId((int) service.createMessage(message));
        } finally {
            service.close();
        }
        return message;
    }
}

/*
 * Checks the database upgrade and the rules of the service and utility layers directly, without
 * starting any activity. The upgrade test writes an older schema by hand, with one row per table,
 * and opens it through DatabaseHelper to run the upgrade. The other tests seed rows with the
 * AppTestBase helpers and call AccountService, MessageUtils and FolderUtils, comparing the results
 * with what the list screens rely on.
 */
package com.quavazo.comomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.service.AccountService;
import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.utils.FolderUtils;
import com.quavazo.comomail.utils.MessageUtils;
import com.quavazo.comomail.utils.TemplateUtils;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The database upgrade, and the rules in the services and utils that the screens rest on. */
public class DatabaseRulesTest extends AppTestBase {

    /** Writes a database as the given older version of the app left it, with one row a table. */
    private void oldDatabase(int version) {
        File file = app.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        // A fresh test application may not have its databases directory yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table templates ( _id integer primary key autoincrement, name text, body text );");
        // Accounts gain lastDateUpdate from version 14, and messages gain isHtml from version 15;
        // the messageContent table exists only below 15.
        db.execSQL("create table accounts ( _id integer primary key autoincrement, userName text, token text, isActive integer"
                + (version >= 14 ? ", lastDateUpdate text" : "") + " );");
        db.execSQL("create table folders ( _id integer primary key autoincrement, folderId text, folderName text, "
                + "newMessageCount text, accountId integer, totalMessageCount text );");
        db.execSQL("create table messages ( _id integer primary key autoincrement, sender text, sendingUserID text, "
                + "recipientUserID text, subject text, messageID text, read text, receiveDate text, body text, itemID text, "
                + "folder text, itemTitle text, lastDateUpdate text, replied text, accountId integer, externalMessageID text"
                + (version >= 15 ? ", isHtml boolean NOT NULL default 0" : "") + " );");
        if (version < 15) {
            db.execSQL("create table messageContent ( _id integer primary key autoincrement, body text );");
        }
        db.execSQL("insert into templates (name, body) values ('Thanks', 'Thank you!')");
        db.execSQL("insert into accounts (userName, token, isActive) values ('seller', 'seller-token', 1)");
        // The first account row gets autoincrement id 1, so this message with an HTML body belongs
        // to it.
        db.execSQL("insert into messages (sender, messageID, read, replied, receiveDate, body, folder, accountId) "
                + "values ('buyer1', '1', 'false', 'false', '2026-12-17T09:30:00.000Z', '<p>Hi</p>', '0', 1)");
        // Setting user_version makes DatabaseHelper treat the file as that older version and
        // upgrade it from there.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void upgradeKeepsDataFromVersions13To15() {
        for (int version : new int[]{13, 14, 15}) {
            // Deleting the database first lets each version start from an empty file.
            app.deleteDatabase(DatabaseHelper.DATABASE_NAME);
            oldDatabase(version);
            // Opening the database writable runs the upgrade; it is closed right away, and the
            // checks below read through the app's own utilities.
            new DatabaseHelper(app).getWritableDatabase().close();

            AccountDomain account = BaseAccTask.getActiveAccount_sync(app);
            assertEquals("seller", account.getUserName());
            MessageDomain message = MessageUtils.getMessageByMessageId(app, account.getId(), "1");
            assertEquals("<p>Hi</p>", message.getBody());
            // Below version 15 the upgraded row must be marked as HTML, since its body holds
            // markup.
            assertEquals("version " + version, version < 15 || message.isHtml(), message.isHtml());
            assertEquals("Thank you!", TemplateUtils.getAllTemplates(app).get(0).getBody());
        }
    }

    @Test
    public void activatingAnAccountLeavesExactlyOneActive() {
        storeAccount("a", "t1", true);
        AccountDomain second = storeAccount("b", "t2", true);
        AccountDomain third = storeAccount("c", "t3", false);
        AccountService service = AccountService.getIstance(app);
        service.open();
        try {
            // Two accounts are active before this call; activating the inactive third one must
            // leave it as the only active account.
            service.activateAccount(third);
        } finally {
            service.close();
        }
        int active = 0;
        for (AccountDomain a : BaseAccTask.getAllAccount_sync(app)) {
            active += a.isActive() ? 1 : 0;
        }
        assertEquals(1, active);
        assertEquals(third.getId(), BaseAccTask.getActiveAccount_sync(app).getId());
        assertTrue(second.getId() != third.getId());
    }

    @Test
    public void earliestUnreadOrUnrepliedTime() {
        AccountDomain account = storeAccount("seller", "t", true);
        // With no messages the result is an empty string.
        assertEquals("", MessageUtils.getLastTimeUnreadOrUnrepiedMessage(app, account.getId()));
        storeMessage(account.getId(), "1", "0", "b", "2026-12-10T10:00:00.000Z", true, true);
        storeMessage(account.getId(), "2", "0", "b", "2026-12-12T10:00:00.000Z", true, false);
        storeMessage(account.getId(), "3", "0", "b", "2026-12-14T10:00:00.000Z", false, true);
        // Message 1 is both read and replied, so it is excluded; of unreplied message 2 and unread
        // message 3, the earlier receive date wins, and that is message 2's.
        assertEquals("2026-12-12T10:00:00.000Z", MessageUtils.getLastTimeUnreadOrUnrepiedMessage(app, account.getId()));
    }

    @Test
    public void aMessageWithNoSenderOrReadStateIsEbaysAndNeitherReadNorUnread() {
        MessageDomain message = new MessageDomain();
        // A new MessageDomain with no sender and no read state counts as an eBay message and is
        // neither read nor unread.
        assertTrue(message.isEbayMessages());
        assertFalse(message.isRead() || message.isUnRead());
    }

    /**
     * Builds a message header as a server would list it: received 10 minutes ago, not replied,
     * with an empty body.
     */
    private MessageDomain header(int accountId, String messageID, String folder, boolean read) {
        MessageDomain m = new MessageDomain();
        m.setAccountId(accountId);
        m.setMessageID(messageID);
        m.setFolder(folder);
        m.setRead(String.valueOf(read));
        m.setReplied("false");
        m.setReceiveDate(ebayTime(10));
        m.setBody("");
        return m;
    }

    @Test
    public void newRowsCountOnlyUnreadInboxMessagesAndIrrelevantOnesGo() {
        AccountDomain account = storeAccount("seller", "t", true);
        storeMessage(account.getId(), "1", "0", "b", ebayTime(20), false, false);
        storeMessage(account.getId(), "gone", "0", "b", ebayTime(30), false, false);
        // 60 * 24 * 30 minutes is 30 days, which puts this row before the one-day cutoff used
        // below.
        storeMessage(account.getId(), "old", "0", "b", ebayTime(60 * 24 * 30), false, false);
        List<MessageDomain> fromServer = Arrays.asList(header(account.getId(), "1", "0", false),
                header(account.getId(), "2", "0", false), header(account.getId(), "3", "0", true));
        List<MessageDomain> sent = Arrays.asList(header(account.getId(), "4", "1", false));

        List<Integer> created = MessageUtils.ceateUnExists_noSync(app, fromServer);
        // Only "2" is both new and unread in the Inbox: "1" already exists and "3" is read, so the
        // returned list has a single id.
        assertEquals(1, created.size());
        assertEquals("2", MessageUtils.getMessageById(app, created.get(0)).getMessageID());
        // A new unread message in folder "1" adds nothing to the returned list.
        assertTrue(MessageUtils.ceateUnExists_noSync(app, sent).isEmpty());

        // With a one-day cutoff (1440 minutes), "gone" is newer than the cutoff and missing from
        // the server list, so it is deleted; "old" lies before the cutoff and stays, and the read
        // "3" is present too.
        MessageUtils.deleteIrrelevant_noSync(app, fromServer, ebayTime(60 * 24));
        assertNull(MessageUtils.getMessageByMessageId(app, account.getId(), "gone"));
        for (String kept : new String[]{"1", "2", "3", "old"}) {
            assertTrue(kept, MessageUtils.getMessageByMessageId(app, account.getId(), kept) != null);
        }
    }

    @Test
    public void foldersTheServerNoLongerListsGo() {
        AccountDomain account = storeAccount("seller", "t", true);
        storeFolder(account.getId(), "0", "Inbox", "0");
        storeFolder(account.getId(), "100", "Old folder", "0");
        List<FolderDomain> fromServer = new ArrayList<>();
        FolderDomain inbox = new FolderDomain();
        inbox.setAccountId(account.getId());
        inbox.setFolderID("0");
        fromServer.add(inbox);

        // An empty server list deletes nothing, so both folders remain.
        FolderUtils.deleteIrrelevant(app, new ArrayList<FolderDomain>());
        assertEquals(2, FolderUtils.getCountFolders(app, account.getId()));
        // A list holding only the Inbox removes folder "100".
        FolderUtils.deleteIrrelevant(app, fromServer);
        assertEquals(1, FolderUtils.getCountFolders(app, account.getId()));
        assertEquals("0", FolderUtils.getAllFoldersForCurrentUser(app, account.getId()).get(0).getFolderID());
    }
}

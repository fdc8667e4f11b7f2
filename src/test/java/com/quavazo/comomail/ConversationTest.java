/*
 * Drives MainActivity's folder list, message list and conversation screen end to end, checking
 * both the local database and the mailboxes held by the EbayStandIn server after each action. Most
 * tests begin with startSynced and open a message by its server ID. Tests that need exact rows
 * seed them with the AppTestBase store helpers and then call startApp. Results of background work
 * are awaited with waitUntil or settle before asserting, and toasts, dialogs, popups and started
 * intents are read back through Robolectric shadows.
 */
package com.quavazo.comomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.fragments.ConversationFragment;
import com.quavazo.comomail.fragments.MessagesFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;
import com.quavazo.comomail.utils.MessageUtils;
import com.quavazo.comomail.utils.TemplateUtils;

import ebaystandin.EbayStandIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A folder's messages and a conversation, through the eBay stand-in. */
public class ConversationTest extends StandInTestBase {

    /**
     * Builds a menu item that looks like a long-press on a list row: getMenuInfo returns an
     * AdapterContextMenuInfo with a null view, position 0 and the given row id, which the tests
     * set to the message's database id.
     */
    private static RoboMenuItem contextItem(int id, final long rowId) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
            }
        };
    }

    @Test
    public void folderListShowsLetterTimeItemReadStateAndRepliedIcon() throws Exception {
        // Seed: one unread but replied Inbox message and an empty Archive folder, both stored
        // before the activity starts.
        seller = storeAccount("seller", "seller-token", true);
        storeFolder(seller.getId(), "0", "Inbox", "1");
        storeFolder(seller.getId(), "6", "Archive", "0");
        storeMessage(seller.getId(), "1", "0", "buyer1", "2026-12-17T09:30:00.000Z", false, true);
        final MainActivity activity = startApp();
        final ListView folders = (ListView) activity.findViewById(R.id.lvFolders);
        waitUntil(() -> folders.getAdapter().getCount() == 2);

        // Clicking with the adapter's own item id opens that folder, just as a tap would.
        folders.performItemClick(null, 0, folders.getAdapter().getItemId(0));
        final ListView list = (ListView) activity.findViewById(R.id.lvMessages);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        View row = laidOut(list).getChildAt(0);
        // The letter is the first letter of the sender buyer1, upper-cased.
        assertEquals("B", ((TextView) row.findViewById(R.id.tvSubj)).getText().toString());
        // The displayed time keeps minutes and drops the seconds, milliseconds and the Z suffix.
        assertEquals("2026-12-17 09:30", ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        assertEquals("Item 1", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivReplied).getVisibility());
        // An unread row uses the circle_active colour as its background.
        assertEquals(app.getResources().getColor(R.color.circle_active),
                ((ColorDrawable) row.findViewById(R.id.llFull).getBackground()).getColor());

        folders.performItemClick(null, 1, folders.getAdapter().getItemId(1));
        // Waits until the fragment has switched to the Archive row's id, then settles so the empty
        // load finishes before the visibility checks.
        waitUntil(() -> ((MessagesFragment) activity.getFragmentManager().findFragmentByTag("messages")).getFolderID()
                == (int) folders.getAdapter().getItemId(1));
        settle();
        // An empty folder shows the empty view and hides the list.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void periodCutoffHoldsInAZoneEastOfUtc() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // This zone is UTC+5:30. The two messages below sit 2.4 hours on either side of the 14-day
        // cutoff, so a cutoff that shifts by the 5.5-hour offset would keep or drop the wrong
        // message.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            SettingsPreferenceUtils.savePeriod(app, 14);
            seller = storeAccount("seller", "seller-token", true);
            storeFolder(seller.getId(), "0", "Inbox", "1");
            // 20016 minutes is 13.9 days and 20304 minutes is 14.1 days, against a 14-day period
            // of 20160 minutes.
            storeMessage(seller.getId(), "1", "0", "buyer1", ebayTime(20016), false, false); // 13.9 days
            storeMessage(seller.getId(), "2", "0", "buyer2", ebayTime(20304), false, false); // 14.1 days
            final MainActivity activity = startApp();
            final ListView folders = (ListView) activity.findViewById(R.id.lvFolders);
            waitUntil(() -> folders.getAdapter().getCount() == 1);

            folders.performItemClick(null, 0, folders.getAdapter().getItemId(0));
            final ListView list = (ListView) activity.findViewById(R.id.lvMessages);
            // Waits for any row, then settles, so a second row that arrives late would still be
            // counted.
            waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            settle();
            assertEquals(1, list.getAdapter().getCount());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void openingMessagesShowsHtmlOrTextAsSetAndMarksThemRead() throws Exception {
        final MainActivity activity = startSynced();
        // The server reports message 1 as unread before it is opened.
        assertFalse(standIn.mailbox("seller", "0").get(0).read);

        ConversationFragment userMessage = open(activity, "1");
        View row = row(userMessage);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvMessage).getVisibility());
        assertEquals("Hello, does the camera still work?", ((TextView) row.findViewById(R.id.tvMessage)).getText().toString().trim());
        assertEquals(View.GONE, row.findViewById(R.id.wvMessage).getVisibility());
        // Opening the message marks it read locally, and the assertion that follows checks that
        // the server was told as well.
        waitUntil(() -> "true".equals(message("1").getRead()));
        assertTrue(standIn.mailbox("seller", "0").get(0).read);

        activity.getFragmentManager().popBackStack();
        settle();
        ConversationFragment ebayMessage = open(activity, "3");
        View ebayRow = row(ebayMessage);
        WebView web = (WebView) ebayRow.findViewById(R.id.wvMessage);
        // The HTML message goes through loadDataWithBaseURL, and its text view is hidden.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Congratulations</h1>"));
        assertEquals(View.GONE, ebayRow.findViewById(R.id.tvMessage).getVisibility());

        // that row, recycled while its page shows, takes the next HTML message
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        activity.getFragmentManager().popBackStack();
        settle();
        SettingsPreferenceUtils.saveHtmlForUser(app, true);
        ListView next = (ListView) open(activity, "2").getView().findViewById(R.id.lvMessages);
        next.getAdapter().getView(0, ebayRow, next);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<i>width</i>"));
    }

    @Test
    public void replyReachesTheBuyerAndMarksTheQuestionReplied() throws Exception {
        final MainActivity activity = startSynced();
        ConversationFragment conversation = open(activity, "1");
        reply(conversation, "Yes, it works.");

        waitUntil(() -> app.getString(R.string.message_sent_successful).equals(ShadowToast.getTextOfLatestToast()));
        List<EbayStandIn.Message> buyerInbox = standIn.mailbox("buyer1", "0");
        // The reply reaches the buyer's Inbox with seller as its sender, and the original question
        // is marked replied both on the server and in the local row.
        assertEquals("Yes, it works.", buyerInbox.get(0).body);
        assertEquals("seller", buyerInbox.get(0).sender);
        assertTrue(standIn.mailbox("seller", "0").get(0).replied);
        assertEquals("true", message("1").getReplied());
        settle();
        // After a successful send the conversation fragment has been removed.
        assertNull(activity.getFragmentManager().findFragmentByTag(ConversationFragment.FRAGMENT_TAG_CONVERSATION));
        // the update after sending brings the copy in Sent
        waitUntil(() -> standIn.mailbox("seller", "1").size() == 2 && message(standIn.mailbox("seller", "1").get(0).id) != null);
    }

    @Test
    public void replyRulesEmptyTextFallbackAndErrors() throws Exception {
        final MainActivity activity = startSynced();
        // empty text only toasts
        ConversationFragment conversation = open(activity, "1");
        // Empty text stops at a toast and nothing is delivered.
        reply(conversation, "");
        assertEquals(app.getString(R.string.empty_text_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, standIn.mailbox("buyer1", "0").size());

        // a message that is gone from the phone meanwhile is not sent, and that is shown
        com.quavazo.comomail.service.MessageService.getIstance(app).open();
        com.quavazo.comomail.service.MessageService.getIstance(app).deleteMessageById(message("1").getId());
        com.quavazo.comomail.service.MessageService.getIstance(app).close();
        reply(conversation, "Still there?");
        // The send fails because the local row is gone, and nothing reaches the buyer.
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.message_sent_error)));
        assertEquals(0, standIn.mailbox("buyer1", "0").size());
        activity.getFragmentManager().popBackStack();

        // a message that is no question goes to the partner as a new question
        activity.onNavigationFolderItemSelected(idOfFolder("100"));
        settle();
        conversation = open(activity, "5");
        reply(conversation, "Ten is fine.");
        waitUntil(() -> app.getString(R.string.message_sent_successful).equals(ShadowToast.getTextOfLatestToast()));
        // The reply is delivered to buyer2's Inbox.
        assertEquals("Ten is fine.", standIn.mailbox("buyer2", "0").get(0).body);

        // when both calls fail, the toast carries the stand-in's error: eBay's own message is about no item
        settle();
        activity.onNavigationFolderItemSelected(idOfFolder("0"));
        settle();
        conversation = open(activity, "3");
        synchronized (MainActivity.lock) { // the task waits for the database while the screen turns
            reply(conversation, "Hello?");
            // The activity is recreated while the send task is blocked on the lock; the error
            // toast must still appear once the lock is released.
            controller.recreate();
        }
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.message_sent_error)));
        // The toast includes the error text returned by the server.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No item with ID"));
    }

    /**
     * Linear search over the seller's folders that returns the database id, not the server folder
     * ID; it throws AssertionError when no folder matches.
     */
    private int idOfFolder(String folderID) {
        for (com.quavazo.comomail.domain.FolderDomain f : com.quavazo.comomail.utils.FolderUtils.getAllFoldersForCurrentUser(app, seller.getId())) {
            if (folderID.equals(f.getFolderID())) {
                return f.getId();
            }
        }
        throw new AssertionError("no folder " + folderID);
    }

    @Test
    public void pasteTemplateIntoTheReply() throws Exception {
        final MainActivity activity = startSynced();
        ConversationFragment conversation = open(activity, "1");
        conversation.getView().findViewById(R.id.ivTemplate).performClick();
        // With no templates stored, tapping the template icon only shows a toast.
        assertEquals(app.getString(R.string.empty_list_template), ShadowToast.getTextOfLatestToast());

        TemplateUtils.createNewTemplate(app, "Thanks", "Thank you for your question.");
        conversation.getView().findViewById(R.id.ivTemplate).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With one template stored, picking item 0 copies its body into the reply field.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("Thank you for your question.",
                ((EditText) conversation.getView().findViewById(R.id.edResponse)).getText().toString());
    }

    @Test
    public void copyMessagePutsTheFormattedTextOnTheClipboard() throws Exception {
        final MainActivity activity = startSynced();
        ConversationFragment conversation = open(activity, "1");
        MessageDomain m = message("1");
        conversation.onContextItemSelected(contextItem(R.id.action_copy_message, m.getId()));

        waitUntil(() -> app.getString(R.string.messages_copy_successful).equals(ShadowToast.getTextOfLatestToast()));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected text is copy_message_formatter filled with sender, recipient, body and
        // receive date, in that order.
        assertEquals(app.getString(R.string.copy_message_formatter, "buyer1", "seller", m.getBody(), m.getReceiveDate()),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteMessageFromConversationAndFromTheList() throws Exception {
        final MainActivity activity = startSynced();
        ConversationFragment conversation = open(activity, "1");
        conversation.onContextItemSelected(contextItem(R.id.action_del_message, message("1").getId()));
        // Confirms the deletion dialog with the positive button; the local row then goes away and
        // the server Inbox drops to 3 messages.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> message("1") == null);
        assertEquals(3, standIn.mailbox("seller", "0").size());
        settle();

        final ListView list = (ListView) activity.findViewById(R.id.lvMessages);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // The second deletion starts from the row's more-icon popup menu instead of the context
        // menu, with the same confirmation; the server Inbox drops to 2.
        laidOut(list).getChildAt(0).findViewById(R.id.ivMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_del_message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> message("2") == null);
        assertEquals(2, standIn.mailbox("seller", "0").size());
        waitUntil(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void deleteRefusedByEbayKeepsTheRowAndToastsTheError() throws Exception {
        final MainActivity activity = startSynced();
        // This message exists only locally and is received 1 minute ago, so it is the newest row
        // and comes first in the list.
        storeMessage(seller.getId(), "9999", "0", "buyer1", ebayTime(1), true, false);
        settle();
        ((MessagesFragment) activity.getFragmentManager().findFragmentByTag("messages")).updateLoader();
        final ListView list = (ListView) activity.findViewById(R.id.lvMessages);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        laidOut(list).getChildAt(0).findViewById(R.id.ivMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_del_message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The server refuses to delete an ID it does not know, the toast shows its error text, and
        // the local row stays.
        waitUntil(() -> "Message 9999 was not found.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(message("9999"));
    }

    @Test
    public void moveMessageToAnotherFolder() throws Exception {
        final MainActivity activity = startSynced();
        final ListView list = (ListView) activity.findViewById(R.id.lvMessages);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        laidOut(list).getChildAt(0).findViewById(R.id.ivMore).performClick(); // the newest: message 1
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_move_message));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals(2, items.length); // Archive and Suppliers: neither Inbox nor Sent
        // The order of the two folder names is not assumed, so the Archive index is looked up.
        int archive = "Archive".contentEquals(items[0]) ? 0 : 1;
        shadowOf(dialog).clickOnItem(archive);
        // The local row's folder becomes "6", the server moves message 1 into its Archive mailbox,
        // and the Inbox list shrinks to 2.
        waitUntil(() -> "6".equals(message("1").getFolder()));
        assertEquals("6", standIn.mailbox("seller", "6").get(0).folder);
        assertEquals("1", standIn.mailbox("seller", "6").get(0).id);
        waitUntil(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void tappingTheLotLineOpensTheItemsPage() throws Exception {
        final MainActivity activity = startSynced();
        ConversationFragment conversation = open(activity, "1");
        // Tapping the lot line starts an ACTION_VIEW intent for the server's item page for that
        // message's item.
        row(conversation).findViewById(R.id.tvLot).performClick();

        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(standIn.baseUrl() + "/itm/1001", view.getDataString());
    }
}

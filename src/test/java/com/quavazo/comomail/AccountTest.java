/*
 * Drives MainActivity through the account flows. It covers adding an account from the drawer or
 * the invitation, the free edition refusing a second account, token refresh, token info, and
 * deleting and switching accounts. It also checks how rows are drawn in the drawer and the
 * accounts list. Each test first stores its accounts, folders and messages, starts the app, then
 * acts through views, popup menus and dialogs. It then waits until the database and views reach
 * the expected state. The private helpers open drawer rows, the accounts screen and a row's more
 * menu, and read the latest info dialog.
 */
package com.quavazo.comomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.utils.AccountUtils;
import com.quavazo.comomail.utils.FolderUtils;
import com.quavazo.comomail.utils.MessageUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The account screens and tasks, through the eBay stand-in. */
public class AccountTest extends StandInTestBase {

    /**
     * Opens the drawer, waits until the list has a row at position, then clicks that row using its
     * own id.
     */
    private void openDrawerRow(MainActivity activity, int position) throws Exception {
        activity.findViewById(R.id.ibUserExt).performClick();
        final ListView settings = (ListView) activity.findViewById(R.id.lvSettings);
        waitUntil(() -> settings.getAdapter().getCount() > position);
        settings.performItemClick(null, position, settings.getAdapter().getItemId(position));
    }

    /** Opens the accounts screen and picks an action from the given row's more menu. */
    private ListView accountAction(MainActivity activity, int row, int action) throws Exception {
        // Waits for at least row+1 entries, so the row to pick exists.
        final ListView accounts = accountsScreen(activity, row + 1);
        pick(accounts, row, action);
        return accounts;
    }

    private static void pick(ListView accounts, int row, int action) {
        // Clicks the row's more icon, then calls the newest popup's listener with the action item,
        // as a real menu choice would.
        laidOut(accounts).getChildAt(row).findViewById(R.id.ivMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    private ListView accountsScreen(final MainActivity activity, final int rows) throws Exception {
        // Navigates to account management and waits until its list exists and has at least rows
        // entries.
        activity.onNavigationManadgmentAccount();
        waitUntil(() -> activity.findViewById(R.id.lvAccounts) != null
                && ((ListView) activity.findViewById(R.id.lvAccounts)).getAdapter().getCount() >= rows);
        return (ListView) activity.findViewById(R.id.lvAccounts);
    }

    private static String infoDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when there is no dialog or the latest one is a progress dialog, so waits on
        // it pass only once a non-progress dialog shows.
        return dialog == null || dialog instanceof android.app.ProgressDialog ? null : shadowOf(dialog).getMessage().toString();
    }

    private AccountDomain account(int id) {
        return AccountUtils.getAccountById(app, id);
    }

    @Test
    public void addAccountFromTheDrawerSignsInAndStoresTheFirstAccountActive() throws Exception {
        final MainActivity activity = startApp();
        // Row 0 of the drawer is the add-account entry.
        openDrawerRow(activity, 0);
        signIn(activity, "seller", "secret");

        waitUntil(() -> BaseAccTask.getActiveAccount_sync(app) != null
                && "seller".equals(BaseAccTask.getActiveAccount_sync(app).getUserName()));
        AccountDomain account = BaseAccTask.getActiveAccount_sync(app);
        assertTrue(account.getToken().startsWith("AgAAAA"));
        assertTrue(account.getExpirationTime().length() > 0);
        waitUntil(() -> app.getString(R.string.accAdd).equals(ShadowToast.getTextOfLatestToast()));
        final TextView userName = (TextView) activity.findViewById(R.id.tvUserName);
        waitUntil(() -> "seller".equals(userName.getText().toString()));
        // the update of the new account brings its folders
        waitUntil(() -> FolderUtils.getCountFolders(app, account.getId()) == 4);
    }

    @Test
    public void addAccountWithAWrongPasswordStoresNothing() throws Exception {
        final MainActivity activity = startApp();
        activity.findViewById(R.id.btAddAccount).performClick();
        signIn(activity, "seller", "wrong");
        // Back is popped after the failed sign-in, before the test waits for the not-added toast.
        activity.getFragmentManager().popBackStack();

        waitUntil(() -> app.getString(R.string.accNotAdd).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(BaseAccTask.getAllAccount_sync(app).isEmpty());

        // the sign-in screen turning with the device is no failure
        ShadowToast.reset();
        activity.findViewById(R.id.btAddAccount).performClick();
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag("authorization_dialog_fragment") != null);
        // The toast was reset first, so any not-added toast raised by recreating while the sign-in
        // dialog is open would be caught here.
        controller.recreate();
        settle();
        assertFalse(app.getString(R.string.accNotAdd).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void freeEditionRefusesASecondAccountWithTheBuyDialog() throws Exception {
        // With one stored account, the free edition answers the add action with the buy dialog and
        // never opens sign-in.
        storeAccount("seller", "seller-token", true);
        final MainActivity activity = startApp();
        shadowOf(activity).clickMenuItem(R.id.action_global_add_account);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_free_version_title), shadowOf(dialog).getTitle().toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("authorization_dialog_fragment"));
        assertEquals(1, BaseAccTask.getAllAccount_sync(app).size());
    }

    @Test
    public void refreshTokenGivesTheSameAccountANewToken() throws Exception {
        final AccountDomain stored = storeAccount("seller", "seller-token", true);
        final MainActivity activity = startApp();
        accountAction(activity, 0, R.id.action_refresh_token);
        signIn(activity, "seller", "secret");

        // The same id gets the new token while the count stays 1, so refreshing updates the
        // account in place rather than adding one.
        waitUntil(() -> account(stored.getId()).getToken().startsWith("AgAAAA"));
        assertEquals(1, BaseAccTask.getAllAccount_sync(app).size());
        waitUntil(() -> app.getString(R.string.accRefreshToken).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void accountInfoShowsTheTokenStatusAndStoresItsExpiry() throws Exception {
        final AccountDomain stored = storeAccount("seller", "seller-token", true);
        final MainActivity activity = startApp();
        final ListView accounts = accountAction(activity, 0, R.id.action_info_account);

        waitUntil(() -> infoDialogMessage() != null);
        String message = infoDialogMessage();
        String expiry = account(stored.getId()).getExpirationTime();
        assertTrue(message, message.contains("Active") && message.contains(expiry));
        // The stored expiry must be a two-digit day, a month word and a four-digit year, and the
        // same text must appear in the row's expire notice.
        assertTrue(expiry.matches("\\d\\d \\w+ \\d{4}"));
        waitUntil(() -> {
            TextView notice = (TextView) laidOut(accounts).getChildAt(0).findViewById(R.id.tvExpireToken);
            return notice.getVisibility() == View.VISIBLE && notice.getText().toString().contains(expiry);
        });
    }

    @Test
    public void accountInfoOfARefusedTokenToastsTheError() throws Exception {
        storeAccount("seller", "unknown-token", true);
        final MainActivity activity = startApp();
        final ListView accounts = accountsScreen(activity, 1);
        // Picking and recreating happen inside one lock block, so the info task finishes only
        // after the activity is recreated; it must still give the error toast and no info dialog.
        synchronized (MainActivity.lock) { // the task waits for the database while the screen turns
            pick(accounts, 0, R.id.action_info_account);
            controller.recreate();
        }

        waitUntil(() -> app.getString(R.string.accNotInfo).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(infoDialogMessage());
    }

    @Test
    public void accountInfoOfAnExpiredTokenShowsAndStoresTheStatus() throws Exception {
        final AccountDomain stored = storeAccount("seller", "expired-token", true);
        final MainActivity activity = startApp();
        accountAction(activity, 0, R.id.action_info_account);

        waitUntil(() -> infoDialogMessage() != null);
        assertTrue(infoDialogMessage(), infoDialogMessage().contains(app.getString(R.string.statusToken) + " Expired"));
        // An expired token is stored as the word Expired in place of a formatted day.
        assertEquals("Expired", account(stored.getId()).getExpirationTime());
    }

    @Test
    public void deleteActiveAccountRemovesItsDataAndActivatesAnother() throws Exception {
        final AccountDomain seller = storeAccount("seller", "seller-token", true);
        final AccountDomain shop2 = storeAccount("shop2", "shop2-token", false);
        storeFolder(seller.getId(), "0", "Inbox", "1");
        storeMessage(seller.getId(), "1", "0", "buyer1", AppTestBase.ebayTime(5), false, false);
        final MainActivity activity = startApp();
        accountAction(activity, 0, R.id.action_del_account);
        // Confirms the delete dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Deleting the active account also removes its folders and messages. It activates shop2,
        // the only other account, and the header follows.
        waitUntil(() -> account(seller.getId()) == null);
        assertEquals(0, FolderUtils.getCountFolders(app, seller.getId()));
        assertNull(MessageUtils.getMessageByMessageId(app, seller.getId(), "1"));
        assertEquals(shop2.getId(), BaseAccTask.getActiveAccount_sync(app).getId());
        final TextView userName = (TextView) activity.findViewById(R.id.tvUserName);
        waitUntil(() -> "shop2".equals(userName.getText().toString()));
    }

    @Test
    public void switchActiveAccountFromDrawerListAndNotification() throws Exception {
        final AccountDomain seller = storeAccount("seller", "seller-token", true);
        final AccountDomain shop2 = storeAccount("shop2", "shop2-token", false);
        final MainActivity activity = startApp();
        final TextView userName = (TextView) activity.findViewById(R.id.tvUserName);

        openDrawerRow(activity, 2); // Add, seller, shop2, ...
        waitUntil(() -> "shop2".equals(userName.getText().toString()));
        assertTrue(account(shop2.getId()).isActive() && !account(seller.getId()).isActive());

        final ListView accounts = accountsScreen(activity, 2);
        // The accounts list is clicked with the account id as the row id.
        accounts.performItemClick(null, 0, seller.getId());
        waitUntil(() -> "seller".equals(userName.getText().toString()));

        // A notification intent carries the account id under ACCOUNT_ID; delivering it through
        // newIntent switches to that account.
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra("ACCOUNT_ID", shop2.getId());
        controller.newIntent(fromNotification);
        waitUntil(() -> "shop2".equals(userName.getText().toString()));
        // After three switches, exactly one account is active.
        assertEquals(1, countActive());
    }

    private int countActive() {
        int active = 0;
        for (AccountDomain a : BaseAccTask.getAllAccount_sync(app)) {
            active += a.isActive() ? 1 : 0;
        }
        return active;
    }

    @Test
    public void accountsListAndDrawerShowDotLetterExpiryAndUnreadCount() throws Exception {
        final AccountDomain seller = storeAccount("seller", "seller-token", true);
        storeAccount("shop2", "shop2-token", false);
        storeMessage(seller.getId(), "1", "0", "buyer1", AppTestBase.ebayTime(5), false, false);
        storeMessage(seller.getId(), "2", "0", "buyer2", AppTestBase.ebayTime(6), false, false);
        AccountUtils.updateExpirationTime(app, "2028-06-01T00:00:00.000Z", seller);
        final MainActivity activity = startApp();

        activity.findViewById(R.id.ibUserExt).performClick();
        final ListView drawer = (ListView) activity.findViewById(R.id.lvSettings);
        // Waiting for six rows ensures both account rows are present before they are read.
        waitUntil(() -> drawer.getAdapter().getCount() == 6);
        View sellerRow = laidOut(drawer).getChildAt(1);
        // The two unread messages stored for seller show as 2, while shop2's count view is hidden.
        assertEquals("2", ((TextView) sellerRow.findViewById(R.id.tvCnt)).getText().toString());
        assertEquals(View.GONE, laidOut(drawer).getChildAt(2).findViewById(R.id.tvCnt).getVisibility());
        // In the drawer, the active account's dot uses circle_active.
        assertEquals(R.drawable.circle_active,
                shadowOf(((android.widget.ImageView) sellerRow.findViewById(R.id.ivImg)).getDrawable()).getCreatedFromResId());

        final ListView accounts = accountsScreen(activity, 2);
        View first = laidOut(accounts).getChildAt(0);
        View second = accounts.getChildAt(1);
        // The accounts list shows the user name's first letter in upper case, so seller gives S;
        // the active account's dot is green and the other grey.
        assertEquals("S", ((TextView) first.findViewById(R.id.tvLetter)).getText().toString());
        assertEquals(R.drawable.circle_green,
                shadowOf(((android.widget.ImageView) first.findViewById(R.id.ivImg)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.circle_grey,
                shadowOf(((android.widget.ImageView) second.findViewById(R.id.ivImg)).getDrawable()).getCreatedFromResId());
        // The expiry set through updateExpirationTime shows as day, month name and year in the
        // notice, while shop2's notice is hidden.
        assertEquals(app.getString(R.string.tokenWillExpire, "01 June 2028"),
                ((TextView) first.findViewById(R.id.tvExpireToken)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.tvExpireToken).getVisibility());
    }
}

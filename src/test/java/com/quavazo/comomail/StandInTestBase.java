package com.quavazo.comomail;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.fragments.AuthorizationDialogFragment;
import com.quavazo.comomail.fragments.ConversationFragment;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;
import com.quavazo.comomail.utils.MessageUtils;
import com.quavazo.comomail.free.R;

import ebaystandin.EbayStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/** Runs the eBay stand-in, with fresh data, beside each test and points the app at it. */
public abstract class StandInTestBase extends AppTestBase {

    /**
     * A new instance per test, so each test starts from the data file's contents.
     */
    protected EbayStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = EbayStandIn.start(0, Paths.get("stubs/ebay/data.txt"));
        standIn.pointAppHere();
    }

    @After
    public void stopStandIn() throws Exception {
        // Settling comes before the stop, so work the test left running is not cut off from the
        // service while it is still in progress.
        settle();
        standIn.stop();
    }

    /**
     * Kept so a subclass can drive the lifecycle of the activity that startApp launched.
     */
    protected ActivityController<MainActivity> controller;

    /**
     * setup() runs the activity through create, start and resume; settle then lets the first
     * screen's work finish before the caller looks at it.
     */
    protected MainActivity startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        settle();
        return activity;
    }

    /**
     * The browser's part of the sign-in: posts the user's ID and password to the sign-in page that
     * the authorization screen loaded, and hands the address it lands on to that screen's WebView.
     */
    protected void signIn(MainActivity activity, String user, String password) throws Exception {
        // The authorization fragment appears some time after launch, so its tag is waited for
        // before the fragment is fetched.
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag("authorization_dialog_fragment") != null);
        AuthorizationDialogFragment dialog = (AuthorizationDialogFragment)
                activity.getFragmentManager().findFragmentByTag("authorization_dialog_fragment");
        WebView webView = (WebView) dialog.getView().findViewById(R.id.regWV);
        // The WebView's last loaded URL is the sign-in page, and the credentials are posted to
        // that same address.
        String page = shadowOf(webView).getLastLoadedUrl();

        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read here.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("userid=" + URLEncoder.encode(user, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        // On a 302 the Location value is appended to the base URL. Any other status leaves the
        // landing address as the sign-in page itself.
        String landed = post.getResponseCode() == 302 ? standIn.baseUrl() + post.getHeaderField("Location") : page;
        // Calling the client's onPageFinished directly gives the screen the landing address, as
        // the WebView would after navigating there.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, landed);
    }

    protected AccountDomain seller;

    /** Stores the seller's account with a token the stand-in issued and brings its messages. */
    protected MainActivity startSynced() throws Exception {
        seller = storeAccount("seller", "seller-token", true);
        TotalUpdaterTask.startUpdater_ForCurrentAccount(app, null);
        // The sync runs in the background; the wait ends once message "3" is stored.
        waitUntil(() -> message("3") != null);
        settle();
        return startApp();
    }

    /**
     * Returns the stored message, or null while it is not yet stored, which is what the wait in
     * startSynced checks for.
     */
    protected MessageDomain message(String messageID) {
        return MessageUtils.getMessageByMessageId(app, seller.getId(), messageID);
    }


    /** Taps the message in the shown folder and waits for its body. */
    protected ConversationFragment open(MainActivity activity, String messageID) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.lvMessages);
        // The list's adapter is filled after launch. The click then always uses position 0 and
        // passes the message's stored id as the row id.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, message(messageID).getId());
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag(ConversationFragment.FRAGMENT_TAG_CONVERSATION) != null);
        // The conversation fragment appears before the message body is stored, so the body length
        // is waited on as well.
        waitUntil(() -> message(messageID).getBody().length() > 0);
        settle();
        return (ConversationFragment) activity.getFragmentManager().findFragmentByTag(ConversationFragment.FRAGMENT_TAG_CONVERSATION);
    }

    protected static View row(Fragment fragment) {
        // The list goes through laidOut before its first child row is read.
        return laidOut((ListView) fragment.getView().findViewById(R.id.lvMessages)).getChildAt(0);
    }

    /**
     * Fills the reply box and taps send. The caller waits for the outcome itself, for example the
     * success toast.
     */
    protected void reply(Fragment conversation, String text) {
        ((EditText) conversation.getView().findViewById(R.id.edResponse)).setText(text);
        conversation.getView().findViewById(R.id.ivSend).performClick();
    }
}

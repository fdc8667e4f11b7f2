package com.quavazo.comomail;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quavazo.comomail.fragments.AuthorizationDialogFragment;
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

    protected EbayStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = EbayStandIn.start(0, Paths.get("stubs/ebay/data.txt"));
        standIn.pointAppHere();
    }

    @After
    public void stopStandIn() throws Exception {
        settle();
        standIn.stop();
    }

    protected ActivityController<MainActivity> controller;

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
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag("authorization_dialog_fragment") != null);
        AuthorizationDialogFragment dialog = (AuthorizationDialogFragment)
                activity.getFragmentManager().findFragmentByTag("authorization_dialog_fragment");
        WebView webView = (WebView) dialog.getView().findViewById(R.id.regWV);
        String page = shadowOf(webView).getLastLoadedUrl();

        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("userid=" + URLEncoder.encode(user, "UTF-8") + "&pass=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        String landed = post.getResponseCode() == 302 ? standIn.baseUrl() + post.getHeaderField("Location") : page;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, landed);
    }
}

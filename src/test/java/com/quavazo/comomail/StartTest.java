/*
 * Checks which screen MainActivity shows at launch. With no stored account, the container holds
 * the invitation and the message check service has been started. With a stored account that has
 * one inbox message, the container shows the message list with that message's sender.
 */
package com.quavazo.comomail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.fragments.InvitationFragment;
import com.quavazo.comomail.fragments.MessagesFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.receiver.ComoCheckMessagesService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start. */
public class StartTest extends AppTestBase {

    @Test
    public void withoutAccountShowsInvitationAndStartsTheCheckService() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The container is filled after setup returns, so the test waits before checking what it
        // holds.
        waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) != null);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof InvitationFragment);
        // getNextStartedService returns the earliest started service not yet read, and that must
        // be the check service.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(ComoCheckMessagesService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void withActiveAccountOpensItsInbox() throws Exception {
        AccountDomain account = storeAccount("seller", "token", true);
        storeFolder(account.getId(), "0", "Inbox", "1");
        // One message from "buyer" in folder "0", so the list must reach a count of exactly 1.
        storeMessage(account.getId(), "1", "0", "buyer", ebayTime(60), false, false);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> {
            Fragment f = activity.getFragmentManager().findFragmentById(R.id.container);
            return f instanceof MessagesFragment
                    && ((ListView) f.getView().findViewById(R.id.lvMessages)).getCount() == 1;
        });
        // The list goes through laidOut before its first row is read.
        ListView list = laidOut((ListView) activity.findViewById(R.id.lvMessages));
        TextView sender = (TextView) list.getChildAt(0).findViewById(R.id.tvSender);
        assertEquals("buyer", sender.getText().toString());
    }
}

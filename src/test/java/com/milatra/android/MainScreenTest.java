/*
 * Checks MainActivty's tab navigation and its online presence. The first test selects the five
 * tabs in a shuffled order and pushes and pops screens on the Profile tab. It then presses Back
 * until the app closes, expecting the tabs to be revisited in reverse order of first visit before
 * MainActivty and the LoginActivty under it both finish. The second test reads the user's online
 * flag from the server, through a partner's entered_conversation request, while the activity is
 * paused and resumed.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.milatra.android.tab0.FeaturedTonesFragment;
import com.milatra.android.tab1.ConversationsFragment;
import com.milatra.android.tab2.NewConversationFragment;
import com.milatra.android.tab3.MyProfileFragment;
import com.milatra.android.tab3.SettingsFragment;
import com.milatra.android.tab4.RecentNotificationsFragment;
import com.milatra.android.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.Callable;

public class MainScreenTest extends AppTestBase {

    private static void back(MainActivty main) {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fiveTabsAndBackWalksPushedScreensThenTabsThenClosesLogin() throws Exception {
        LoginActivty login = Robolectric.buildActivity(LoginActivty.class).setup().get();
        logInApp(newUser());
        MainActivty main = startMain();
        // Robolectric's TabHost keeps the tabs itself (its TabWidget stays empty)
        String[] labels = {"Featured", "Conversations", null, "Profile", "Recents"};
        Class<?>[] screens = {FeaturedTonesFragment.class, ConversationsFragment.class,
                NewConversationFragment.class, MyProfileFragment.class,
                RecentNotificationsFragment.class};
        // Each selected tab is checked by index into the two arrays, for both its indicator label
        // and the class of its top fragment.
        for (int tab : new int[]{1, 4, 2, 0, 3}) {
            main.getTabHost().setCurrentTab(tab);
            TextView label = (TextView) shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec())
                    .getIndicatorAsView().findViewById(R.id.tab_text_view);
            assertEquals(labels[tab], label == null ? null : label.getText().toString());
            assertSame(screens[tab], topFragment(main).getClass());
        }

        MyProfileFragment profile = (MyProfileFragment) topFragment(main);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(topFragment(main) instanceof SettingsFragment);
        back(main);
        assertSame(profile, topFragment(main));
        ((ProfileFragment) profile).followersRowLayout.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(topFragment(main) instanceof FollowersFragment);
        back(main);
        assertSame(profile, topFragment(main));

        // Back, then the tab left once more: Back returns to the tab it came from again
        back(main);
        main.getTabHost().setCurrentTab(3);
        for (int tab : new int[]{0, 2, 4, 1}) {
            back(main);
            assertEquals(tab, main.getTabHost().getCurrentTab());
            assertSame(screens[tab], topFragment(main).getClass());
        }
        // Back from the first visited tab finishes MainActivty and also the LoginActivty built at
        // the start.
        assertFalse(login.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void pausedMainScreenGoesOfflineWhenTheTimerFiresAndResumeComesBack()
            throws Exception {
        TestUser me = newUser();
        final TestUser partner = newUser();
        final String conversationId = upload(Constants.UPLOAD_RECORD_URL, "access_key",
                partner.accessKey, "conversation_id", "-1", "partner_id", me.id(), "duration", "3")
                .getJSONObject("record").getString("conversation_id");
        // Asks the server, as the partner, whether me is online in their conversation.
        final Callable<Boolean> online = () -> request(partner, "entered_conversation",
                "conversation_id", conversationId).getJSONObject("partner")
                .getString("is_online").equals("1");
        logInApp(me);
        ActivityController<MainActivty> main = Robolectric.buildActivity(MainActivty.class).setup();
        idleUntil("enter_app", online);

        // a screen change: resumed before the timer fires, the user stays online
        main.pause().resume();
        // The 3-second sleep lets delayed work come due before the looper runs it, and the user
        // must still be online.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(online.call());

        // A pause that is left alone must take the user offline, and the following resume must
        // bring them back.
        main.pause();
        idleUntil("exit_app", () -> !online.call());
        main.resume();
        idleUntil("enter_app again", online);
    }
}

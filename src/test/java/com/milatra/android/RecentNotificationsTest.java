/*
 * Checks that a follow made on the server by one user reaches the other user's recent
 * notifications tab as a single row reading the follower's nickname plus " started following you".
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class RecentNotificationsTest extends AppTestBase {

    @Test
    public void recentsShowThatSomeoneFollowedMe() throws Exception {
        TestUser me = newUser();
        TestUser fan = newUser();
        request(fan, "follow_user", "followed_user_id", me.id());
        logInApp(me);
        final MainActivty main = startMain();
        // Tab index 4 is the one whose top fragment holds the recent notifications list looked up
        // below.
        main.getTabHost().setCurrentTab(4);
        final ListView list = (ListView) topFragment(main).getView()
                .findViewById(R.id.recentNotificationsListView);
        idleUntil("the notification", () -> list.getChildCount() == 1);
        assertEquals(fan.nickname + " started following you",
                ((TextView) list.getChildAt(0).findViewById(R.id.dataTxt)).getText().toString());
    }
}

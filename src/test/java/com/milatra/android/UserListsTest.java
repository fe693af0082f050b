/*
 * A Robolectric test of user rows in the likers list. A fan and the logged-in user both like
 * another user's tone through direct requests, and the list is then pushed onto the main activity.
 * Each row's follow button updates its label and follower count at once and syncs with the server.
 * A row's picture opens the partner profile, or the user's own profile for their own row.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milatra.android.tab3.MyProfileFragment;
import com.milatra.android.utils.Constants;

import org.junit.Test;

public class UserListsTest extends AppTestBase {

    /**
     * getChildAt only sees laid-out children, so callers first wait until the list's child count
     * is right.
     */
    private static TextView in(ListView list, int row, int id) {
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    @Test
    public void userRowsFollowUnfollowAndOpenProfiles() throws Exception {
        final TestUser me = newUser();
        TestUser author = newUser();
        final TestUser fan = newUser();
        String tone = upload(Constants.REQUESTS_URL, "request", "post_tone", "access_key",
                author.accessKey, "parent_id", "-1", "duration", "2", "label", "", "hashtag", "")
                .getJSONObject("tone").getString("id");
        // The fan likes first; the list then shows the fan in row 0 and me in row 1.
        request(fan, "like_tone", "tone_id", tone);
        request(me, "like_tone", "tone_id", tone);
        logInApp(me);
        final MainActivty main = startMain();
        final LikersFragment likers = new LikersFragment();
        Bundle args = new Bundle();
        args.putString("toneId", tone);
        likers.setArguments(args);
        main.pushFragments(likers);
        idleUntil("the likers", () -> likers.usersListView != null
                && likers.usersListView.getChildCount() == 2);
        ListView rows = likers.usersListView;
        assertEquals(fan.nickname, in(rows, 0, R.id.userNickname).getText().toString());
        // My own row has no follow button.
        assertEquals(View.GONE, in(rows, 1, R.id.userFollowBtn).getVisibility());

        assertEquals("+  FOLLOW", in(rows, 0, R.id.userFollowBtn).getText().toString());
        in(rows, 0, R.id.userFollowBtn).performClick();
        // Label and count change locally at once; the server is checked separately afterwards.
        assertEquals("\u2713  FOLLOWING", in(rows, 0, R.id.userFollowBtn).getText().toString());
        assertEquals("1", in(rows, 0, R.id.numUserFollowers).getText().toString());
        idleUntil("followed on the server", () -> "1".equals(followers(me, fan)));
        in(rows, 0, R.id.userFollowBtn).performClick();
        idleUntil("unfollowed on the server", () -> "0".equals(followers(me, fan)));
        assertEquals("+  FOLLOW", in(rows, 0, R.id.userFollowBtn).getText().toString());
        assertEquals("0", in(rows, 0, R.id.numUserFollowers).getText().toString());

        rows.getChildAt(0).findViewById(R.id.userImageView).performClick();
        idleUntil("the fan's profile", () -> topFragment(main) instanceof PartnerProfileFragment
                && ((PartnerProfileFragment) topFragment(main)).fullProfile != null);
        assertEquals(fan.nickname,
                ((PartnerProfileFragment) topFragment(main)).fullProfile.user.getNickname());
        main.onBackPressed();
        idleUntil("the likers again", () -> topFragment(main) == likers);
        // My own picture opens MyProfileFragment instead of the partner screen.
        rows.getChildAt(1).findViewById(R.id.userImageView).performClick();
        idleUntil("my profile", () -> topFragment(main) instanceof MyProfileFragment
                && ((MyProfileFragment) topFragment(main)).fullProfile != null);
        assertEquals(me.nickname,
                ((MyProfileFragment) topFragment(main)).fullProfile.user.getNickname());
    }
}

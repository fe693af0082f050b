/*
 * Tests the partner profile screen and the followers and following lists against the test server.
 * openProfile builds PartnerProfileFragment from the user's id and picture path, pushes it, and
 * waits until fullProfile is filled. The tests cover the counts and tones shown, follow toggling,
 * the picture viewer, and recording after failed sends. They also cover an unknown or failing
 * profile request, and the user lists reached from a profile, where menu clicks must act only on
 * the screen on top.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.milatra.android.utils.Constants;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ProfileTest extends AppTestBase {

    /** Pushes the user's profile as the conversation's action bar does, and waits for it. */
    private static PartnerProfileFragment openProfile(MainActivty main, TestUser user)
            throws Exception {
        final PartnerProfileFragment profile = new PartnerProfileFragment();
        Bundle args = new Bundle();
        args.putString("userId", user.id());
        // imageUri is read from the user's json, so a caller that replaces json, as the first test
        // does, changes what the profile receives.
        args.putString("imageUri", user.json.getString("profile_picture_path"));
        profile.setArguments(args);
        main.pushFragments(profile);
        idleUntil("the profile", () -> profile.fullProfile != null);
        return profile;
    }

    @Test
    @Config(shadows = RecordsTest.FailingRecorder.class)
    public void partnerProfileShowsCountsAndTonesFollowsPictureAndRecord() throws Exception {
        TestUser me = newUser();
        TestUser partner = newUser();
        TestUser fan = newUser();
        // The picture change is uploaded first and partner.json is then reloaded, so
        // profile_picture_path holds the new path for openProfile and the viewer check.
        upload(Constants.REQUESTS_URL, "request", "change_profile_picture",
                "access_key", partner.accessKey);
        partner.json = request(partner, "full_profile", "profile_user_id", partner.id())
                .getJSONObject("user_result").getJSONObject("user");
        upload(Constants.REQUESTS_URL, "request", "post_tone", "access_key", partner.accessKey,
                "parent_id", "-1", "duration", "2", "label", "", "hashtag", "hello");
        // fan is the partner's only follower, so the counts start at 1 tone, 1 follower and 0
        // following.
        request(fan, "follow_user", "followed_user_id", partner.id());
        logInApp(me);
        final MainActivty main = startMain();
        final PartnerProfileFragment profile = openProfile(main, partner);

        assertEquals(partner.nickname, profile.nicknameTxt.getText().toString());
        assertEquals("1", profile.numTonesTxt.getText().toString());
        assertEquals("1", profile.numFollowersTxt.getText().toString());
        assertEquals("0", profile.numFollowingTxt.getText().toString());
        assertEquals(1, profile.adapter.getCount());
        assertEquals(partner.nickname, profile.adapter.getItem(0).userNickname);

        // The same menu item toggles the follow. Its title flips to unfollow and back, while the
        // server's follower count reads 2 and then 1.
        shadowOf(main).clickMenuItem(R.id.action_follow);
        idleUntil("followed", () -> "unfollow".equals(profile.followItem.getTitle().toString()));
        assertEquals("2", followers(me, partner));
        shadowOf(main).clickMenuItem(R.id.action_follow);
        idleUntil("unfollowed", () -> "follow".equals(profile.followItem.getTitle().toString()));
        assertEquals("1", followers(me, partner));

        // The picture click starts ImageViewer with the path under ImageUri. The viewer is then
        // built from that intent to check that its URL ends in image_path and the path.
        profile.profilePicture.performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        String picture = partner.json.getString("profile_picture_path");
        assertEquals(picture, viewer.getStringExtra("ImageUri"));
        ImageViewer imageViewer = Robolectric.buildActivity(ImageViewer.class, viewer).setup().get();
        String url = ((NetworkImageView) imageViewer.findViewById(R.id.imageViewerImage))
                .getImageURL();
        assertTrue(url.endsWith("image_path=" + picture));

        // After RecordsTest.failedSends has run against the upload path, with the recorder
        // shadowed through @Config, the profile must still be on top before a real recording is
        // made.
        RecordsTest.failedSends(server, "/upload_record.php", main, profile.getView(),
                profile.uploadButton);
        assertEquals(profile, topFragment(main));
        holdToRecord(main, profile.getView(), profile.uploadButton);
        idleUntil("the conversation", () -> topFragment(main) instanceof RecordsFragment);
        assertEquals(partner.id(), topFragment(main).getArguments().getString("partnerUserId"));
        // On the partner's side exactly one conversation must exist, and its partner must be me.
        JSONArray conversations = request(partner, "get_all_updates", "conversation_ids", "-1",
                "record_ids", "-1").getJSONArray("conversations");
        assertEquals(1, conversations.length());
        assertEquals(me.id(), conversations.getJSONObject(0).getJSONObject("partner").getString("id"));
    }

    @Test
    public void aProfileTheServerCannotGiveTakesItsSpinnerAway() throws Exception {
        logInApp(newUser());
        final MainActivty main = startMain();
        TestUser unknown = newUser();
        // Replacing the id makes openProfile ask for a user the server is expected not to have.
        // The spinner must then be closed and the nickname left empty.
        unknown.json.put("id", "999999");
        PartnerProfileFragment profile = openProfile(main, unknown);
        assertFalse(profile.ringProgressDialog.isShowing());
        assertEquals("", profile.nicknameTxt.getText().toString());

        server.setFailing("full_profile", true);
        // A second fragment gets the same arguments while full_profile fails. Its dialog is null
        // until it is created, so the check tests for null before reading isShowing.
        final PartnerProfileFragment failed = new PartnerProfileFragment();
        failed.setArguments(profile.getArguments());
        main.pushFragments(failed);
        idleUntil("the spinner gone", () -> failed.ringProgressDialog != null
                && !failed.ringProgressDialog.isShowing());
    }

    private static String firstRowNickname(final MainActivty main, final Class<?> screen)
            throws Exception {
        // Waits until the top screen is of the given class and its list has at least one laid-out
        // row, then returns row 0's nickname.
        idleUntil("the list", () -> screen.isInstance(topFragment(main))
                && ((ListView) topFragment(main).getView().findViewById(R.id.usersListView))
                .getChildCount() > 0);
        ListView list = (ListView) topFragment(main).getView().findViewById(R.id.usersListView);
        return ((TextView) list.getChildAt(0).findViewById(R.id.userNickname)).getText().toString();
    }

    @Test
    public void followersAndFollowingListsShowTheUsersAndMenuTapsReachOnlyTheTopScreen()
            throws Exception {
        final TestUser me = newUser();
        TestUser partner = newUser();
        final TestUser fan = newUser();
        TestUser idol = newUser();
        // fan follows partner, partner follows idol, and me follows both partner and fan. This
        // gives partner the followers fan and me and the single followed user idol.
        request(fan, "follow_user", "followed_user_id", partner.id());
        request(partner, "follow_user", "followed_user_id", idol.id());
        request(me, "follow_user", "followed_user_id", partner.id());
        request(me, "follow_user", "followed_user_id", fan.id());
        logInApp(me);
        final MainActivty main = startMain();
        PartnerProfileFragment profile = openProfile(main, partner);

        profile.followersRowLayout.performClick();
        assertEquals(fan.nickname, firstRowNickname(main, FollowersFragment.class));
        ListView list = (ListView) topFragment(main).getView().findViewById(R.id.usersListView);
        // Tapping the fan's picture pushes the fan's profile above the followers list and the
        // partner's profile.
        list.getChildAt(0).findViewById(R.id.userImageView).performClick();
        idleUntil("the fan's profile", () -> topFragment(main) instanceof PartnerProfileFragment
                && ((PartnerProfileFragment) topFragment(main)).fullProfile != null);
        // The follow item belongs to fan's profile, and me already follows fan, so the click
        // unfollows fan. The partner's profile below must not act on it, which the unchanged count
        // of 2 checks after a short wait.
        shadowOf(main).clickMenuItem(R.id.action_follow);
        idleUntil("the fan unfollowed", () -> "0".equals(followers(me, fan)));
        Thread.sleep(300);
        assertEquals("2", followers(me, partner));
        // Two Backs pop the fan's profile and then the followers list.
        main.onBackPressed();
        main.onBackPressed();
        idleUntil("the profile", () -> topFragment(main) == profile);
        profile.followingRowLayout.performClick();
        assertEquals(idol.nickname, firstRowNickname(main, FollowingFragment.class));
    }
}

/*
 * Tests the Profile tab for the logged-in user and its settings screen against the test server.
 * openTab selects tab 3 and waits for the profile data, and tapSetting clicks settings rows by
 * preference key. The first test checks the counts and that the nickname and blocked-users rows
 * start their activities. It then runs the full picture change: pick, crop, upload, and the new
 * path kept in Globals, in shared preferences and in the image URL. The second test adds a hashtag
 * to a tone through the long-press dialog and checks it on the server.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.milatra.android.tab3.MyProfileFragment;
import com.milatra.android.tab3.SettingsFragment;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.Globals;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class MyProfileTest extends AppTestBase {

    private static ProfileFragment openTab(final MainActivty main) throws Exception {
        main.getTabHost().setCurrentTab(3);
        final ProfileFragment profile = (MyProfileFragment) topFragment(main);
        // fullProfile stays null until the profile request has answered.
        idleUntil("my profile", () -> profile.fullProfile != null);
        return profile;
    }

    /** Taps the settings row of the preference with this key. */
    private static void tapSetting(ListView list, String key) {
        // Rows are matched by key rather than position, and a key with no row clicks nothing.
        // getChildAt(i) relies on every row being laid out, which the caller's wait for three
        // children provides.
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
    }

    @Test
    public void myProfileAndItsSettingsChangePictureNicknameAndBlockedUsers() throws Exception {
        TestUser me = newUser();
        TestUser fan = newUser();
        request(fan, "follow_user", "followed_user_id", me.id());
        logInApp(me);
        final MainActivty main = startMain();
        final ProfileFragment profile = openTab(main);
        assertEquals(me.nickname, profile.nicknameTxt.getText().toString());
        assertEquals("0", profile.numTonesTxt.getText().toString());
        // fan follows me and no tones were posted, so the counts read 0 tones and 1 follower.
        assertEquals("1", profile.numFollowersTxt.getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        idleUntil("the settings", () -> topFragment(main) instanceof SettingsFragment);
        ListView list = (ListView) topFragment(main).getView().findViewById(android.R.id.list);
        idleUntil("the settings rows", () -> list.getChildCount() == 3);
        tapSetting(list, "changeNickname");
        assertEquals(ChangeNicknameActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapSetting(list, "blockedUsers");
        assertEquals(BlockListActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tapSetting(list, "changeProfilePicture");
        // Robolectric only records the pick request, so its result is fed back by hand with a PNG
        // written to the cache dir.
        assertEquals(Crop.REQUEST_PICK, shadowOf(main).getNextStartedActivityForResult().requestCode);
        File picked = new File(main.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        main.onActivityResult(Crop.REQUEST_PICK, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        // Setting up CropImageActivity with the app's crop intent runs the crop. Its result code
        // and intent are then handed back as the crop result.
        ShadowActivity cropped = shadowOf(
                Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get());
        main.onActivityResult(Crop.REQUEST_CROP, cropped.getResultCode(), cropped.getResultIntent());

        // The picture path held in LOGGED_USER is waited on until it is non-empty, which it
        // becomes once the upload has answered.
        idleUntil("the new picture", () -> !Globals.LOGGED_USER.getProfilePicturePath().isEmpty());
        // The path the server stored must equal the one in memory, the one under userProfilePath
        // in the Milatra prefs, and the end of the profile image URL.
        String path = request(me, "full_profile", "profile_user_id", me.id())
                .getJSONObject("user_result").getJSONObject("user").getString("profile_picture_path");
        assertEquals(path, Globals.LOGGED_USER.getProfilePicturePath());
        assertEquals(path, main.getSharedPreferences("Milatra", Context.MODE_PRIVATE)
                .getString("userProfilePath", null));
        assertTrue(profile.profilePicture.getImageURL().endsWith("image_path=" + path));
    }

    @Test
    public void longPressOnMyToneAddsAHashtag() throws Exception {
        TestUser me = newUser();
        // Posts a tone directly with the post_tone request, with empty label and hashtag.
        String tone = upload(Constants.REQUESTS_URL, "request", "post_tone", "access_key",
                me.accessKey, "parent_id", "-1", "duration", "2", "label", "", "hashtag", "")
                .getJSONObject("tone").getString("id");
        logInApp(me);
        final ProfileFragment profile = openTab(startMain());
        // Two children are expected, and the tone's row is the one at index 1, which is where the
        // long press goes.
        idleUntil("my tone", () -> profile.listView.getChildCount() == 2);

        profile.listView.getChildAt(1).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String name = unique("tag");
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        final LinearLayout hashtags = (LinearLayout) profile.listView.getChildAt(1)
                .findViewById(R.id.hashtagsLayout);
        idleUntil("the hashtag on the row", () -> hashtags.getChildCount() == 1);
        // The server must list exactly this one tone under the new hashtag.
        JSONArray tagged = request(me, "hashtag_tones", "hashtag", name).getJSONArray("tones");
        assertEquals(1, tagged.length());
        assertEquals(tone, tagged.getJSONObject(0).getString("id"));
    }
}

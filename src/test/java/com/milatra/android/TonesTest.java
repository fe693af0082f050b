/*
 * Robolectric tests of tone rows, run against the test server. Tones are posted directly as
 * another user, and the logged-in app finds their rows on the Featured tab. A hashtag link opens
 * the hashtag list, where a tone recorded from the menu is posted under that hashtag. Other tests
 * play rows from the download cache, toggle likes that sync to the server, and open likers and
 * responds. The last tests switch players between rows and recover from failed downloads or files
 * that will not play. Server state is checked through its log and direct requests, and the
 * adapter's private player through reflection.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milatra.android.adapters.TonesAdapter;
import com.milatra.android.model.Tone;
import com.milatra.android.tab0.FeaturedTonesFragment;
import com.milatra.android.tab0.HashtagTonesFragment;
import com.milatra.android.tab2.NewConversationFragment;
import com.milatra.android.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

public class TonesTest extends AppTestBase {

    /** A new tone (parent "-1") or a respond, posted by this user's app; its tone JSON. */
    static JSONObject postTone(TestUser user, String parentId, String hashtag) throws Exception {
        // A parent id of "-1" makes a new tone, and any other id makes a respond to it. The
        // returned object carries at least "id" and "path".
        return upload(Constants.REQUESTS_URL, "request", "post_tone", "access_key", user.accessKey,
                "parent_id", parentId, "duration", "3", "label", "", "hashtag", hashtag)
                .getJSONObject("tone");
    }

    /** The Featured tab's row of this tone among the home tones. */
    static View homeToneRow(MainActivty main, String toneId) throws Exception {
        // Tab 0 must be current so that topFragment answers the Featured fragment.
        main.getTabHost().setCurrentTab(0);
        final FeaturedTonesFragment tab = (FeaturedTonesFragment) topFragment(main);
        // Loading is asynchronous; once more than one entry is listed, the adapter is scanned by
        // id.
        idleUntil("the home tones", () -> tab.listView.getCount() > 1);
        for (int i = 0; i < tab.tonesAdapter.getCount(); i++) {
            if (tab.tonesAdapter.getItem(i).id.equals(toneId)) {
                // A fresh row built from the adapter with no convertView, not one of the list's
                // children; tests keep this view and click it directly.
                return tab.tonesAdapter.getView(i, null, tab.listView);
            }
        }
        // fail throws, so the null return is never reached.
        fail("no row for tone " + toneId);
        return null;
    }

    /** The player an adapter holds now (its field is not public). */
    static MediaPlayer player(Class<?> adapterClass, Object adapter) throws Exception {
        // Reads the field at call time, so it answers whichever player the adapter holds at that
        // moment; the name must match the adapter's field.
        Field field = adapterClass.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(adapter);
    }

    /** Makes the player refuse this file, as it refuses a file that is not audio. */
    static void unplayable(MainActivty main, File file) {
        // From now on setDataSource throws for this source. The key is a URI built from the
        // absolute path, so it only matches if the app opens the file by that same path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(main,
                Uri.parse(file.getAbsolutePath())), new IOException("not audio"));
    }

    private static ListView hashtagTones(MainActivty main) {
        Fragment top = topFragment(main);
        // Null while any other fragment is on top, so idle conditions can poll it safely.
        return top instanceof HashtagTonesFragment ? ((HashtagTonesFragment) top).listView : null;
    }

    private static int likesOnServer(TestUser user, String tag) throws Exception {
        // Reads the first tone of the hashtag; the callers' hashtags each hold a single tone.
        return request(user, "hashtag_tones", "hashtag", tag).getJSONArray("tones")
                .getJSONObject(0).getInt("likes_count");
    }

    private int downloads() {
        int n = 0;
        // Matches the request name with spaces on both sides, so each download_tone request in the
        // server log counts once.
        for (String line : server.log()) {
            n += line.contains(" download_tone ") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void addToneFromAHashtagPostsItUnderThatHashtag() throws Exception {
        TestUser me = newUser();
        TestUser bob = newUser();
        final String tag = unique("tag");
        String bobsTone = postTone(bob, "-1", tag).getString("id");
        logInApp(me);
        final MainActivty main = startMain();
        // The row's first hashtag view is the link for the tone's own tag.
        View link = ((ViewGroup) homeToneRow(main, bobsTone).findViewById(R.id.hashtagsLayout))
                .getChildAt(0);
        assertEquals("#" + tag, ((TextView) link).getText().toString());
        link.performClick();
        idleUntil("the hashtag's tone", () -> hashtagTones(main) != null
                && hashtagTones(main).getCount() == 1);

        // The menu item on the hashtag screen opens the recorder with that hashtag as an argument.
        shadowOf(main).clickMenuItem(R.id.action_addToneHashtag);
        idleUntil("the recording screen", () -> topFragment(main) instanceof NewConversationFragment);
        Fragment record = topFragment(main);
        assertEquals(tag, record.getArguments().getString("hashtag"));
        holdToRecord(main, record.getView(), record.getView().findViewById(R.id.uploadButton));
        idleUntil("back at the hashtag", () -> hashtagTones(main) != null);
        JSONArray tones = request(bob, "hashtag_tones", "hashtag", tag).getJSONArray("tones");
        assertEquals(2, tones.length());
        // My tone, posted later, is listed first.
        assertEquals(me.id(), tones.getJSONObject(0).getString("user_id"));

        main.onBackPressed();
        idleUntil("the featured tab", () -> topFragment(main) instanceof FeaturedTonesFragment);
        // The old row view, still held from before, opens the hashtag again and makes it reload
        // with both tones.
        link.performClick();
        idleUntil("the hashtag's two tones", () -> hashtagTones(main) != null
                && hashtagTones(main).getCount() == 2);
        assertEquals(me.nickname, ((Tone) hashtagTones(main).getItemAtPosition(0)).userNickname);
    }

    @Test
    public void toneRowPlaysFromItsCacheLikesOnceHeardAndOpensLikersAndResponds() throws Exception {
        TestUser me = newUser();
        final TestUser bob = newUser();
        final String tag = unique("row");
        String id = postTone(bob, "-1", tag).getString("id");
        logInApp(me);
        final MainActivty main = startMain();
        View row = homeToneRow(main, id);
        final TextView likes = (TextView) row.findViewById(R.id.txtNumLikes);
        final TextView plays = (TextView) row.findViewById(R.id.txtNumPlays);
        View like = row.findViewById(R.id.likeImageView);
        // A like before the tone has been heard is ignored, so the count stays 0.
        like.performClick(); // not heard yet
        assertEquals("0", likes.getText().toString());

        int downloadsBefore = downloads();
        // The first play downloads the file into the app's files directory as tone_<id>.m4a.
        row.findViewById(R.id.playRecordImage).performClick();
        idleUntil("the first play", () -> plays.getText().toString().equals("1"));
        assertTrue(new File(main.getFilesDir(), "tone_" + id + ".m4a").exists());
        // Lets the first playback finish before playing again.
        idleFor(2500);
        row.findViewById(R.id.playRecordImage).performClick();
        idleUntil("the second play", () -> plays.getText().toString().equals("2"));
        // The second play is served from the cache: only one download was added.
        assertEquals(downloadsBefore + 1, downloads());

        // The count changes at once in the row, while the server only catches up later, hence the
        // idle waits.
        like.performClick();
        assertEquals("1", likes.getText().toString());
        idleUntil("the like on the server", () -> likesOnServer(bob, tag) == 1);
        like.performClick();
        assertEquals("0", likes.getText().toString());
        idleUntil("the unlike on the server", () -> likesOnServer(bob, tag) == 0);
        like.performClick();
        idleUntil("the like again", () -> likesOnServer(bob, tag) == 1);

        row.findViewById(R.id.toneLikesLayout).performClick();
        idleUntil("the likers", () -> topFragment(main) instanceof LikersFragment
                && ((LikersFragment) topFragment(main)).usersListView.getCount() == 1);
        ListView likers = ((LikersFragment) topFragment(main)).usersListView;
        View liker = likers.getAdapter().getView(0, null, likers);
        assertEquals(me.nickname,
                ((TextView) liker.findViewById(R.id.userNickname)).getText().toString());

        main.onBackPressed();
        idleUntil("the featured tab", () -> topFragment(main) instanceof FeaturedTonesFragment);
        row.findViewById(R.id.toneRespondsLayout).performClick();
        idleUntil("the responds screen", () -> topFragment(main) instanceof RespondsFragment);
    }

    @Test
    public void playingAnotherRowResetsTheFirstAndEndsWithoutAThrow() throws Exception {
        TestUser me = newUser();
        TestUser bob = newUser();
        JSONObject first = postTone(bob, "-1", unique("a"));
        JSONObject second = postTone(bob, "-1", unique("b"));
        logInApp(me);
        MainActivty main = startMain();
        for (JSONObject tone : new JSONObject[]{first, second}) {
            // An empty file at the tone's path counts as cached, so playing skips the download.
            new File(main.getFilesDir(), tone.getString("path")).createNewFile(); // on disk
        }
        final View firstRow = homeToneRow(main, first.getString("id"));
        final View secondRow = homeToneRow(main, second.getString("id"));
        TextView firstDuration = (TextView) firstRow.findViewById(R.id.durationTxt);
        String fullLength = firstDuration.getText().toString();

        firstRow.findViewById(R.id.playRecordImage).performClick();
        idleUntil("the first tone playing",
                () -> drawable(firstRow, R.id.playRecordImage) == R.drawable.pause_record);
        MediaPlayer firstPlayer = player(TonesAdapter.class,
                ((FeaturedTonesFragment) topFragment(main)).tonesAdapter);
        SeekBar firstProgress = (SeekBar) firstRow.findViewById(R.id.seekBar);
        int progress = firstProgress.getProgress();
        // Steps 1 ms at a time until the progress has just ticked, so the switch happens right
        // after a tick.
        while (firstProgress.getProgress() == progress) {
            idleFor(1); // until the first row has just ticked, as the new tone is ready at once
        }
        secondRow.findViewById(R.id.playRecordImage).performClick();
        idleFor(100);
        assertEquals(R.drawable.pause_record, drawable(secondRow, R.id.playRecordImage));
        assertEquals(R.drawable.play_record, drawable(firstRow, R.id.playRecordImage));
        // The first row's duration text goes back to the full length.
        assertEquals(fullLength, firstDuration.getText().toString());
        // Switching rows releases the first player, which leaves its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).getState()); // released
        idleFor(2500); // the second tone ends
        assertEquals(R.drawable.play_record, drawable(secondRow, R.id.playRecordImage));
    }

    @Test
    public void aToneThatFailsToLoadOrPlayLeavesItsRowUsable() throws Exception {
        TestUser me = newUser();
        TestUser bob = newUser();
        JSONObject tone = postTone(bob, "-1", unique("f"));
        logInApp(me);
        MainActivty main = startMain();
        View row = homeToneRow(main, tone.getString("id"));
        final View play = row.findViewById(R.id.playRecordImage);

        // the download fails: the spinner goes, the button works again
        server.setFailing("download_tone", true);
        play.performClick();
        idleUntil("the failed download", () -> play.isEnabled());
        assertEquals(View.GONE, row.findViewById(R.id.progressBarLoadTone).getVisibility());
        // Restored so that the next step can use the server normally.
        server.setFailing("download_tone", false);

        // the cached file is not audio: no crash, the file is dropped, the button works again
        File file = new File(main.getFilesDir(), tone.getString("path"));
        file.createNewFile();
        unplayable(main, file);
        // Handled synchronously: the button is enabled and the bad file is deleted right after the
        // click.
        play.performClick();
        assertTrue(play.isEnabled());
        assertFalse(file.exists());
    }
}

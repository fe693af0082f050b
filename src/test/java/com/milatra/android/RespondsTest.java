package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.milatra.android.adapters.RespondsAdapter;
import com.milatra.android.model.Tone;
import com.milatra.android.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RespondsTest extends AppTestBase {

    @Test
    @Config(shadows = RecordsTest.FailingRecorder.class)
    public void respondsScreenShowsTheTreeByDayPlaysAndPostsAResponse() throws Exception {
        final TestUser me = newUser();
        TestUser bob = newUser();
        TestUser carol = newUser();
        // A parent of "-1" makes a top-level tone; carol's post names this id as its parent and so
        // becomes its respond.
        final String id = TonesTest.postTone(bob, "-1", unique("resp")).getString("id");
        JSONObject respond = TonesTest.postTone(carol, id, "");
        logInApp(me);
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<MainActivty> controller =
                Robolectric.buildActivity(MainActivty.class).setup();
        final MainActivty main = controller.get();
        TonesTest.homeToneRow(main, id).findViewById(R.id.toneRespondsLayout).performClick();
        idleUntil("the responds screen", () -> topFragment(main) instanceof RespondsFragment);
        View screen = topFragment(main).getView();
        StickyListHeadersListView list =
                (StickyListHeadersListView) screen.findViewById(R.id.recordsListView);
        final StickyListHeadersAdapter adapter = list.getAdapter();
        idleUntil("the tone and its respond", () -> adapter.getCount() == 2);

        // one day header, the day of the last respond
        String day = new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                        .parse(respond.getString("date")));
        // Built with a null convertView; both items share one header id, so a single header covers
        // the tone and the respond and shows the day of carol's respond.
        View header = adapter.getHeaderView(0, null, list.getWrappedList());
        assertEquals(day, ((TextView) header.findViewById(R.id.text1)).getText().toString());
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));

        // play carol's respond: downloaded, then heard
        adapter.getView(1, null, list.getWrappedList()).findViewById(R.id.playRecordImage)
                .performClick();
        idleUntil("the respond heard", () -> "1".equals(request(me, "tones_tree_list", "tone_id",
                id).getJSONArray("tones").getJSONObject(1).getString("user_heard")));
        // The downloaded file is kept in the files directory under the respond's path.
        assertTrue(new File(main.getFilesDir(), respond.getString("path")).exists());
        idleFor(2500);

        holdToRecord(main, screen, screen.findViewById(R.id.uploadButton));
        idleUntil("my respond in the list", () -> adapter.getCount() == 3);
        // My respond is appended as item 2 in the adapter and as the tree's third entry, with the
        // tone as its parent_id.
        assertEquals(me.id(), ((Tone) adapter.getItem(2)).userId);
        JSONArray tree = request(me, "tones_tree_list", "tone_id", id).getJSONArray("tones");
        assertEquals(3, tree.length());
        assertEquals(me.id(), tree.getJSONObject(2).getString("user_id"));
        assertEquals(id, tree.getJSONObject(2).getString("parent_id"));

        // Here the failing request is "post_tone", and the adapter stays at 3 items.
        RecordsTest.failedSends(server, "post_tone", main, screen,
                screen.findViewById(R.id.uploadButton));
        assertEquals(3, adapter.getCount());

        // the tone's download fails: the spinner goes, the button works again
        server.setFailing("download_tone", true);
        // A fresh row view bound to item 0; holding it lets every click and check below use the
        // same views.
        final View tone = adapter.getView(0, null, list.getWrappedList());
        final View play = tone.findViewById(R.id.playRecordImage);
        play.performClick();
        idleUntil("the failed download", () -> play.isEnabled());
        assertEquals(View.GONE, tone.findViewById(R.id.progressBarLoadRecord).getVisibility());
        server.setFailing("download_tone", false);

        // switching from the playing respond to the tone releases the respond's player
        View respondRow = adapter.getView(1, null, list.getWrappedList());
        respondRow.findViewById(R.id.playRecordImage).performClick();
        idleFor(100);
        // Read after the respond starts, so switching to the tone can be shown to release that
        // player into the END state.
        MediaPlayer respondPlayer = TonesTest.player(RespondsAdapter.class, adapter);
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(respondPlayer).getState());
        idleUntil("the tone playing", () -> drawable(tone, R.id.playRecordImage)
                == R.drawable.pause_record);

        // the screen pauses: the player is released; back on it, a tap plays the tone again
        MediaPlayer tonePlayer = TonesTest.player(RespondsAdapter.class, adapter);
        // Pausing releases the tone's player; after resume, a tap must build a new player and show
        // the pause image again.
        controller.pause().resume();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tonePlayer).getState());
        play.performClick();
        idleFor(100);
        assertEquals(R.drawable.pause_record, drawable(tone, R.id.playRecordImage));

        // the cached respond is not audio: no crash, the file is dropped, the button works again
        idleFor(2500);
        File file = new File(main.getFilesDir(), respond.getString("path"));
        TonesTest.unplayable(main, file);
        // As on the records screen, checked with no idling: the button is enabled and the file
        // deleted right after the click.
        respondRow.findViewById(R.id.playRecordImage).performClick();
        assertTrue(respondRow.findViewById(R.id.playRecordImage).isEnabled());
        assertFalse(file.exists());
    }

    @Test
    public void theOwnersPictureComingAfterBackDoesNoHarm() throws Exception {
        TestUser me = newUser();
        TestUser bob = newUser();
        upload(Constants.REQUESTS_URL, "request", "change_profile_picture",
                "access_key", bob.accessKey);
        String id = TonesTest.postTone(bob, "-1", unique("late")).getString("id");
        logInApp(me);
        final MainActivty main = startMain();
        View row = TonesTest.homeToneRow(main, id);
        // The lock is held while the screen opens and closes, so the owner's picture answer is
        // handled only after Back and must do no harm.
        synchronized (serverLock()) {
            row.findViewById(R.id.toneRespondsLayout).performClick();
            idleUntil("the responds screen", () -> topFragment(main) instanceof RespondsFragment);
            main.onBackPressed();
            idleFor(1000); // the closing animation: the screen is gone
        }
        idleUntilAnswered();
    }
}

package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.milatra.android.model.Tone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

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
        final String id = TonesTest.postTone(bob, "-1", unique("resp")).getString("id");
        JSONObject respond = TonesTest.postTone(carol, id, "");
        logInApp(me);
        final MainActivty main = startMain();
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
        View header = adapter.getHeaderView(0, null, list.getWrappedList());
        assertEquals(day, ((TextView) header.findViewById(R.id.text1)).getText().toString());
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));

        // play carol's respond: downloaded, then heard
        adapter.getView(1, null, list.getWrappedList()).findViewById(R.id.playRecordImage)
                .performClick();
        idleUntil("the respond heard", () -> "1".equals(request(me, "tones_tree_list", "tone_id",
                id).getJSONArray("tones").getJSONObject(1).getString("user_heard")));
        assertTrue(new File(main.getFilesDir(), respond.getString("path")).exists());
        idleFor(2500);

        holdToRecord(main, screen, screen.findViewById(R.id.uploadButton));
        idleUntil("my respond in the list", () -> adapter.getCount() == 3);
        assertEquals(me.id(), ((Tone) adapter.getItem(2)).userId);
        JSONArray tree = request(me, "tones_tree_list", "tone_id", id).getJSONArray("tones");
        assertEquals(3, tree.length());
        assertEquals(me.id(), tree.getJSONObject(2).getString("user_id"));
        assertEquals(id, tree.getJSONObject(2).getString("parent_id"));

        RecordsTest.failedSends(server, "post_tone", main, screen,
                screen.findViewById(R.id.uploadButton));
        assertEquals(3, adapter.getCount());
    }
}

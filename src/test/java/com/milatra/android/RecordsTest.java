/*
 * Drives a conversation screen against the stub server. One user uploads a record to another, who
 * logs in, opens the synced conversation and works through playing, a failed download, an
 * unplayable cached file, recording and sending, failed sends, highlighting, reporting, sharing,
 * presence and blocking. The helpers share the static main activity, so each test assigns it
 * before calling open, row or partnerState. FailingRecorder shadows MediaRecorder with a static
 * flag that makes start throw, and failedSends pairs it with the server's failing switch to check
 * that the send button recovers without uploading. The second test holds the server lock while it
 * opens and leaves the screen, so the picture answer named in the test comes only after Back.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.milatra.android.model.Record;
import com.milatra.android.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.StubServer;

public class RecordsTest extends AppTestBase {

    /**
     * Static because the static helpers read it; each test sets it from startMain before using
     * them.
     */
    private static MainActivty main;

    /** Taps the only conversation in the list and waits for its screen. */
    private static RecordsFragment open(ListView conversations) throws Exception {
        // Rows exist only after layout, and getChildAt(0) is null before that.
        idleFor(100); // layout
        // Position 0 with id 0 fires the item click listener as a tap on the first row would.
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        // Opening is asynchronous, so the cast below relies on RecordsFragment already being on
        // top.
        idleUntil("the conversation", () -> topFragment(main) instanceof RecordsFragment);
        return (RecordsFragment) topFragment(main);
    }

    /**
     * The sticky-headers view wraps a plain ListView: rows are read from getWrappedList, while
     * count reads the adapter, which holds every record, not only the rows laid out.
     */
    private static StickyListHeadersListView list(RecordsFragment records) {
        return (StickyListHeadersListView) records.getView().findViewById(R.id.recordsListView);
    }

    private static View row(RecordsFragment records, int position) {
        // Lays the list out again so that a row fetched after a click or an update reflects the
        // current state.
        idleFor(100); // layout
        return list(records).getWrappedList().getChildAt(position);
    }

    private static int count(RecordsFragment records) {
        return list(records).getAdapter().getCount();
    }

    /**
     * Reads the partner's presence text from the action bar's custom view, such as "online" or a
     * text starting with "last seen ".
     */
    private static String partnerState() {
        return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.txtState))
                .getText().toString();
    }

    /** A flag of a record as the server has it. */
    private static String server(TestUser user, String recordId, String flag) throws Exception {
        // "-1" for both id lists asks for every update, the value the local database gives when it
        // knows no ids.
        JSONArray records = request(user, "get_all_updates", "conversation_ids", "-1",
                "record_ids", "-1").getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getString("id").equals(recordId)) {
                return records.getJSONObject(i).getString(flag);
            }
        }
        // Null rather than an exception, so a caller testing "1".equals(...) keeps waiting while
        // the record is not yet listed.
        return null;
    }

    private static String latestDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Joins message and title with "|" so callers can match the message with startsWith and
        // the title with endsWith; with no dialog at all it gives "", which matches neither.
        return dialog == null ? "" : shadowOf(dialog).getMessage() + "|" + shadowOf(dialog).getTitle();
    }

    /** A recorder whose start fails while fail is set, as when the microphone is busy. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Static so the test can flip it without reaching the shadow instance; failedSends clears
         * it in a finally block so a throw cannot leave later recordings failing.
         */
        static boolean fail;

        @Implementation
        @Override
        protected void start() {
            if (fail) {
                // Thrown before super.start(), so the shadow's own start never runs while the flag
                // is set.
                throw new IllegalStateException("start failed");
            }
            super.start();
        }
    }

    private static int logged(StubServer server, String upload) {
        // Counts server log lines containing the upload text, so three matching lines give 3;
        // failedSends compares this count before and after an attempt.
        int n = 0;
        for (String line : server.log()) {
            n += line.contains(upload) ? 1 : 0;
        }
        return n;
    }

    /**
     * Two sends that fail: the server answers the upload (this path or request) with an error,
     * then the recorder does not start while the file of the earlier recording is still there.
     * Each time the button is ready again, and the second sends nothing.
     */
    static void failedSends(StubServer server, String upload, Activity activity, View root,
            final View button) throws Exception {
        // The button is ready again only when it is enabled and shows this idle label.
        final String idle = activity.getString(R.string.sendVoiceMessage);
        // The cast means callers must pass a button that is a TextView.
        final TextView text = (TextView) button;
        server.setFailing(upload, true);
        holdToRecord(activity, root, button);
        // The first failure reaches the server and gets an error answer; the wait passes only once
        // both the enabled state and the label have come back.
        idleUntil("ready after the failed upload", () -> button.isEnabled()
                && idle.equals(text.getText().toString()));
        server.setFailing(upload, false);
        // Taken after the switch is turned off, so any request from the next press would succeed
        // and show up in the count.
        int sent = logged(server, upload);
        FailingRecorder.fail = true;
        try {
            // With the recorder failing, this press must end without an upload; the finally block
            // clears the flag even if holdToRecord throws.
            holdToRecord(activity, root, button);
        } finally {
            FailingRecorder.fail = false;
        }
        idleUntil("ready after the failed start", () -> button.isEnabled()
                && idle.equals(text.getText().toString()));
        // Equal counts prove that the failed start sent nothing, even though the server would now
        // have accepted it.
        assertEquals(sent, logged(server, upload));
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void conversationPlaysSendsHighlightsReportsSharesAndBlocks() throws Exception {
        final TestUser me = newUser();
        final TestUser bob = newUser();
        // Bob uploads with conversation_id -1 and partner_id set to me, which leaves me one
        // conversation to sync; the "record" object supplies the id, date and file_name used
        // below.
        final JSONObject bobs = upload(Constants.UPLOAD_RECORD_URL + "?conversation_id=-1&duration=3"
                + "&partner_id=" + me.id() + "&access_key=" + bob.accessKey).getJSONObject("record");
        final String bobsId = bobs.getString("id");
        logInApp(me);
        server.setFailing("download_record", true); // not fetched ahead either
        main = startMain();
        final Fragment tab = main.getFragmentManager().findFragmentByTag("Conversations");
        final ListView conversations = (ListView) tab.getView().findViewById(R.id.conversationsListView);
        idleUntil("the synced conversation", () -> conversations.getAdapter().getCount() == 1);

        // bob is offline: last seen; his record under its day's header
        final RecordsFragment[] records = {open(conversations)};
        idleUntil("presence", () -> partnerState().startsWith("last seen "));
        assertEquals(1, count(records[0]));
        // The expected header text is the record's server date reparsed and printed in "MMMM dd,
        // yyyy" form with US month names.
        String day = new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(bobs.getString("date")));
        assertEquals(day, ((TextView) row(records[0], 0).findViewById(R.id.text1)).getText().toString());

        // the download fails: the spinner goes, the button works again
        row(records[0], 0).findViewById(R.id.playRecordImage).performClick();
        // Waiting on the enabled play image and then checking that the spinner is GONE covers both
        // halves of the recovery.
        idleUntil("the failed download",
                () -> row(records[0], 0).findViewById(R.id.playRecordImage).isEnabled());
        assertEquals(View.GONE,
                row(records[0], 0).findViewById(R.id.progressBarLoadRecord).getVisibility());
        server.setFailing("download_record", false);

        // play bob's record: downloaded, heard on the server, mic status heard
        row(records[0], 0).findViewById(R.id.playRecordImage).performClick();
        // The server reports heard as the string "1"; server() returns null until the record is
        // listed, which "1".equals tolerates.
        idleUntil("heard on the server", () -> "1".equals(server(bob, bobsId, "heard")));
        assertEquals(R.drawable.mic_heard, drawable(row(records[0], 0), R.id.micStatusImage));

        // the cached file turns out unplayable: no crash, the file is dropped, the button works
        idleFor(2500);
        // The cached file sits in the app's files directory under the record's file_name from the
        // server.
        File file = new File(main.getFilesDir(), bobs.getString("file_name"));
        TonesTest.unplayable(main, file);
        row(records[0], 0).findViewById(R.id.playRecordImage).performClick();
        // Checked right after the click with no idling, so the failure path must re-enable the
        // button and delete the file synchronously.
        assertTrue(row(records[0], 0).findViewById(R.id.playRecordImage).isEnabled());
        assertFalse(file.exists());

        // record and send
        holdToRecord(main, records[0].getView(), records[0].getView().findViewById(R.id.uploadButton));
        // The sent record raises the adapter count to 2, and bob's own server view lists 2 records
        // as well.
        idleUntil("the sent record", () -> count(records[0]) == 2);
        assertEquals(2, request(bob, "get_all_updates", "conversation_ids", "-1", "record_ids", "-1")
                .getJSONArray("records").length());
        // Failed sends on the records screen use the upload path "/upload_record.php"; the count
        // staying at 2 shows that neither failure added a row.
        failedSends(server, "/upload_record.php", main, records[0].getView(),
                records[0].getView().findViewById(R.id.uploadButton));
        assertEquals(2, count(records[0]));

        // highlight bob's record, see only the highlights, Back shows all again
        pickFromContextMenu(row(records[0], 0), "Highlight");
        // Item 0 is bob's record; the highlight is checked in the model, on the server as "1", and
        // as the highlighted partner bubble drawable.
        idleUntil("highlighted", () -> ((Record) list(records[0]).getAdapter().getItem(0))
                .getIsHighlighted());
        assertEquals("1", server(me, bobsId, "is_highlighted"));
        assertEquals(R.drawable.bubble_partner_highlighted, shadowOf(row(records[0], 0)
                .findViewById(R.id.bubbleLayout).getBackground()).getCreatedFromResId());
        // The highlights item filters the list down to 1 record; Back restores both records
        // without leaving the screen, which the topFragment check confirms.
        shadowOf(main).clickMenuItem(R.id.highlightsItem);
        assertEquals(1, count(records[0]));
        main.onBackPressed();
        assertEquals(2, count(records[0]));
        assertEquals(records[0], topFragment(main));

        // report twice
        pickFromContextMenu(row(records[0], 0), "Report");
        // The first report shows the success message; the second shows a dialog whose title is
        // matched at the end of latestDialogText.
        idleUntil("reported", () -> latestDialogText().startsWith("Record was successfully reported"));
        pickFromContextMenu(row(records[0], 0), "Report");
        idleUntil("already reported", () -> latestDialogText().endsWith("|Record is already reported"));

        // share: a chooser for the record's content uri
        pickFromContextMenu(row(records[0], 0), "Share");
        // Share starts a chooser wrapping an ACTION_SEND whose stream is a content uri under the
        // app's file provider authority, not a file path.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.milatra.android.fileprovider", uri.getAuthority());

        // bob comes online: opened again, the screen says so
        main.onBackPressed();
        idleUntil("the list", () -> topFragment(main) == tab);
        request(bob, "enter_app");
        open(conversations);
        idleUntil("online", () -> partnerState().equals("online"));

        // block bob: the screen closes, blocked on the server, gone from the list
        shadowOf(main).clickMenuItem(R.id.blockUserItem);
        idleUntil("the list", () -> topFragment(main) == tab);
        idleUntil("blocked", () -> conversations.getAdapter().getCount() == 0);
        assertEquals("1", request(me, "get_all_updates", "conversation_ids", "-1", "record_ids", "-1")
                .getJSONArray("conversations").getJSONObject(0).getString("is_blocked"));
    }

    @Test
    public void thePartnersPictureComingAfterBackDoesNoHarm() throws Exception {
        TestUser me = newUser();
        TestUser bob = newUser();
        // Giving bob a profile picture first means that opening the conversation asks the server
        // for the partner's picture.
        upload(Constants.REQUESTS_URL, "request", "change_profile_picture",
                "access_key", bob.accessKey);
        upload(Constants.UPLOAD_RECORD_URL + "?conversation_id=-1&duration=3&partner_id=" + me.id()
                + "&access_key=" + bob.accessKey);
        logInApp(me);
        main = startMain();
        final ListView conversations = (ListView) main.getFragmentManager()
                .findFragmentByTag("Conversations").getView().findViewById(R.id.conversationsListView);
        idleUntil("the synced conversation", () -> conversations.getAdapter().getCount() == 1);
        // Open and Back both run inside the server lock, and idleUntilAnswered runs after it, so
        // the picture answer is handled once the screen is gone; the test passes if nothing
        // throws.
        synchronized (serverLock()) {
            open(conversations);
            main.onBackPressed();
            idleFor(1000); // the closing animation: the screen is gone
        }
        idleUntilAnswered();
    }
}

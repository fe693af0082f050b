/*
 * Tests how the app handles push messages while MainActivty runs or after it has gone to the
 * background. push sends the receive broadcast with string extras, checks that GcmIntentService
 * was started, and calls that service's onHandleIntent directly. The tests then inspect the open
 * conversation, the local database, posted notifications and Volley's request queue. start keeps
 * the ActivityController in a field so that toBackground can pause and stop that same activity.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.app.AppController;
import com.milatra.android.model.Record;
import com.milatra.android.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PushTest extends AppTestBase {

    private ActivityController<MainActivty> controller;

    /** The push stand-in's broadcast; the receiver must start GcmIntentService, which then runs. */
    private static void push(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory("com.milatra.android");
        // The extras come in key and value pairs, so the count passed must be even.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so only after idling it is the started
        // service recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The service runs on this thread, so its work is done when push returns. The final idle
        // runs whatever it posted to the main looper.
        Robolectric.buildService(GcmIntentService.class, started).create().get()
                .onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** partner's app uploads a voice message; "-1" starts a conversation with me. */
    private static String uploadFrom(TestUser partner, String conversationId, TestUser me)
            throws Exception {
        // With -1 the server makes a new conversation and its id is returned. Otherwise the new
        // record's own id is returned.
        return upload(Constants.UPLOAD_RECORD_URL, "conversation_id", conversationId,
                "duration", "3", "partner_id", me.id(), "access_key", partner.accessKey)
                .getJSONObject("record").getString(conversationId.equals("-1")
                        ? "conversation_id" : "id");
    }

    private MainActivty start(TestUser me) throws Exception {
        logInApp(me);
        controller = Robolectric.buildActivity(MainActivty.class).setup();
        return controller.get();
    }

    /** Opens the (only) conversation from the Conversations tab. */
    private RecordsFragment openConversation(final MainActivty main) throws Exception {
        main.getTabHost().setCurrentTab(1);
        final ListView list = (ListView) topFragment(main).getView()
                .findViewById(R.id.conversationsListView);
        idleUntil("the conversation row", () -> list.getAdapter().getCount() == 1);
        // The row is built from the adapter because the list may not have laid it out yet; index 0
        // is the single conversation.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idleUntil("the conversation", () -> topFragment(main) instanceof RecordsFragment);
        return (RecordsFragment) topFragment(main);
    }

    private void toBackground() throws Exception {
        controller.pause().stop();
        // wasInBackground is waited on until it turns true, so later pushes find the app flagged
        // as in the background.
        idleUntil("the transition timer", () -> AppController.getInstance().wasInBackground);
    }

    private static List<Notification> notifications() {
        // Lists every notification posted so far in the test.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Reads the records the app stored locally for the conversation, not the server's copy.
     */
    private static List<String> storedRecordIds(String conversationId) {
        List<String> ids = new ArrayList<String>();
        for (Record r : MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication())
                .getRecords(conversationId, new ArrayList<Record>())) {
            ids.add(r.getId());
        }
        return ids;
    }

    @Test
    public void newRecordPushStoresAndShowsTheRecordAndNotifiesInTheBackground() throws Exception {
        TestUser me = newUser();
        TestUser partner = newUser();
        final String conversationId = uploadFrom(partner, "-1", me);
        RecordsFragment records = openConversation(start(me));
        final StickyListHeadersListView list = (StickyListHeadersListView) records.getView()
                .findViewById(R.id.recordsListView);
        assertEquals(1, list.getAdapter().getCount());

        String second = uploadFrom(partner, conversationId, me);
        // In the foreground this push fetches, stores and shows the record with no notification.
        // After toBackground the same push still stores it but posts New voice message.
        push("push_type", "1", "conversation_id", conversationId);
        idleUntil("the new record on screen", () -> list.getAdapter().getCount() == 2);
        assertTrue(storedRecordIds(conversationId).contains(second));
        assertTrue(notifications().isEmpty());

        toBackground();
        final String third = uploadFrom(partner, conversationId, me);
        push("push_type", "1", "conversation_id", conversationId);
        idleUntil("the notification", () -> !notifications().isEmpty());
        assertEquals("New voice message",
                shadowOf(notifications().get(0)).getContentText().toString());
        assertTrue(storedRecordIds(conversationId).contains(third));
    }

    @Test
    public void presencePushesChangeThePartnerStateOfTheOpenConversation() throws Exception {
        TestUser me = newUser();
        TestUser partner = newUser();
        uploadFrom(partner, "-1", me);
        MainActivty main = start(me);
        openConversation(main);
        final TextView state = (TextView) main.getActionBar().getCustomView()
                .findViewById(R.id.txtState);
        // The state starts as last seen, from the conversation's own load, before any push changes
        // it.
        idleUntil("the partner's state", () -> state.getText().toString().startsWith("last seen"));

        // Push types 2, 4, 5 and 3 for the partner set the state to online, recording..., online,
        // and then last seen. The last one formats last_seen_date as day, short month and hours
        // and minutes, dropping the seconds.
        push("push_type", "2", "user_id", partner.id());
        assertEquals("online", state.getText().toString());
        push("push_type", "4", "user_id", partner.id());
        assertEquals("recording...", state.getText().toString());
        push("push_type", "5", "user_id", partner.id());
        assertEquals("online", state.getText().toString());
        push("push_type", "3", "user_id", partner.id(), "last_seen_date", "2020-01-02 03:04:05");
        assertEquals("last seen 2 Jan at 03:04", state.getText().toString());
        // another user's presence leaves it alone
        push("push_type", "4", "user_id", me.id());
        assertEquals("last seen 2 Jan at 03:04", state.getText().toString());
    }

    @Test
    public void refreshPushSyncsOnlyInTheForeground() throws Exception {
        TestUser me = newUser();
        TestUser partner = newUser();
        start(me);
        final MySQLiteHelper db = MySQLiteHelper.getInstance(RuntimeEnvironment.getApplication());

        final String first = uploadFrom(partner, "-1", me);
        // In the foreground this push makes the app sync, and the new conversation's id must
        // appear among the stored ids, which come back joined by commas.
        push("push_type", "6");
        idleUntil("the new conversation stored", () -> Arrays.asList(
                db.getFormattedConversationIds().split(",")).contains(first));

        toBackground();
        TestUser other = newUser();
        uploadFrom(other, "-1", me);
        // In the background the same push must queue no get_all_updates request and leave only the
        // first conversation stored.
        push("push_type", "6");
        assertEquals(0, pendingRequests("get_all_updates"));
        assertEquals(first, db.getFormattedConversationIds());
    }

    /** Requests of that name the app has sent and not yet got an answer for. */
    private static int pendingRequests(final String name) throws Exception {
        // mRequestQueue is private and is read by reflection. cancelAll is used only to visit each
        // queued request: the filter always returns false, so nothing is cancelled.
        Field field = AppController.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        final int[] count = {0};
        ((RequestQueue) field.get(AppController.getInstance())).cancelAll(
                new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        try {
                            // The body must contain the request name followed by &, so a name that
                            // is a prefix of another does not count. For example, get_all would
                            // not match a get_all_updates request.
                            if (new String(request.getBody(), "UTF-8")
                                    .contains("request=" + name + "&")) {
                                count[0]++;
                            }
                        } catch (AuthFailureError | java.io.UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        return false;
                    }
                });
        return count[0];
    }

    @Test
    public void globalMessagePushPostsANotification() throws Exception {
        // This runs with no activity started, and exactly one notification must be posted carrying
        // the android_message text.
        push("push_type", "7", "android_message", "Maintenance tonight");
        assertEquals(1, notifications().size());
        assertEquals("Maintenance tonight",
                shadowOf(notifications().get(0)).getContentText().toString());
    }
}

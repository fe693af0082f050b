/*
 * Shared setup and helpers for app tests run under Robolectric. startServerAndReset starts a
 * StubServer on the port of Constants.SERVER_URL and clears the static singletons and login
 * globals that the app keeps between tests; clearLogin undoes injected failures and the login
 * afterwards. Other users are created and act through plain HttpURLConnection posts. The app under
 * test is driven on the main looper with idleUntil, idleFor and the click, drag and context-menu
 * helpers. Tests call newUser and logInApp before starting a screen that needs a login.
 */
package com.milatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.app.AppController;
import com.milatra.android.model.User;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.Globals;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server on loopback. Other users act through the
 * server's own HTTP requests, as their apps would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Never reset, so each unique call in a run gets a higher number than the one before.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Started anew before every test; clearLogin calls clearFailing on it afterwards.
     */
    protected StubServer server;


    /** A user made on the server: registered, activated through the logged link, logged in. */
    public static class TestUser {
        public String email;
        /**
         * The same password for every test user, sent both at registration and at login.
         */
        public String password = "secret12";
        public String nickname;
        public String accessKey;
        /**
         * The user object from the login answer; id() reads its "id", and logInApp builds the
         * app's User from it.
         */
        public JSONObject json;

        public String id() throws Exception {
            return json.getString("id");
        }
    }

    @Before
    public void startServerAndReset() throws Exception {
        // The port comes from the app's own base URL, so the stub listens exactly where the app's
        // requests go.
        server = StubServer.start(new URL(Constants.SERVER_URL).getPort());
        // every sound and recording "plays" for 2 s
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Duration 2000 ms and no preparation delay, so the timing in holdToRecord can
                // count on sounds ending after 2 s.
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // Nulling these static singletons makes the app build new ones inside this test, instead
        // of reusing a database helper or event bus tied to an earlier test's application.
        setStatic(MySQLiteHelper.class, "mInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        Globals.ACCESS_KEY_VALUE = null;
        Globals.LOGGED_USER = null;
    }

    @After
    public void clearLogin() {
        server.clearFailing();
        Globals.ACCESS_KEY_VALUE = null;
        Globals.LOGGED_USER = null;
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A private field's value. */
    private static Object get(Object owner, String name) throws Exception {
        // Looks only in the object's own class, not in its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** While a test holds this lock, the server answers nothing (a slow network). */
    protected Object serverLock() throws Exception {
        // Read from the server's private handlers field; tests synchronize on the returned object.
        return get(server, "handlers");
    }

    /** Runs the main looper until every request the app sent is answered and delivered. */
    protected static void idleUntilAnswered() throws Exception {
        // The queue is AppController's private field, read by reflection.
        final RequestQueue queue = (RequestQueue) get(AppController.getInstance(), "mRequestQueue");
        idleUntil("the answers", () -> {
            // The filter is asked about every request the queue still holds; open[0] only grows,
            // so the filter never returns true, and zero means nothing is in flight or waiting for
            // delivery.
            final int[] open = {0};
            queue.cancelAll(request -> ++open[0] < 0); // counts, cancels none
            return open[0] == 0;
        });
    }

    /** Runs the main looper until the condition holds (Volley and EventBus answer through it). */
    protected static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
        // Ten seconds in all, with a 20 ms sleep between rounds, so about 500 checks before the
        // test fails; the sleep lets Volley's network threads post their answers to the main
        // looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Runs before each check, so answers posted since the last round are delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the sounds and timers of the next few seconds run. */
    protected static void idleFor(long millis) {
        // Advances the looper's clock by this much and runs the delayed tasks that fall due;
        // nothing waits in real time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    protected static String unique(String prefix) {
        // Example: prefix "u" with the counter at 7 gives "u7" plus four characters of a random
        // UUID; the counter keeps names apart within a run, and the UUID part keeps them apart
        // across runs against the same server.
        return prefix + COUNTER.incrementAndGet() + UUID.randomUUID().toString().substring(0, 4);
    }

    // ---- the server, as other users' apps reach it ----

    protected static JSONObject post(String url, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        // keyValues holds name and value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException, and a null key or value throws from URLEncoder. The
        // trailing '&' stays in the body.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // getInputStream throws IOException on an HTTP error status, so only a successful answer
        // is parsed.
        return new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
    }

    /** A request to REQUESTS_URL as this user. */
    protected static JSONObject request(TestUser user, String request, String... keyValues)
            throws Exception {
        // Four extra slots hold the request and access_key pairs, placed before the caller's
        // pairs; for example, request(me, "full_profile", "profile_user_id", id) posts three
        // pairs.
        String[] all = new String[keyValues.length + 4];
        all[0] = "request";
        all[1] = request;
        all[2] = "access_key";
        all[3] = user.accessKey;
        System.arraycopy(keyValues, 0, all, 4, keyValues.length);
        return post(Constants.REQUESTS_URL, all);
    }

    /** A multipart upload of a few bytes of "audio" as this user. */
    protected static JSONObject upload(String url, String... keyValues) throws Exception {
        String boundary = "b" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + keyValues[i] + "\"\r\n\r\n" + keyValues[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        // The file part always has the name "file" and the filename "300.m4a", with four fixed
        // bytes as its content.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
                + "filename=\"300.m4a\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes("UTF-8"));
        body.write(new byte[]{1, 2, 3, 4});
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        out.write(body.toByteArray());
        out.close();
        return new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The buffer is never empty, so read returns at least one byte or -1 at the end; the test
        // > 0 therefore stops only at end of stream.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** The user's followers count, as the server's full_profile tells it to me. */
    protected static String followers(TestUser me, TestUser user) throws Exception {
        return request(me, "full_profile", "profile_user_id", user.id())
                .getJSONObject("statistics_result").getJSONObject("statistics")
                .getString("followers");
    }

    /** Registers, activates through the link the server logs, and logs in. */
    protected TestUser newUser() throws Exception {
        TestUser user = new TestUser();
        user.nickname = unique("u");
        user.email = user.nickname + "@example.com";
        JSONObject registered = post(Constants.REQUESTS_URL, "request", "register_new_user",
                "email", user.email, "password", user.password, "nickname", user.nickname);
        // Registration must answer "successful-activation-required"; the activation link is then
        // fetched before logging in.
        assertEquals("successful-activation-required", registered.getString("result"));
        // Only the fetch matters; its body is read and dropped.
        read(new URL(activationLink(user.email)).openStream());
        // An empty device token and device_type "2" are sent; the answer's access key and user are
        // kept for request and logInApp.
        JSONObject login = post(Constants.LOGIN_URL, "email", user.email,
                "password", user.password, "deviceToken", "", "device_type", "2");
        assertEquals("successful", login.getString("result"));
        user.accessKey = login.getString("access_key");
        user.json = login.getJSONObject("user");
        return user;
    }

    protected String activationLink(String email) {
        String link = null;
        for (String line : server.log()) {
            int at = line.indexOf("http");
            // The "&" after the email keeps one address from matching a longer one that starts
            // with it; the last matching line wins, and null comes back when no line matches.
            if (line.contains("activate.php?email=" + email + "&") && at >= 0) {
                link = line.substring(at).trim();
            }
        }
        return link;
    }

    /** The app's own login state, as LoginActivty sets it after a successful login. */
    protected static void logInApp(TestUser user) throws Exception {
        // Sets the globals directly, without a login request, so the screen started next sends
        // this user's access key.
        Globals.ACCESS_KEY_VALUE = user.accessKey;
        Globals.LOGGED_USER = new User(user.json);
    }

    // ---- the app ----

    protected static MainActivty startMain() {
        ActivityController<MainActivty> controller = Robolectric.buildActivity(MainActivty.class);
        // setup runs the activity through create, start, resume and visible, so its views exist
        // when this returns.
        return controller.setup().get();
    }

    /** Taps the view showing exactly this text (the screens' buttons have no ids). */
    protected static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        // findViewsWithText matches any view whose text contains the string, ignoring case, so the
        // loop clicks only the first view whose text is exactly equal.
        activity.getWindow().getDecorView().findViewsWithText(views, text,
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                return;
            }
        }
        fail("no view showing " + text);
    }

    /** Waits for the screen this activity starts next. */
    protected static Intent nextScreen(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil("the next screen", () ->
                (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The message of the alert dialog on screen, or null. */
    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed latest dialog counts as none, so the message of an earlier alert that has
        // closed is not returned.
        return dialog != null && dialog.isShowing()
                ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** The drawable resource an image view of this row shows. */
    protected static int drawable(View row, int id) {
        // The shadow records the resource id the drawable was built from, so rows can be compared
        // by resource.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static Fragment topFragment(Activity activity) {
        // The fragment currently placed in the tab content container, or null when none is there.
        return activity.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** A drag event of the given action, as the system delivers it during hold-to-record. */
    protected static DragEvent dragEvent(int action) throws Exception {
        // DragEvent has no public constructor, so the private one is used and the action is
        // written into mAction; every other field keeps its default.
        Constructor<DragEvent> constructor = DragEvent.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        DragEvent event = constructor.newInstance();
        Field field = DragEvent.class.getDeclaredField("mAction");
        field.setAccessible(true);
        field.setInt(event, action);
        return event;
    }

    /**
     * Hold-to-record as a user does it: long press the button (start sound, then the recorder
     * starts), speak (the recorder's file), then let go: the system sends ACTION_DRAG_STARTED and,
     * on release, ACTION_DRAG_ENDED to the screen.
     */
    protected static void holdToRecord(Activity activity, View root, View uploadButton)
            throws Exception {
        uploadButton.performLongClick();
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED));
        // 2.5 s covers the 2 s start sound set up in startServerAndReset, so the recorder has
        // started before the file is written.
        idleFor(2500);
        // Four bytes are written to 300.m4a in the activity's files directory before the release.
        OutputStream out = new java.io.FileOutputStream(
                new java.io.File(activity.getFilesDir(), "300.m4a"));
        out.write(new byte[]{5, 6, 7, 8});
        out.close();
        // Three more seconds of recording pass before the release, and the 100 ms after it let the
        // end of the drag be handled.
        idleFor(3000);
        root.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_ENDED));
        idleFor(100);
    }

    /**
     * A long press on a list row opens its context menu (a dialog); the user picks the item with
     * this title.
     */
    protected static void pickFromContextMenu(View row, String title) {
        row.showContextMenu();
        // Robolectric shows the context menu as an alert dialog, so the latest alert is that menu;
        // items are matched on their toString.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no context menu item " + title);
    }
}

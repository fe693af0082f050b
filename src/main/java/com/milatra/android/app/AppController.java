/*
 * The Application object holds one Volley queue and one bitmap cache for the whole app. It tracks
 * whether any screen is in front by starting a timer when a screen pauses and stopping it when one
 * resumes, and it sends every server call through newParams and sendRequest. getAllUpdates and
 * createRecordsRequest write server data into MySQLiteHelper, download missing audio through
 * downloadRecord, then post EventBus events that the screens reload on. wasInBackground is written
 * by the timer thread and by resume, and it decides whether a new record raises a notification.
 */
package com.milatra.android.app;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.R;
import com.milatra.android.SplashActivity;
import com.milatra.android.model.Conversation;
import com.milatra.android.model.Record;
import com.milatra.android.utils.ByteArrayRequest;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Application: one Volley queue and image loader for the whole app, the foreground/background
 * state, and the requests that keep the local database in step with the server.
 */
public class AppController extends Application {

    /**
     * Every queued request is tagged with this value, and it also prefixes the error logs.
     */
    public static final String TAG = AppController.class.getSimpleName();

    // A pause longer than this without a resume means the app went to the background.
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * Because the id is fixed, each new notification replaces the one already shown instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate, which runs before any activity, so getInstance is non-null once a screen
     * exists.
     */
    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * The timer and its task are replaced on every start and cancelled on stop.
     */
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;

    // True until a screen is shown: the process starts with no screen in front.
    public boolean wasInBackground = true;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Created lazily and under the lock, so concurrent callers share one queue. It uses the
     * application context, so the queue does not keep an activity alive.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Built once on first use, sharing the same request queue as every other request.
     */
    public synchronized ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // An eighth of the memory, counted in kilobytes
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
                    (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    // Volley passes its own cache key here as url, and on a miss it queues a
                    // network request.
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * Called when a screen pauses. If no screen resumes within the transition time, the app is in
     * the background and the user goes offline.
     */
    public void startActivityTransitionTimer() {
        // A daemon thread, so a pending timer never keeps the process alive.
        mActivityTransitionTimer = new Timer(true);
        // The task runs on the timer's thread, not the main thread, if no resume cancels it within
        // 2000 ms.
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                // This is set before the exit request, so a record push handled from now on raises
                // a notification.
                wasInBackground = true;
                createExitRequest();
            }
        };
        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    // Called when a screen resumes.
    public void stopActivityTransitionTimer() {
        if (mActivityTransitionTimerTask != null) {
            // Cancelling both the task and the timer ends the timer's thread, so a quick pause and
            // resume sends no exit request.
            mActivityTransitionTimerTask.cancel();
        }
        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }
        // Set to false on every resume, so records that arrive while a screen is shown are not
        // notified.
        wasInBackground = false;
    }

    // The user becomes online
    public void createEnterRequest() {
        // With no access key nobody is logged in, so nothing is sent.
        if (Globals.ACCESS_KEY_VALUE != null) {
            sendRequest(newParams("enter_app"), null);
        }
    }

    // The user becomes offline
    public void createExitRequest() {
        if (Globals.ACCESS_KEY_VALUE != null) {
            sendRequest(newParams("exit_app"), null);
        }
    }

    // Tells the partner whether the user is recording a message to him.
    public void changeRecordingState(boolean isRecording, String partnerUserId) {
        Map<String, String> params = newParams("recording_state");
        params.put("partner_user_id", partnerUserId);
        // The server receives the state as the text "1" or "0".
        params.put("is_recording", isRecording ? "1" : "0");
        sendRequest(params, null);
    }

    /**
     * Fetches every conversation of the user and the records the database lacks, stores them,
     * downloads the missing audio files and tells the screens.
     */
    public void getAllUpdates() {
        final MySQLiteHelper db = MySQLiteHelper.getInstance(this);
        Map<String, String> params = newParams("get_all_updates");
        // The ids are joined with commas, the same form isKnownConversation splits, so the server
        // can tell which rows the device already has.
        params.put("conversation_ids", db.getFormattedConversationIds());
        params.put("record_ids", db.getFormattedRecordIds());

        sendRequest(params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any result other than "successful" is dropped silently, and the database and
                    // screens are left unchanged.
                    if (response.getString("result").equals("successful")) {
                        JSONArray conversations = response.getJSONArray("conversations");
                        for (int i = 0; i < conversations.length(); i++) {
                            Conversation conversation = new Conversation(conversations.getJSONObject(i));
                            // Known conversations are updated in place and new ones are inserted,
                            // so repeated updates never duplicate a row.
                            if (isKnownConversation(db, conversation.getId())) {
                                // updateConversation rewrites the archived flag too, so keep the
                                // local one.
                                conversation.setIsArchived(db.isArchived(conversation.getId()));
                                db.updateConversation(conversation);
                            } else {
                                db.insertConversation(conversation);
                            }
                        }

                        // Conversations that got new records
                        Set<String> updatedConversationIds = new LinkedHashSet<String>();
                        JSONArray records = response.getJSONArray("records");
                        for (int i = 0; i < records.length(); i++) {
                            Record record = new Record(records.getJSONObject(i));
                            db.insertRecord(record);
                            updatedConversationIds.add(record.getConversationId());
                        }

                        // Every stored record whose audio is not on disk yet
                        for (MySQLiteHelper.RecordIdAndPath record : db.getAllRecordPaths()) {
                            if (record.recordPath == null)
                                continue;
                            File recordFile = new File(getFilesDir(), record.recordPath);
                            if (!recordFile.exists()) {
                                downloadRecord(recordFile, record.recordId);
                            }
                        }

                        // Posted only after every database write, so subscribers that reload read
                        // the stored data.
                        EventBus.getDefault().post(new UserEvents.onUpdatedConversation());
                        for (String conversationId : updatedConversationIds) {
                            EventBus.getDefault().post(new UserEvents.onRecordUpdated(conversationId));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A new record push (extras "conversation_id"): fetches the conversation's new records, stores
     * and downloads them, posts the event and, in the background, shows a notification.
     */
    public void createRecordsRequest(final UserEvents.NotificationEvent event) {
        final MySQLiteHelper db = MySQLiteHelper.getInstance(this);
        // Only the conversation named in the push is queried, while all stored record ids are sent
        // so the server can leave out the ones already here.
        final String conversationId = event.extras.getString("conversation_id");
        Map<String, String> params = newParams("get_new_records");
        params.put("conversation_id", conversationId);
        params.put("record_ids", db.getFormattedRecordIds());

        sendRequest(params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("result").equals("successful")) {
                        JSONArray records = response.getJSONArray("records");
                        for (int i = 0; i < records.length(); i++) {
                            Record record = new Record(records.getJSONObject(i));
                            db.insertRecord(record);
                            // Each new record's audio is requested at once, with no check for an
                            // existing file.
                            downloadRecord(new File(getFilesDir(), record.getRecordPath()), record.getId());
                        }

                        // The first record of a new conversation: fetch the conversation itself.
                        if (!isKnownConversation(db, conversationId)) {
                            getAllUpdates();
                        }

                        // The push event is posted again only after its records are stored, so its
                        // subscribers find them in the database.
                        EventBus.getDefault().post(event);
                        EventBus.getDefault().post(new UserEvents.onRecordUpdated(conversationId));

                        // The notification is shown only when no screen is in front, meaning the
                        // transition timer fired or no screen has resumed since start.
                        if (wasInBackground) {
                            sendNotification("New voice message", conversationId, true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a system notification; tapping it starts the app, and opens the conversation when
     * openConversation is true.
     */
    public void sendNotification(String message, String conversationId, boolean openConversation) {
        // A tap starts at SplashActivity, which restores the saved login and passes conversationId
        // on to MainActivty.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (openConversation) {
            intent.putExtra("conversationId", conversationId);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap opens the conversation of the latest notification.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_microphone)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    // Downloads a record's audio into recordFile.
    public void downloadRecord(final File recordFile, final String recordId) {
        // The audio is fetched by record id with a POST, and the whole response body is written to
        // recordFile.
        ByteArrayRequest recordDownload = new ByteArrayRequest(Request.Method.POST, Constants.REQUESTS_URL,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        try {
                            // Any existing file at that path is overwritten.
                            FileOutputStream fs = new FileOutputStream(recordFile);
                            fs.write(response);
                            fs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On an error no file is created, so the next getAllUpdates finds the file missing
                // and asks for it again.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("request", "download_record");
                params.put("record_id", recordId);
                params.put("access_key", Globals.ACCESS_KEY_VALUE);
                return params;
            }
        };

        addToRequestQueue(recordDownload);
    }

    private boolean isKnownConversation(MySQLiteHelper db, String conversationId) {
        // The match is exact on whole ids: for "12,7,30", the id "7" is found but "3" and "1" are
        // not.
        return Arrays.asList(db.getFormattedConversationIds().split(",")).contains(conversationId);
    }

    // A request's params with its name and the access key
    private Map<String, String> newParams(String request) {
        // Every server call carries its request name and the current access key. Callers add their
        // own fields to the returned mutable map.
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", request);
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        return params;
    }

    // Posts the params to REQUESTS_URL; a null listener ignores the answer.
    private void sendRequest(Map<String, String> params, final Response.Listener<JSONObject> listener) {
        // A failure is only logged, and a null listener means the response is received and
        // ignored.
        CustomRequest req = new CustomRequest(Request.Method.POST, Constants.REQUESTS_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        addToRequestQueue(req);
    }
}

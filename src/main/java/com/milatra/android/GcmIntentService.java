package com.milatra.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.milatra.android.app.AppController;
import com.milatra.android.app.UserEvents;

import de.greenrobot.event.EventBus;

/**
 * Handles incoming GCM pushes on the IntentService worker thread; the "push_type" extra picks the
 * action.
 */
public class GcmIntentService extends IntentService {

    public static final String TAG = "IntentService";

    public GcmIntentService() {
        // Name given to the worker thread.
        super("GcmIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling but still reaches the wake-lock release at the end.
        if (!extras.isEmpty()) {
            /**
             * Filter messages based on message type; any message types
             * not handled here are ignored.
             */
            //only use GOOGLE_CLOUD_MESSAGES
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // "push_type" must be a decimal integer string; a missing or non-numeric value
                // throws NumberFormatException.
                int notification_type = Integer.parseInt(extras.getString("push_type"));
                switch (notification_type) {

                    // Record Received type :
                    case 1:
                        // Type 1 is handed to AppController rather than posted on EventBus.
                        UserEvents.NotificationEvent incomingNotification = new UserEvents.onRecordReceived(extras);
                        AppController.getInstance().createRecordsRequest(incomingNotification);
                        break;

                    // user list refresh type :
                    case 6:
                        // Type 6 refreshes only while the app is in the foreground; in background
                        // the push is dropped.
                        if (!AppController.getInstance().wasInBackground) {
                            AppController.getInstance().getAllUpdates();
                        }
                        break;

                    //global message type :
                    case 7:
                        // Type 7 becomes a system notification with the "android_message" text;
                        // nothing is posted on EventBus.
                        incomingNotification = new UserEvents.onGlobalNotificationReceived(extras);

                        // get android notification message
                        String androidMessage = incomingNotification.extras.getString("android_message");

                        // send android notification :
                        AppController.getInstance().sendNotification(androidMessage, "", false);

                        break;
                    // send an event for the fragment if its on foreground ( some notifications ):
                    case 2:
                        // user become online :
                        incomingNotification = new UserEvents.onUserBecameOnline(extras);
                        // Types 2 to 5 are only posted on EventBus; with no subscriber registered
                        // nothing else happens.
                        EventBus.getDefault().post(incomingNotification);
                        break;

                    case 3:
                        // user become offline :
                        incomingNotification = new UserEvents.onUserBecameOffline(extras);
                        EventBus.getDefault().post(incomingNotification);
                        break;
                    // user start recording :
                    case 4:
                        incomingNotification = new UserEvents.onUserStartedRecording(extras);
                        EventBus.getDefault().post(incomingNotification);
                        break;
                    // user stop recording:
                    case 5:
                        incomingNotification = new UserEvents.onUserStoppedRecording(extras);
                        EventBus.getDefault().post(incomingNotification);
                        break;

                    // Unknown push types are ignored but still logged below.
                    default:
                        break;
                }
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}

/*
 * Picks the first screen at launch. If an access key is stored, the user is rebuilt into Globals
 * and MainActivty starts, carrying any conversationId from a notification tap. If not, push
 * registration runs on a background thread and LoginActivty starts with the registration id.
 * Either way this activity finishes, so Back never returns to it.
 */
package com.milatra.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.milatra.android.model.User;
import com.milatra.android.utils.Globals;

import java.io.IOException;

/**
 * Launcher. A login saved by LoginActivty.saveLoginData is restored into Globals and the main
 * screen opens; otherwise the device registers for push messages and the login screen opens with
 * the registration id.
 */
public class SplashActivity extends Activity {

    // push sender id (the project number)
    private static final String SENDER_ID = "000000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same preferences file and keys as LoginActivty.saveLoginData.
        SharedPreferences sharedPrefrences = getSharedPreferences("Milatra", MODE_PRIVATE);
        // A null value, the default when nothing was saved, means nobody is logged in and sends
        // control to the registration branch.
        String accessKey = sharedPrefrences.getString("userAccessKey", null);

        if (accessKey != null) {

            // restore the logged user
            Globals.ACCESS_KEY_VALUE = accessKey;
            // Only id, nickname and picture path are saved, so the other User fields stay null in
            // this branch.
            User user = new User();
            user.setId(sharedPrefrences.getString("userId", null));
            user.setNickname(sharedPrefrences.getString("userNickName", null));
            user.setProfilePicturePath(sharedPrefrences.getString("userProfilePath", null));
            Globals.LOGGED_USER = user;

            // A notification names the conversation to open; MainActivty keeps it.
            Intent intent = new Intent(this, MainActivty.class);
            // The extra is null on a normal launch, and then no conversation is opened
            // automatically.
            intent.putExtra("conversationId", getIntent().getStringExtra("conversationId"));
            startActivity(intent);
            // Finishing here removes the splash screen from the back stack.
            finish();

        } else {

            // Registration is a blocking network call, so it runs off the main thread and the
            // login screen opens when it is done. On failure regid stays null and the login is
            // sent without a device token.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        // This call blocks until a registration id comes back or an IOException is
                        // thrown, which is why it is not run on the main thread.
                        return GoogleCloudMessaging.getInstance(SplashActivity.this)
                                .register(SENDER_ID);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String regid) {
                    // onPostExecute runs on the main thread after doInBackground returns, and it
                    // runs for both a real id and null.
                    Intent intent = new Intent(SplashActivity.this, LoginActivty.class);
                    intent.putExtra("regid", regid);
                    startActivity(intent);
                    finish();
                }
            }.execute();
        }
    }
}

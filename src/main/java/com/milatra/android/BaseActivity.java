/*
 * Reports foreground and background transitions to AppController: each pause starts its transition
 * timer, and each resume stops it, first firing an enter request when the controller reports the
 * app was in background.
 */
package com.milatra.android;

import android.app.Activity;

import com.milatra.android.app.AppController;

public class BaseActivity extends Activity {

    @Override
    public void onResume() {
        super.onResume();
        if (AppController.getInstance().wasInBackground)
        {
            //Do create Enter type here:
            AppController.getInstance().createEnterRequest();
        }

        AppController.getInstance().stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppController.getInstance().startActivityTransitionTimer();

    }

}

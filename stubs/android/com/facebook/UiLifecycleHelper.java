package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's UiLifecycleHelper (see Session): it keeps the screen's
 * StatusCallback registered for the screen from onCreate/onResume until onPause, so the screen's
 * LoginButton reports to it. The stand-in has no login screen and no saved session, so the
 * other calls do nothing.
 */
public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Only registers the callback, where the SDK's helper also restores or creates the active
     * session here.
     */
    public void onCreate(Bundle savedInstanceState) {
        Session.setCallback(activity, callback);
    }

    public void onResume() {
        Session.setCallback(activity, callback);
    }

    public void onPause() {
        Session.removeCallback(activity);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

package com.facebook;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the Facebook SDK's Session, which no package registry here serves. There is no
 * Facebook sign-in service: a session opens only when a stand-in access token is set in the
 * system property "milatra.facebook.token" (a setting for tries and tests); without it the
 * sign-in reports a closed session with no token. The screen's StatusCallback (registered
 * through UiLifecycleHelper) hears every state change.
 */
public class Session {

    /**
     * System property holding the stand-in access token.
     */
    public static final String TOKEN_PROPERTY = "milatra.facebook.token";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    // the StatusCallback of each screen, set by its UiLifecycleHelper
    private static final Map<Context, StatusCallback> callbacks =
            new WeakHashMap<Context, StatusCallback>();

    private final StatusCallback callback;
    private SessionState state;
    private String accessToken;

    private Session(StatusCallback callback) {
        this.callback = callback;
    }

    static void setCallback(Context context, StatusCallback callback) {
        callbacks.put(context, callback);
    }

    static void removeCallback(Context context) {
        callbacks.remove(context);
    }

    /**
     * Signs in for the screen context (LoginButton's press): opened with the stand-in token
     * when it is set, else closed with no token.
     */
    public static Session openActiveSession(Context context) {
        // Unlike the SDK's openActiveSession, which takes an activity and shows a login screen,
        // this one works at once: it sets the state straight to OPENED or CLOSED and calls the
        // screen's callback before returning.
        Session session = new Session(callbacks.get(context));
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token != null && token.length() > 0) {
            session.accessToken = token;
            session.changeState(SessionState.OPENED, null);
        } else {
            session.changeState(SessionState.CLOSED,
                    new Exception("Facebook sign-in is not available (no " + TOKEN_PROPERTY + ")"));
        }
        return session;
    }

    /**
     * Null once the session is closed.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        if (state != SessionState.CLOSED) {
            changeState(SessionState.CLOSED, null);
        }
    }

    private void changeState(SessionState newState, Exception exception) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, exception);
        }
    }
}

/*
 * Static login state: the access key goes into request params, and both fields stay null until a
 * login sets them.
 */
package com.milatra.android.utils;

import com.milatra.android.model.User;

/**
 * Login state shared by the whole app; set by the login screen or restored by the launcher.
 */
public class Globals {

    public static String ACCESS_KEY_VALUE;
    public static User LOGGED_USER;

    // There is no purchase code, so ads are never removed.
    public static boolean REMOVED_ADS = false;
}

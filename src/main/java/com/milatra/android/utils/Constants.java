/*
 * Builds every server endpoint from one base URL and keeps one shared Random for randInt.
 */
package com.milatra.android.utils;

import java.util.Random;

public class Constants {

    // The server base URL; the system property "milatra.server.url" overrides the local default.
    public static final String SERVER_URL = System.getProperty("milatra.server.url", "http://127.0.0.1:8765/");
    public static final String REQUESTS_URL = SERVER_URL + "requests.php";
    public static final String LOGIN_URL = SERVER_URL + "login.php";
    public static final String UPLOAD_RECORD_URL = SERVER_URL + "upload_record.php";

    private static final Random random = new Random();

    /**
     * A random int between min and max, both included.
     */
    public static int randInt(int min, int max) {
        // Example: randInt(3, 5) draws nextInt(3), which is 0 to 2, then adds 3; when max is below
        // min, nextInt gets a bound under 1 and throws IllegalArgumentException.
        return random.nextInt((max - min) + 1) + min;
    }
}

package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Play services' GoogleCloudMessaging (not served by any package registry here).
 * No push service is reached: register() hands out a registration id made on this device (the
 * package name and a random UUID, kept in the "gcm" preferences so it stays the same). A push is
 * a com.google.android.c2dm.intent.RECEIVE broadcast whose extras are the message.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * The "message_type" extra of a received push; a push without it is a message.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * The senderIds are ignored, and this never touches the network or throws, unlike the
     * library's blocking register, which fails with IOException when the service cannot be
     * reached.
     */
    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        String regid = prefs.getString("registration_id", null);
        if (regid == null) {
            regid = context.getPackageName() + ":" + UUID.randomUUID();
            prefs.edit().putString("registration_id", regid).commit();
        }
        return regid;
    }
}

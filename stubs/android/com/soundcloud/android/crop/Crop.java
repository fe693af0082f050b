package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Working replacement for the android-crop library's Crop builder, which no package registry
 * here serves. Written from its callers (MainActivty, SettingsFragment): pick an image, crop it
 * (square) into an output uri with CropImageActivity, and read the output back from the result.
 */
public class Crop {

    public static final int REQUEST_PICK = 0x2f01;
    public static final int REQUEST_CROP = 0x2f02;

    static final String EXTRA_SQUARE = "square";

    private final Intent cropIntent;

    public Crop(Uri source) {
        cropIntent = new Intent();
        cropIntent.setData(source);
    }

    public Crop output(Uri output) {
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return this;
    }

    public Crop asSquare() {
        // Stored as one boolean extra, where the library sets a 1:1 aspect ratio; only the
        // CropImageActivity here reads it.
        cropIntent.putExtra(EXTRA_SQUARE, true);
        return this;
    }

    /**
     * Starts CropImageActivity; the activity gets the result as REQUEST_CROP.
     */
    public void start(Activity activity) {
        cropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /**
     * The output uri of a REQUEST_CROP result.
     */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /**
     * Lets the user pick an image; the activity gets the result (data = the image uri) as
     * REQUEST_PICK.
     */
    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK);
    }
}

package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Working replacement for the android-crop library's crop screen, which no package registry here
 * serves. It shows nothing: it decodes the source image, crops the centred square (when asked
 * for a square), writes it as JPEG to the output uri and finishes with RESULT_OK and the output
 * uri, or with RESULT_CANCELED when the image cannot be read or written.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri source = intent.getData();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        try {
            InputStream in = getContentResolver().openInputStream(source);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                throw new IOException("cannot decode " + source);
            }

            // The library shows a box the user can move; here the centred square is cut at once.
            // For example, a 400×300 image gives size 300, starting at x 50, y 0.
            if (intent.getBooleanExtra(Crop.EXTRA_SQUARE, false)) {
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                        (bitmap.getHeight() - size) / 2, size, size);
            }

            // the output is a file: uri (Crop.output)
            OutputStream out = new FileOutputStream(output.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            Intent result = new Intent();
            result.putExtra(MediaStore.EXTRA_OUTPUT, output);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            // unreadable source, no output uri or an unwritable output
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

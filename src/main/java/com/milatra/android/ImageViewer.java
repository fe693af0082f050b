/*
 * Shows one picture full screen. It builds a download request URL from the ImageUri extra and the
 * saved access key, then gives that URL to the app-wide image loader, which fetches and displays
 * it.
 */
package com.milatra.android;

import android.os.Bundle;

import com.android.volley.toolbox.NetworkImageView;
import com.milatra.android.app.AppController;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.Globals;

/**
 * Shows one picture full screen. The "ImageUri" extra is an image path or an already built
 * download URL; the server reads the last image_path, so both are formatted the same way.
 */
public class ImageViewer extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        // The extra goes into the query as given, with no encoding, and a null access key appears
        // as the text null.
        String uri = String.format("%s?request=download_image_android&access_key=%s&image_path=%s",
                Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE, getIntent().getStringExtra("ImageUri"));

        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.imageViewerImage);
        // The shared loader checks AppController's memory cache first, so reopening the same
        // picture may skip the download.
        imageView.setImageUrl(uri, AppController.getInstance().getImageLoader());
    }
}

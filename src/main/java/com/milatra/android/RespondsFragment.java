/*
 * Shows the replies to one tone in a sticky-header list and lets the user record and send a voice
 * reply with a press-and-drag gesture. Creating the view loads the replies by POST into the list
 * shared with the adapter. A long press fades in a record overlay, starts a drag and plays a start
 * sound, after which recording begins and a one-second timer updates the button. Dropping the drag
 * stops the recorder and uploads the file as a multipart request, appending the returned tone to
 * the list. Dragging onto the bin image cancels instead. The flags recording and
 * stoppedRecordingByException decide which of these steps still run.
 */
package com.milatra.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.milatra.android.adapters.RespondsAdapter;
import com.milatra.android.app.AppController;
import com.milatra.android.model.Tone;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;
import com.milatra.android.utils.MultipartRequest;
import com.milatra.android.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RespondsFragment extends BaseFragment {

    private StickyListHeadersListView listView;
    private TextView uploadButton;
    /**
     * Replaced by a fresh, unprepared recorder after each stop, and released and rebuilt again at
     * each start.
     */
    private MediaRecorder myAudioRecorder;
    /**
     * A single fixed file in the app's files directory, so each new recording overwrites the
     * previous one, and the upload reads whatever it holds.
     */
    private File outputFile;
    /**
     * Parent tone id: the key for loading replies, and the parent_id of every uploaded reply.
     */
    private String toneId;
    private RespondsAdapter adapter;
    private ImageView recordCircleImage;
    private ImageView recordMicrophoneImage;
    private ImageView recordBinImage;
    ProgressBar progressBarRecording;
    private String userImageUrl;
    private String userNickname;
    TextView txtState;
    private String toneLabel;
    private RelativeLayout recordLayout;
    /**
     * Whole seconds shown on the button while recording, counted by mRunnable and reset to 0 by
     * setViewsRecordStopping.
     */
    int duration = 0;
    /**
     * Replaced in onCreateView before the adapter is built, so from then on the adapter, the load
     * request and the upload all append to this same list.
     */
    private ArrayList<Tone> tonesList = new ArrayList<>();
    /**
     * Lets the timer skip one increment at the start, so the counter lags the real start by one
     * tick; cleared with duration in setViewsRecordStopping.
     */
    private boolean secondLatencyPassed = false;
    /**
     * Set on long press and cleared by a drop, a bin cancel or an upload error. It stops a late
     * start sound from starting the recorder and lets only the first ACTION_DRAG_ENDED handler
     * act.
     */
    private boolean recording = false;
    /**
     * Set when the recorder failed to start or stop. Later calls must then skip stop(), which
     * would fail on a recorder that never started.
     */
    boolean stoppedRecordingByException = false;
    private String userId;

    @Override
    public void onResume() {
        super.onResume();
        // The tab bar is hidden while this screen is shown and restored in onPause.
        mActivity.getTabHost().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any reply the adapter is playing so audio doesn't continue after the screen
        // leaves.
        adapter.stopPlayingRecord();
        mActivity.getTabHost().setVisibility(View.VISIBLE);
    }

    private Animation imageFadeInOut;
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Requires an arguments bundle. The five strings read here drive the request, the action
        // bar and the profile link.
        Bundle args = getArguments();

        toneId = args.getString("toneId");
        userImageUrl = args.getString("userImageUrl");
        userNickname = args.getString("userNickname");
        toneLabel = args.getString("toneLabel");
        userId = args.getString("userId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A new list on every view creation, so a recreated view starts empty and reloads from the
        // server.
        tonesList = new ArrayList<>();
        View rootView = inflater.inflate(
                R.layout.activity_responds, container, false);

        // Both the fade-out and fade-in of the upload button last 1000 ms. The recording UI waits
        // for the fade-out to end before it shows the timer.
        in.setDuration(1000);
        out.setDuration(1000);

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the recorder has already failed, the button is left faded out instead of
                // switching to timer mode, because setViewsRecordStopping has already restored its
                // text.
                if (!stoppedRecordingByException) {
                    progressBarRecording.setVisibility(View.VISIBLE);
                    uploadButton.setText("");
                    uploadButton.setGravity(Gravity.START);
                    ((RelativeLayout.LayoutParams) uploadButton.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.progressBarRecording);
                    // From here on mRunnable writes the elapsed time into the button, so the text
                    // never appears mid-fade.
                    waitingForAnimation = false;
                    uploadButton.startAnimation(in);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        imageFadeInOut = AnimationUtils.loadAnimation(mActivity, R.anim.image_fade_in_out);

        final AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        recordCircleImage = (ImageView) rootView.findViewById(R.id.recordCircleImage);
        recordMicrophoneImage = (ImageView) rootView.findViewById(R.id.recordMicrophoneImage);
        recordBinImage = (ImageView) rootView.findViewById(R.id.recordBinImage);
        recordLayout = (RelativeLayout) rootView.findViewById(R.id.recordLayout);
        progressBarLoadResponds = (ProgressBar) rootView.findViewById(R.id.progressBarLoadResponds);

        // The overlay starts fully transparent; setViewsRecordStarting fades it to 0.6.
        recordLayout.setAlpha(0.0f);

        listView = (StickyListHeadersListView) rootView.findViewById(R.id.recordsListView);

        uploadButton = (TextView) rootView.findViewById(R.id.uploadButton);

        progressBarRecording = (ProgressBar) rootView.findViewById(R.id.progressBarRecording);

        adapter = new RespondsAdapter(
                mActivity,
                tonesList, userId);

        listView.setAdapter(adapter);

        // Runs before any reply has loaded, while the adapter's list is still empty.
        jumpListToBottom();

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad view is shown only once an ad has actually loaded.
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();

        if (!Globals.REMOVED_ADS)
            mAdView.loadAd(adRequest);

        // The same listener type is set on the bin and on the root view. The bin gets
        // ACTION_DRAG_ENTERED for cancelling, and the root view gets the drag positions and the
        // drop.
        recordBinImage.setOnDragListener(new MyDragListener());
        rootView.setOnDragListener(new MyDragListener());

        uploadButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Each new gesture clears the failure flag from the last attempt.
                stoppedRecordingByException = false;

                setViewsRecordStarting();

                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(recordCircleImage);

                // The circle image is the drag shadow and local state. From here, events go to
                // MyDragListener until the finger is lifted.
                recordCircleImage.startDrag(data, shadowBuilder, recordCircleImage, 0);

                MediaPlayer mpintro = MediaPlayer.create(mActivity, R.raw.start_record);

                // The recorder starts only after the start sound finishes, so the sound is not
                // captured. If the drag ended first, recording is already false and startRecording
                // does nothing.
                mpintro.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        startRecording();
                        mediaPlayer.release();
                    }
                });

                mpintro.start();

                recordCircleImage.setVisibility(View.INVISIBLE);

                // Set right away, not when recording starts, so a drop during the start sound
                // still counts as ending this gesture.
                recording = true;

                return true;
            }
        });

        createRespondsRequest(tonesList);

        return rootView;
    }

    private void setViewsRecordStarting() {
        recordMicrophoneImage.setVisibility(View.VISIBLE);
        recordBinImage.setVisibility(View.VISIBLE);
        recordCircleImage.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.VISIBLE);
        // Fades the overlay to 60% opacity over 800 ms. The null listener removes the GONE-on-end
        // listener a previous stop may have left on this animator.
        recordLayout.animate().alpha(0.6f).setDuration(800).setListener(null);
        uploadButton.startAnimation(out);
    }

    private void setViewsRecordStopping() {
        progressBarRecording.setVisibility(View.GONE);
        uploadButton.setGravity(Gravity.CENTER);
        uploadButton.setText(R.string.sendVoiceMessage);
        duration = 0;
        secondLatencyPassed = false;
        recordMicrophoneImage.setAnimation(null);
        recordMicrophoneImage.setVisibility(View.GONE);
        recordCircleImage.setVisibility(View.GONE);
        recordBinImage.setVisibility(View.GONE);
        // The overlay is set GONE only after its 800 ms fade-out, so it doesn't vanish abruptly.
        recordLayout.animate().alpha(0.0f).setDuration(800).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                recordLayout.setVisibility(View.GONE);
            }
        });
    }

    private void jumpListToBottom() {
        // Selects the last position without animation. For example, 12 rows give position 11.
        listView.setSelection(adapter.getCount() - 1);
    }

    private void scrollListToBottom() {

        // Posted so it runs after the list has laid out the row just added.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Scroll down by the height of one row
                View firstRow = listView.getChildAt(0);
                // Scrolls by exactly one row plus one divider over 1000 ms, matching the single
                // tone that uploadRecord appends. The first visible row's height stands in for the
                // new row's.
                listView.smoothScrollBy(firstRow.getHeight() + listView.getDividerHeight(), 1000);

            }
        });
    }

    /**
     * Starts true and is cleared by the fade-out listener, so the timer writes no text before the
     * button has finished fading out.
     */
    private boolean waitingForAnimation = true;

    final Animation in = new AlphaAnimation(0.0f, 1.0f);
    final Animation out = new AlphaAnimation(1.0f, 0.0f);

    /**
     * Re-posts itself every 1000 ms until removeCallbacks in the drag listener. With the latency
     * skip, the button shows 0 on the first two ticks, then 1, 2, 3 a second apart.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            if (!waitingForAnimation) {
                // Shows the value before this tick's increment.
                uploadButton.setText(String.format("Hold %s", TimeUtil.getDurationString(duration)));
            }
            if (duration == 0 && !secondLatencyPassed) {
                secondLatencyPassed = true;
            } else
                duration++;

            mHandler.postDelayed(this, 1 * 1000);
        }
    };

    ProgressBar progressBarLoadResponds;

    /**
     * Appends to the list given, which is the adapter's list, then refreshes; the loading spinner
     * is hidden when the result is "successful" or the request fails.
     */
    void createRespondsRequest(final ArrayList<Tone> toneList) {

        // Tells the server which operation to run, plus the parent tone whose replies are wanted.
        Map<String, String> params = new HashMap<>();
        params.put("request", "tones_tree_list");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("tone_id", toneId);
        CustomRequest tonesTreeReq = new CustomRequest(Request.Method.POST, Constants.REQUESTS_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Any other result leaves the list as it is and the spinner visible.
                            if (response.getString("result").equals("successful")) {
                                JSONArray tones_array = response.getJSONArray("tones");
                                for (int i = 0; i < tones_array.length(); i++) {
                                    // Each array element is parsed into a Tone and appended in
                                    // server order.
                                    JSONObject obj = (JSONObject) tones_array.get(i);
                                    Tone tone = new Tone(obj);
                                    toneList.add(tone);
                                }
                                adapter.notifyDataSetChanged();
                                progressBarLoadResponds.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("wewea", "Error: " + error.getMessage());
                progressBarLoadResponds.setVisibility(View.GONE);
                // Only a missing connection gets a dialog. The finishing check avoids showing a
                // dialog on an activity that is going away.
                if (error instanceof NoConnectionError && !mActivity.isFinishing()) {
                    new AlertDialog.Builder(mActivity)
                        .setMessage("No internet Access, Check your internet connection")
                        .show();
                }
            }
        });

        AppController.getInstance().addToRequestQueue(tonesTreeReq);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        try {
            // The action bar is rebuilt each time the options menu is created.
            customActionBar(userNickname);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void customActionBar(final String title) throws IOException {
        final ActionBar actionBar = mActivity.getActionBar();

        if (actionBar != null) {

            // The avatar is fetched through the same server endpoint, with the image path passed
            // as a query parameter.
            String uri = String.format("%s?request=download_image_android&access_key=%s&image_path=%s", Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE, userImageUrl);


            // A max width and height of 0 leave Volley's decode unscaled, and a null config keeps
            // its default. Errors are ignored, so the default icon stays.
            ImageRequest request = new ImageRequest(uri,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // Center-crops the avatar to a 120×120 thumbnail and recycles the
                            // full-size bitmap.
                            Bitmap bitmap1 = ThumbnailUtils.extractThumbnail(bitmap, 120, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            BitmapDrawable d = new BitmapDrawable(mActivity.getResources(), bitmap1);
                            actionBar.setIcon(d);
                        }

                    },
                    0,
                    0,
                    null,
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

            AppController.getInstance().addToRequestQueue(request);

            actionBar.setDisplayShowCustomEnabled(true);
            // Shows the custom view together with the home icon and the up arrow.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            ViewGroup actionBarLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.bar_tones, null);
            TextView txtTitle = (TextView) actionBarLayout.findViewById(R.id.txtTitle);
            // The custom bar shows the tone label as title and the partner's nickname under it.
            txtTitle.setText(toneLabel);
            txtState = (TextView) actionBarLayout.findViewById(R.id.txtState);
            txtState.setText(userNickname);


            // Tapping the bar opens the partner's profile with the same user id and image path.
            actionBarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PartnerProfileFragment profileFragment = new PartnerProfileFragment();
                    Bundle args = new Bundle();
                    args.putString("userId", userId);
                    args.putString("imageUri", userImageUrl);
                    profileFragment.setArguments(args);
                    mActivity.pushFragments(profileFragment);
                }
            });
            actionBar.setCustomView(actionBarLayout, layout);


        }

    }

    private void stopRecording() {
        // Skipped after a failed start, because stop() on a recorder that never started fails.
        if (!stoppedRecordingByException) {
            myAudioRecorder.stop();
            myAudioRecorder.release();
            // The recorder is rebuilt with the same source, format, file and encoder but not
            // prepared. startRecording releases it before its next use.
            myAudioRecorder = new MediaRecorder();
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myAudioRecorder.setOutputFile(outputFile.getAbsolutePath());
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
    }

    private void startRecording() {
        // Both checks are needed: the start sound may finish after the user dropped or cancelled,
        // or after an earlier failure in this gesture.
        if (!stoppedRecordingByException && recording) {
            // The file name is fixed, so each recording replaces the last one.
            outputFile = new File(mActivity.getFilesDir(), "300.m4a");

            // The recorder set up by the last stop, or left by a failed start, is replaced here.
            if (myAudioRecorder != null) {
                myAudioRecorder.release();
            }
            myAudioRecorder = new MediaRecorder();
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myAudioRecorder.setOutputFile(outputFile.getAbsolutePath());
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // prepare() must come before start(). A failure in either resets the UI and sets the
            // flag that makes stop and upload skip their work.
            try {
                myAudioRecorder.prepare();
                myAudioRecorder.start();
            } catch (Exception e) {
                stoppedRecordingByException = true;
                setViewsRecordStopping();
            }

            // Runs the first tick at once; it then repeats itself every second.
            mRunnable.run();
        }
    }


    private void uploadRecord() {
        // The button stays disabled until the response or the error arrives, which blocks another
        // upload during the request.
        uploadButton.setEnabled(false);

        final MediaPlayer mp = MediaPlayer.create(mActivity,
                Uri.parse(outputFile.getAbsolutePath()));
        // Integer seconds from the player's millisecond length; for example, 4700 ms gives 4.
        int realDuration = mp.getDuration() / 1000;
        mp.release();

        Map<String, String> params = new HashMap<>();
        params.put("request", "post_tone");
        params.put("parent_id", toneId);
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("duration", String.valueOf(realDuration));
        params.put("label", "");

        // Sends the recorded file with the form fields as one multipart POST.
        MultipartRequest uploadFileReq = new MultipartRequest(Constants.REQUESTS_URL, outputFile,
                params, new Response.Listener<JSONObject>() {
            public void onResponse(JSONObject response) {

                try {

                    // The recording UI is reset on every parsed response, whatever the result.
                    setViewsRecordStopping();

                    if (response.getString("result").equals("successful")) {
                        JSONObject toneObj = response.getJSONObject("tone");
                        Tone tone = new Tone(toneObj);
                        // The new reply is appended to the list shared with the adapter, then the
                        // list scrolls down by one row to show it.
                        tonesList.add(tone);
                        adapter.notifyDataSetChanged();
                        scrollListToBottom();
                    }
                    uploadButton.setEnabled(true);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    if (!mActivity.isFinishing()) {
                        new AlertDialog.Builder(mActivity)
                            .setMessage("No internet Access, Check your internet connection")
                            .show();
                    }
                }
                // On any error the UI is reset and the gesture marked finished.
                setViewsRecordStopping();
                recording = false;
                uploadButton.setEnabled(true);
            }
        });
        // A 30 s timeout with one retry; the multiplier of 1.0 grows the retry's timeout by its
        // own length, to 60 s.
        uploadFileReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

        AppController.getInstance().addToRequestQueue(uploadFileReq);
    }

    /**
     * Handles the drag started by the long press. It moves the microphone image with the finger,
     * cancels when the bin is entered and sends when the drag ends.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {

                case DragEvent.ACTION_DRAG_STARTED:
                    recordMicrophoneImage.setAnimation(imageFadeInOut);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Keeps the microphone to the left of and level with the finger. For a 100×100
                    // circle at (500, 300), it is placed at (300, 250).
                    float distX = event.getX() - recordCircleImage.getWidth() * 2;
                    float distY = event.getY() - recordCircleImage.getHeight() / 2;

                    recordMicrophoneImage.setX(distX);
                    recordMicrophoneImage.setY(distY);
                    recordMicrophoneImage.setAnimation(imageFadeInOut);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:

                    break;
                case DragEvent.ACTION_DRAG_ENTERED:

                    // Only entering the bin cancels. Entering the root view is ignored.
                    if (v == recordBinImage) {
                        MediaPlayer cancelSound = MediaPlayer.create(mActivity,
                            R.raw.cancel_record
                        );
                        cancelSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.release();
                            }
                        });
                        cancelSound.start();

                        // Stops the timer before the UI reset clears the count.
                        mHandler.removeCallbacks(mRunnable);

                        // Cleared before stopping, so the ACTION_DRAG_ENDED that follows does not
                        // also send.
                        recording = false;

                        try {
                            stopRecording();
                        } catch (Exception e) {
                            stoppedRecordingByException = true;
                        } finally {
                            // The UI is reset whether or not stopping the recorder failed.
                            setViewsRecordStopping();
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:

                    // ACTION_DRAG_ENDED reaches both listeners, and a cancel also ends the drag.
                    // The flag makes the drop handled once, and never after a cancel.
                    if (recording) {
                        mHandler.removeCallbacks(mRunnable);

                        recording = false;

                        MediaPlayer completeSound = MediaPlayer.create(mActivity,
                                R.raw.complete_record
                        );

                        completeSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                try {
                                    stopRecording();
                                    // After a failed start the file holds no new recording, only
                                    // an earlier one, so nothing is sent.
                                    if (stoppedRecordingByException) {
                                        setViewsRecordStopping();
                                        return;
                                    }
                                    // Uploads only after the recorder has been stopped, so the
                                    // file is complete.
                                    uploadRecord();
                                } catch (Exception e) {
                                    stoppedRecordingByException = true;
                                    setViewsRecordStopping();
                                }
                            }
                        });

                        completeSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.release();
                            }
                        });
                        completeSound.start();

                        // Replaces the timer text while the upload runs. setViewsRecordStopping
                        // restores the normal label once it finishes.
                        uploadButton.setText("Sending message");
                    }

                    break;
            }

            // Returning true for every event keeps both views receiving the rest of the drag,
            // including ACTION_DRAG_ENDED.
            return true;
        }
    }
}

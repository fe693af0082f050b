/*
 * Shows another user's profile and lets the viewer start a conversation by holding a button to
 * record a voice message, which is then uploaded. A long press fades in a recording overlay,
 * starts a system drag with the circle image and plays a start sound. When that sound finishes,
 * startRecording starts the MediaRecorder and a Handler runnable updates the timer text each
 * second. The drag listener decides the outcome: ending the drag stops and uploads the recording,
 * while dragging onto the bin image cancels it. The recording, stoppedRecordingByException and
 * waitingForAnimation flags are shared by these callbacks and the animation listener, and a menu
 * item sends follow or unfollow requests.
 */
package com.milatra.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.app.AppController;
import com.milatra.android.app.UserEvents;
import com.milatra.android.model.Conversation;
import com.milatra.android.model.FullProfile;
import com.milatra.android.model.Record;
import com.milatra.android.model.User;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;
import com.milatra.android.utils.MultipartRequest;
import com.milatra.android.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the inherited fields rootView, mActivity, userId, imageUri, fullProfile and adapter.
 */
public class PartnerProfileFragment extends ProfileFragment {



    /**
     * Loaded in onCreateView unless ads are removed, and shown at random after a recording is sent
     * or cancelled.
     */
    private InterstitialAd interstitial;

    private ImageView recordMicrophoneImage;
    private ImageView recordCircleImage;
    private RelativeLayout recordLayout;
    private ImageView recordBinImage;
    /**
     * Created and prepared in startRecording. stopRecording leaves behind a configured but
     * unprepared recorder, which the next start releases.
     */
    private MediaRecorder myAudioRecorder;
    /**
     * Fade set on the microphone image when a drag starts and cleared in setViewsRecordStopping.
     */
    private Animation imageFadeInOut;
    /**
     * Posts mRunnable once a second. Its callbacks are removed when the drag ends or the bin is
     * entered.
     */
    private final Handler mHandler = new Handler();
    TextView uploadButton;
    /**
     * Seconds shown in the timer text, reset to 0 by setViewsRecordStopping.
     */
    int duration = 0;
    /**
     * Marks that the first timer tick, which only waits one second without counting, has happened.
     */
    private boolean secondLatencyPassed = false;
    /**
     * The same fixed file in the app's files directory is used each time, so every recording
     * overwrites the previous one before upload.
     */
    private File outputFile;
    /**
     * True from the long press until the drag ends, the bin is entered or the upload fails. It
     * guards both startRecording and the drag-ended handling, so each recording is finished once.
     */
    private boolean recording = false;
    /**
     * Set when the recorder fails to prepare, start or stop, and cleared on each long press. While
     * it is set, startRecording and stopRecording do nothing and the fade-out handler skips the
     * timer layout.
     */
    boolean stoppedRecordingByException = false;
    ProgressBar progressBarRecording;
    /**
     * One-second fades, with durations set in onCreateView, that hide the upload button's label
     * and bring it back as a timer.
     */
    final Animation in = new AlphaAnimation(0f, 1f);
    final Animation out = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Keeps mRunnable from writing the timer into the upload button until the fade-out has ended.
     */
    boolean waitingForAnimation = true;
    /**
     * Shared database helper that stores the record and conversation returned by a successful
     * upload.
     */
    MySQLiteHelper db;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = MySQLiteHelper.getInstance(mActivity);
        // The fragment must be created with arguments holding imageUri and userId. userId is later
        // sent as the partner id of the upload and as the followed user id.
        Bundle bundle = getArguments();
        imageUri = bundle.getString("imageUri");
        userId = bundle.getString("userId");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_profile, container, false);
        in.setDuration(1000);
        out.setDuration(1000);
        // When the label's fade-out ends, the button switches to timer mode: the progress bar is
        // shown, the text is cleared and aligned to the start, the button is placed to the right
        // of the progress bar, and the button fades back in. This is skipped if recording already
        // failed, so the idle views set by setViewsRecordStopping stay as they are.
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stoppedRecordingByException) {
                    progressBarRecording.setVisibility(View.VISIBLE);
                    uploadButton.setText("");
                    uploadButton.setGravity(Gravity.START);
                    ((RelativeLayout.LayoutParams) uploadButton.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.progressBarRecording);
                    waitingForAnimation = false;
                    uploadButton.startAnimation(in);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageFadeInOut = AnimationUtils.loadAnimation(mActivity, R.anim.image_fade_in_out);
        recordCircleImage = (ImageView) rootView.findViewById(R.id.recordCircleImage);
        recordMicrophoneImage = (ImageView) rootView.findViewById(R.id.recordMicrophoneImage);
        recordBinImage = (ImageView) rootView.findViewById(R.id.recordBinImage);
        recordLayout = (RelativeLayout) rootView.findViewById(R.id.recordLayout);
        // Starts transparent so that the first fade to 0.6 in setViewsRecordStarting rises from
        // zero.
        recordLayout.setAlpha(0);
        uploadButton = (TextView) rootView.findViewById(R.id.uploadButton);
        progressBarRecording = (ProgressBar) rootView.findViewById(R.id.progressBarRecording);

        interstitial = new InterstitialAd(mActivity);
        // When ads are removed no ad is requested, so displayInterstitial later finds nothing
        // loaded and shows nothing.
        if (!Globals.REMOVED_ADS) {
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            interstitial.loadAd(adRequest);
        }


        // Both listeners return true for every event, so both views receive the drag. The bin is
        // used to detect the cancel gesture, and the root view tracks moves and the end of the
        // drag.
        recordBinImage.setOnDragListener(new MyDragListener());
        rootView.setOnDragListener(new MyDragListener());


        uploadButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Reset so that a failure in an earlier recording does not block this one.
                stoppedRecordingByException = false;
                setViewsRecordStarting();
                // An empty clip is enough because no drop target reads it. The circle image serves
                // as the drag shadow and the local state, and it is then hidden so only the shadow
                // follows the finger.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                        recordCircleImage);
                recordCircleImage.startDrag(data, shadowBuilder, recordCircleImage, 0);
                // Recording starts only after the start sound completes, so the sound itself is
                // not captured. The player is released in its own completion callback.
                final MediaPlayer mpintro = MediaPlayer.create(mActivity, R.raw.start_record);
                mpintro.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        startRecording();
                        mediaPlayer.release();
                    }
                });
                mpintro.start();
                recordCircleImage.setVisibility(View.INVISIBLE);
                // Set before the start sound ends. If the drag ends first, the drag listener
                // clears this flag and startRecording then does not start the recorder.
                recording = true;
                // Returning true consumes the long press.
                return true;
            }

        });

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }


    /**
     * Shows the overlay and fades it to 0.6 over 800 ms. Setting a null listener drops the
     * listener that a previous stop attached to the same view animator, which would otherwise set
     * the layout to GONE when this fade finishes.
     */
    private void setViewsRecordStarting() {
        recordMicrophoneImage.setVisibility(View.VISIBLE);
        recordBinImage.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.VISIBLE);
        recordLayout.animate()
                .alpha(.6f)
                .setDuration(800)
                .setListener(null);
        uploadButton.startAnimation(out);
    }

    /**
     * Returns every recording view to its idle state: the label goes back to the send text, the
     * timer counters reset, the microphone and bin are hidden, and the overlay fades out over 800
     * ms before being set to GONE. It is called after a successful upload, an error, a failed
     * recorder and a cancel.
     */
    private void setViewsRecordStopping() {

        progressBarRecording.setVisibility(View.GONE);
        uploadButton.setGravity(Gravity.CENTER);
        uploadButton.setText(R.string.sendVoiceMessage);
        duration = 0;
        secondLatencyPassed = false;
        recordMicrophoneImage.setAnimation(null);
        recordMicrophoneImage.setVisibility(View.GONE);
        recordBinImage.setVisibility(View.GONE);
        recordLayout.animate()
                .alpha(0f)
                .setDuration(800)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recordLayout.setVisibility(View.GONE);
                    }
                });
    }


    /**
     * Stops and frees the recorder, then builds a new one configured for the same file but not
     * prepared. MediaRecorder.stop throws when no valid recording was started; the callers catch
     * that and set stoppedRecordingByException.
     */
    private void stopRecording() {
        if (!stoppedRecordingByException) {
            myAudioRecorder.stop();
            myAudioRecorder.release();
            myAudioRecorder = new MediaRecorder();
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myAudioRecorder.setOutputFile(outputFile.getAbsolutePath());
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
    }

    /**
     * Runs after the start sound. It does nothing if a failure is flagged or if the drag already
     * ended and cleared recording.
     */
    private void startRecording() {
        if (!stoppedRecordingByException) {
            if (recording) {
                outputFile = new File(mActivity.getFilesDir(),
                        "300.m4a");
                // The recorder set up by the last stop, or left by a failed start, is replaced
                // here.
                if (myAudioRecorder != null) {
                    myAudioRecorder.release();
                }
                myAudioRecorder = new MediaRecorder();
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                myAudioRecorder.setOutputFile(outputFile.getAbsolutePath());
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                try {
                    myAudioRecorder.prepare();
                    myAudioRecorder.start();
                } catch (Exception e) {
                    stoppedRecordingByException = true;
                    setViewsRecordStopping();

                }
                // Runs the first tick directly. Each tick then reposts itself every second until
                // the drag listener removes the callbacks.
                mRunnable.run();
            }
        }
    }


    /**
     * Sends the recorded file as a new conversation with userId as the partner. On success it
     * stores the returned record and conversation, downloads the stored copy, posts an event on
     * the EventBus and opens RecordsFragment for the conversation.
     */
    private void uploadNewConversation() {
        // Disabled so a second upload cannot start while this one is in flight. The response and
        // error handlers enable it again.
        uploadButton.setEnabled(false);
        // The duration comes from the file itself, not the on-screen counter, and is truncated to
        // whole seconds: 4700 ms gives 4.
        MediaPlayer mp = MediaPlayer.create(mActivity, Uri.parse(outputFile.getAbsolutePath()));
        int realDuration = mp.getDuration() / 1000;
        mp.release();

        // The file is passed to MultipartRequest separately, and every other value travels in this
        // query string.
        String queryString = String.format("?%s=%s&%s=%s&%s=%s&%s=%s",
                "conversation_id", "-1",
                "duration", realDuration,
                "partner_id", userId,
                "access_key", Globals.ACCESS_KEY_VALUE);
        MultipartRequest uploadFileReq = new MultipartRequest(Constants.UPLOAD_RECORD_URL + queryString,
                outputFile, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            setViewsRecordStopping();

                            String result = response.getString("result");

                            if (result.equals("successful")) {
                                JSONObject partner_obj = response.getJSONObject("partner");
                                JSONObject recordObj = response.getJSONObject("record");
                                Record record = new Record(recordObj);
                                User partner = new User(partner_obj);
                                Conversation conversation = new Conversation(record.getConversationId(),
                                        record.getDate(),
                                        partner);

                                db.insertRecord(record);
                                db.insertConversation(conversation);
                                // The path from the server response names the local file that
                                // downloadRecord fills for this record id.
                                File recordFile = new File(mActivity.getFilesDir(),
                                        record.getRecordPath());

                                AppController.getInstance().downloadRecord(recordFile, record.getId());
                                EventBus.getDefault().post(new UserEvents.onStartedNewConversation());
                                // RecordsFragment receives the conversation id and the partner's
                                // id, picture path and nickname from the response, not from this
                                // profile.
                                Fragment recordsFragment = new RecordsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("conversationId", record.getConversationId());
                                bundle.putString("partnerUserId", partner.getId());
                                bundle.putString("partnerImagePath", partner.getProfilePicturePath());
                                bundle.putString("partnerName", partner.getNickname());
                                recordsFragment.setArguments(bundle);
                                mActivity.pushFragments(recordsFragment);
                            } else {
                                // Any result other than successful is reported as no partner being
                                // available.
                                new AlertDialog.Builder(mActivity)
                                        .setMessage("There are no available partners, please try again later").show();
                            }
                            uploadButton.setEnabled(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only a connection failure gets a dialog, and only while the activity is
                        // not finishing. Other errors just reset the views.
                        if (error instanceof NoConnectionError) {
                            if (!mActivity.isFinishing()) {
                                new AlertDialog.Builder(mActivity)
                                        .setMessage("No internet Access, Check your internet connection").show();
                            }
                        }
                        setViewsRecordStopping();
                        recording = false;
                        uploadButton.setEnabled(true);
                    }
                });
        // Sets a 30-second timeout, one retry and a backoff multiplier of 1.0, so the retry also
        // waits up to 30 seconds.
        uploadFileReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(uploadFileReq);
    }


    // Ticks once per second while recording; the first tick is a one-second latency before counting starts
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Until the fade-out ends, the text is left alone so it is not written over the fading
            // label.
            if (!waitingForAnimation) {
                uploadButton.setText(String.format("Hold %s", TimeUtil.getDurationString(duration)));
            }
            // Trace: the first tick sets secondLatencyPassed and leaves duration at 0. The second
            // tick shows 0 and raises duration to 1. The third tick, two seconds in, shows 1 and
            // raises duration to 2.
            if (duration == 0 && !secondLatencyPassed) {
                secondLatencyPassed = true;
                mHandler.postDelayed(this, 1000);
            } else {
                duration++;
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Handles the drag started by the long press. The same logic runs for the bin image and the
     * root view, and every event returns true so both views keep receiving the drag.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Places the microphone relative to the touch point. With a 40 px circle and a
                    // touch at (300, 500), it goes to (220, 480). The coordinates are local to the
                    // view whose listener is running.
                    recordMicrophoneImage.setX(event.getX() - recordCircleImage.getWidth() * 2);
                    recordMicrophoneImage.setY(event.getY() - recordCircleImage.getHeight() / 2);
                case DragEvent.ACTION_DRAG_STARTED:
                    recordMicrophoneImage.setAnimation(imageFadeInOut);
                    recordMicrophoneImage.setX(event.getX() - recordCircleImage.getWidth() * 2);
                    recordMicrophoneImage.setY(event.getY() - recordCircleImage.getHeight() / 2);
                    break;
                // Both views receive this event, and the recording flag lets only the first one
                // finish the recording.
                case DragEvent.ACTION_DRAG_ENDED:
                    if (recording) {
                        mHandler.removeCallbacks(mRunnable);
                        recording = false;
                        final MediaPlayer completeSound = MediaPlayer.create(mActivity, R.raw.complete_record);
                        completeSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // The stop and upload run inside the completion sound's prepared
                                // callback, and any exception from them resets the views without
                                // sending.
                                try {
                                    stopRecording();
                                    // After a failed start the file holds no new recording, only
                                    // an earlier one, so nothing is sent.
                                    if (stoppedRecordingByException) {
                                        setViewsRecordStopping();
                                        return;
                                    }
                                    // An ad is shown after a send only when randInt(1, 3) returns
                                    // 1.
                                    int randNum = Constants.randInt(1, 3);
                                    if (randNum == 1) {
                                        displayInterstitial();
                                    }

                                    uploadNewConversation();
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
                        // This label is shown while the completion sound plays and the upload is
                        // under way.
                        uploadButton.setText("Starting Conversation");
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Entering the bin cancels the recording: it plays the cancel sound, stops the
                    // timer and recorder, and resets the views, leaving the recorded file unsent.
                    if (v == recordBinImage) {
                        final MediaPlayer cancelSound = MediaPlayer.create(mActivity, R.raw.cancel_record);
                        cancelSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.release();
                            }
                        });
                        cancelSound.start();
                        mHandler.removeCallbacks(mRunnable);
                        recording = false;
                        try {
                            stopRecording();
                        } catch (Exception e) {
                            stoppedRecordingByException = true;
                        } finally {
                            // Runs whether or not the stop throws, so the overlay is always
                            // cleared after a cancel.
                            setViewsRecordStopping();
                        }
                        // A cancelled recording shows an ad only when randInt(1, 10) returns 1.
                        int randNum = Constants.randInt(1, 10);
                        if (randNum == 1) {
                            displayInterstitial();
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tab host is hidden while this fragment is resumed and shown again on pause.
        mActivity.getTabHost().setVisibility(View.GONE);

    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.getTabHost().setVisibility(View.VISIBLE);
    }

    MenuItem followItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_profile, menu);
        // This field is used directly by updateViews and by both request handlers, so the menu
        // must be created before they run.
        followItem = menu.findItem(R.id.action_follow);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_follow:
                // Disabled until the request's response or error handler enables it again, so
                // repeated taps cannot send overlapping requests.
                followItem.setEnabled(false);
                // The current followed state picks the request: a followed profile sends unfollow,
                // and any other profile sends follow.
                if (fullProfile.isFollowed) {
                    createUnFollowRequest(userId);
                } else {
                    createFollowRequest(userId);
                }

                break;

        }
        // Runs for every selected item, not only the follow action.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateViews(FullProfile fullProfile) {
        super.updateViews(fullProfile);
        if (fullProfile.user != null)
            mActivity.getActionBar().setTitle(fullProfile.user.getNickname());
        // The item becomes visible only once profile data arrives. Its title names the action a
        // tap will take.
        followItem.setVisible(true);
        if (fullProfile.isFollowed) {
            followItem.setTitle("unfollow");
        } else {
            followItem.setTitle("follow");
        }
    }

    /**
     * Posts follow_user with the access key and the target id. Only the response handler changes
     * fullProfile.isFollowed and the item title.
     */
    public void createFollowRequest(String followedUserId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "follow_user");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("followed_user_id", followedUserId);
        CustomRequest followReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a "successful" result counts as a follow, as for unfollow; the item
                        // is enabled again either way.
                        try {
                            if (response.getString("result").equals("successful")) {
                                fullProfile.isFollowed = true;
                                followItem.setTitle("unfollow");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        followItem.setEnabled(true);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("mao", "Error: " + error.getMessage());
                followItem.setEnabled(true);
            }
        }
        );
        AppController.getInstance().addToRequestQueue(followReq);
    }

    /**
     * Mirrors createFollowRequest: a successful result marks the profile as not followed and sets
     * the title back to follow.
     */
    public void createUnFollowRequest(String followedUserId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "unfollow_user");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("followed_user_id", followedUserId);
        CustomRequest unfollowReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String result = response.getString("result");
                            if (result.equals("successful")) {
                                fullProfile.isFollowed = false;
                                followItem.setTitle("follow");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        followItem.setEnabled(true);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("mao", "Error: " + error.getMessage());
                // On a failed request the followed state and title stay unchanged, and only the
                // item is enabled again.
                followItem.setEnabled(true);
            }
        }
        );
        AppController.getInstance().addToRequestQueue(unfollowReq);
    }
}

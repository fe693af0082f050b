/*
 * Records a voice message while the user holds the upload button, then sends it when the finger
 * lifts or drops it when the drag reaches the bin. A long press starts a system drag with the
 * record circle as its shadow and plays a start sound; only when that sound completes does the
 * MediaRecorder start. MyDragListener is set on both the root view and the bin, takes the drag's
 * events and decides between sending and cancelling. The recording, the recording flag and the
 * exception flag are shared by the long press, the drag listener and the upload callbacks, and
 * mRunnable counts the seconds shown on the button. With no hashtag argument the file is uploaded
 * as a new conversation; with one, it is posted to the requests URL as a new tone.
 */
package com.milatra.android.tab2;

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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.milatra.android.BaseFragment;
import com.milatra.android.R;
import com.milatra.android.RecordsFragment;
import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.app.AppController;
import com.milatra.android.app.UserEvents;
import com.milatra.android.model.Conversation;
import com.milatra.android.model.Record;
import com.milatra.android.model.User;
import com.milatra.android.utils.Constants;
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
 * Hold to record, let go to send, drag onto the bin to cancel, as in PartnerProfileFragment.
 * As the New Conversation tab the message goes to a random available partner chosen by the
 * server. Pushed with a "hashtag" argument (HashtagTonesFragment) it is posted as a new tone
 * under that hashtag.
 */
public class NewConversationFragment extends BaseFragment {

    /**
     * Loaded each time the view is created unless ads are removed; displayInterstitial shows it
     * only once loading has finished.
     */
    private InterstitialAd interstitial;

    private ImageView recordMicrophoneImage;
    private ImageView recordCircleImage;
    private RelativeLayout recordLayout;
    private ImageView recordBinImage;
    private MediaRecorder myAudioRecorder;
    private Animation imageFadeInOut;
    /**
     * Runs mRunnable's one-second ticks; the drag listener removes them to stop the counter.
     */
    private final Handler mHandler = new Handler();
    TextView uploadButton;
    /**
     * Seconds shown in the "Hold" text; mRunnable increments it and setViewsRecordStopping sets it
     * back to 0.
     */
    int duration = 0;
    private boolean secondLatencyPassed = false;
    private File outputFile;
    /**
     * True from the long press until the drag ends, is cancelled or an upload fails without
     * connection; startRecording and the drag-ended case both act only while it is set.
     */
    private boolean recording = false;
    /**
     * Set when the recorder failed to start or stop; it keeps stopRecording from calling stop on
     * such a recorder and keeps the fade-out from switching the button to the recording look.
     */
    boolean stoppedRecordingByException = false;
    ProgressBar progressBarRecording;
    /**
     * in fades the upload button back in after out has faded it away; both last one second, as set
     * in onCreateView.
     */
    final Animation in = new AlphaAnimation(0f, 1f);
    final Animation out = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Stays true until the fade-out ends, so mRunnable does not write its text onto the button
     * while it is fading away.
     */
    boolean waitingForAnimation = true;
    MySQLiteHelper db;

    // null for the tab; the hashtag's name when a new tone is posted
    String hashtag;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local database that stores the record and conversation returned by a successful upload.
        db = MySQLiteHelper.getInstance(mActivity);
        // The tab is created without arguments.
        Bundle bundle = getArguments();
        if (bundle != null) {
            hashtag = bundle.getString("hashtag");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_conversation, container, false);
        in.setDuration(1000);
        out.setDuration(1000);
        // Runs at the end of the button's fade-out started by setViewsRecordStarting: the button
        // comes back with the spinner shown and its text placed to the right of it, and from then
        // on mRunnable may write the elapsed time.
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
        // The overlay starts transparent; setViewsRecordStarting fades it to 0.6.
        recordLayout.setAlpha(0);
        uploadButton = (TextView) rootView.findViewById(R.id.uploadButton);
        progressBarRecording = (ProgressBar) rootView.findViewById(R.id.progressBarRecording);

        interstitial = new InterstitialAd(mActivity);
        // With ads removed no ad is requested, so isLoaded stays false and displayInterstitial
        // shows nothing.
        if (!Globals.REMOVED_ADS) {
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            interstitial.loadAd(adRequest);
        }


        // Both the bin and the whole root view get drag events: the root reports the drag's
        // position and end, and the bin reports the drag entering it, which cancels.
        recordBinImage.setOnDragListener(new MyDragListener());
        rootView.setOnDragListener(new MyDragListener());


        uploadButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Clears a failure left by the previous attempt so this one can record.
                stoppedRecordingByException = false;
                setViewsRecordStarting();
                // The clip data is empty; the drag is used only for its events, with the circle as
                // both shadow and local state.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
                        recordCircleImage);
                recordCircleImage.startDrag(data, shadowBuilder, recordCircleImage, 0);
                // Recording starts once the start sound has finished.
                final MediaPlayer mpintro = MediaPlayer.create(mActivity, R.raw.start_record);
                mpintro.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        startRecording();
                    }
                });
                mpintro.start();
                recordCircleImage.setVisibility(View.INVISIBLE);
                // Set at once, before the start sound finishes; if the drag ends first, recording
                // is already false when startRecording runs, so no recorder is started.
                recording = true;
                return true;
            }

        });

        return rootView;
    }


    /**
     * Called at random after a send or a cancel; see MyDragListener.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }


    private void setViewsRecordStarting() {
        recordMicrophoneImage.setVisibility(View.VISIBLE);
        recordBinImage.setVisibility(View.VISIBLE);
        recordLayout.setVisibility(View.VISIBLE);
        // setListener(null) drops the listener left by setViewsRecordStopping, which would
        // otherwise set the layout GONE when this fade-in ends.
        recordLayout.animate()
                .alpha(.6f)
                .setDuration(800)
                .setListener(null);
        // The end listener set in onCreateView switches the button to the recording look.
        uploadButton.startAnimation(out);
    }

    private void setViewsRecordStopping() {

        // Restores the idle look: centred send text, no spinner, the counter at 0, and the overlay
        // fading to transparent before it is set GONE.
        progressBarRecording.setVisibility(View.GONE);
        uploadButton.setGravity(Gravity.CENTER);
        uploadButton.setText(R.string.sendVoiceMessage);
        duration = 0;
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
     * Ends the recording so the file is complete before its duration is read and it is uploaded;
     * stop is skipped after a failure, because MediaRecorder throws when stop is called on a
     * recorder that never started. Callers catch what this throws.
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
     * Called when the start sound completes; does nothing if the attempt already failed or the
     * drag ended meanwhile.
     */
    private void startRecording() {
        if (!stoppedRecordingByException) {
            if (recording) {
                // the same file as the other recording screens
                outputFile = new File(mActivity.getFilesDir(),
                        "300.m4a");
                myAudioRecorder = new MediaRecorder();
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                myAudioRecorder.setOutputFile(outputFile.getAbsolutePath());
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                // If prepare or start throws, the flag keeps the later stop from being called and
                // the screen goes back to idle.
                try {
                    myAudioRecorder.prepare();
                    myAudioRecorder.start();
                } catch (Exception e) {
                    stoppedRecordingByException = true;
                    setViewsRecordStopping();

                }
                // Starts the seconds counter; its first tick only passes the one-second latency.
                mRunnable.run();
            }
        }
    }


    /**
     * Whole seconds of the recorded file, as the upload requests send it.
     */
    private int getRecordDuration() {
        MediaPlayer mp = MediaPlayer.create(mActivity, Uri.parse(outputFile.getAbsolutePath()));
        // Converts milliseconds to whole seconds by integer division, so 4999 ms is sent as 4.
        int realDuration = mp.getDuration() / 1000;
        mp.release();
        return realDuration;
    }

    /**
     * Sends the message with no partner: the server picks a random available one, and the new
     * conversation opens as in PartnerProfileFragment.
     */
    private void uploadNewConversation() {
        // Disabled until a response arrives, so the button takes no long press and cannot start
        // another recording meanwhile.
        uploadButton.setEnabled(false);
        int realDuration = getRecordDuration();

        // conversation_id -1 asks for a new conversation; with a 7-second record the query reads
        // ?conversation_id=-1&duration=7&access_key= followed by the key.
        String queryString = String.format("?%s=%s&%s=%s&%s=%s",
                "conversation_id", "-1",
                "duration", realDuration,
                "access_key", Globals.ACCESS_KEY_VALUE);
        MultipartRequest uploadFileReq = new MultipartRequest(Constants.UPLOAD_RECORD_URL + queryString,
                outputFile, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Resets the screen first, so it is idle whatever the result.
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

                                // The record and conversation are stored locally before the
                                // conversation screen opens, and the audio is downloaded into the
                                // files directory under the record's path.
                                db.insertRecord(record);
                                db.insertConversation(conversation);
                                File recordFile = new File(mActivity.getFilesDir(),
                                        record.getRecordPath());

                                AppController.getInstance().downloadRecord(recordFile, record.getId());
                                // Announces the new conversation to other subscribers on the
                                // default EventBus.
                                EventBus.getDefault().post(new UserEvents.onStartedNewConversation());
                                // The arguments name the conversation and the partner for
                                // RecordsFragment to show.
                                Fragment recordsFragment = new RecordsFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("conversationId", record.getConversationId());
                                bundle.putString("partnerUserId", partner.getId());
                                bundle.putString("partnerImagePath", partner.getProfilePicturePath());
                                bundle.putString("partnerName", partner.getNickname());
                                recordsFragment.setArguments(bundle);
                                mActivity.pushFragments(recordsFragment);
                            } else {
                                // Any result other than successful is reported as no available
                                // partner.
                                new AlertDialog.Builder(mActivity)
                                        .setMessage("There are no available partners, please try again later").show();
                            }
                            uploadButton.setEnabled(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, uploadErrorListener);
        // Volley waits 30 s and retries once; with a multiplier of 1.0 the retry's timeout grows
        // to 60 s.
        uploadFileReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(uploadFileReq);
    }

    /**
     * Posts the recording as a new tone (no parent) under the hashtag, then goes back to the
     * hashtag's tones.
     */
    private void uploadNewTone() {
        uploadButton.setEnabled(false);
        int realDuration = getRecordDuration();

        // Unlike the conversation upload, these values go to the requests URL as multipart fields,
        // not in a query string, and the label is sent empty.
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "post_tone");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("parent_id", "-1");
        params.put("duration", String.valueOf(realDuration));
        params.put("label", "");
        params.put("hashtag", hashtag);

        MultipartRequest uploadFileReq = new MultipartRequest(Constants.REQUESTS_URL, outputFile,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    setViewsRecordStopping();

                    // On any other result the screen stays open, now idle, so the user can record
                    // again.
                    if (response.getString("result").equals("successful")) {
                        mActivity.popFragments();
                    }
                    uploadButton.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, uploadErrorListener);
        uploadFileReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(uploadFileReq);
    }

    /**
     * Shared by both uploads. Only a NoConnectionError resets the screen, the recording flag and
     * the button here, and its dialog is skipped while the activity is finishing.
     */
    private final Response.ErrorListener uploadErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error instanceof NoConnectionError) {
                if (!mActivity.isFinishing()) {
                    new AlertDialog.Builder(mActivity)
                            .setMessage("No internet Access, Check your internet connection").show();
                }
                setViewsRecordStopping();
                recording = false;
                uploadButton.setEnabled(true);
            }
        }
    };


    // Ticks once per second while recording; the first tick is a one-second latency before counting starts
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // While the button is still fading out, ticks count without showing any text.
            if (!waitingForAnimation) {
                uploadButton.setText(String.format("Hold %s", TimeUtil.getDurationString(duration)));
            }
            // Example: the first tick only sets the latency flag; the second shows 0 and makes it
            // 1; the third shows 1 and makes it 2, so the text shows the count from before each
            // tick's increment.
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
     * Attached to both the root view and the bin, so one drag event may arrive twice; the
     * recording flag decides which call acts.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:
                    // Places the microphone two circle widths left of the touch and centred on it
                    // vertically: a touch at (500, 300) with a 100 by 80 circle puts it at (300,
                    // 260).
                    recordMicrophoneImage.setX(event.getX() - recordCircleImage.getWidth() * 2);
                    recordMicrophoneImage.setY(event.getY() - recordCircleImage.getHeight() / 2);
                case DragEvent.ACTION_DRAG_STARTED:
                    recordMicrophoneImage.setAnimation(imageFadeInOut);
                    recordMicrophoneImage.setX(event.getX() - recordCircleImage.getWidth() * 2);
                    recordMicrophoneImage.setY(event.getY() - recordCircleImage.getHeight() / 2);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Both the root view and the bin get this; only the first one sends.
                    if (recording) {
                        // Stops the counter and clears the flag at once, so the second view that
                        // receives this event does nothing.
                        mHandler.removeCallbacks(mRunnable);
                        recording = false;
                        final MediaPlayer completeSound = MediaPlayer.create(mActivity, R.raw.complete_record);
                        // Stopping and uploading are done in the completion sound's prepared
                        // callback; any exception there puts the screen back to idle and leaves
                        // the recording unsent.
                        completeSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                try {
                                    stopRecording();
                                    // An interstitial is shown when randInt(1, 3) returns 1.
                                    int randNum = Constants.randInt(1, 3);
                                    if (randNum == 1) {
                                        displayInterstitial();
                                    }

                                    if (hashtag == null) {
                                        uploadNewConversation();
                                    } else {
                                        uploadNewTone();
                                    }
                                } catch (Exception e) {
                                    stoppedRecordingByException = true;
                                    setViewsRecordStopping();
                                }

                            }
                        });
                        completeSound.start();
                        // Replaces the "Hold" text while the upload runs; setViewsRecordStopping
                        // later restores the send text.
                        uploadButton.setText(hashtag == null ? "Starting Conversation" : "Posting tone");
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // The root view gets ENTERED too; only the bin cancels.
                    if (v == recordBinImage) {
                        // Entering the bin cancels the recording.
                        final MediaPlayer cancelSound = MediaPlayer.create(mActivity, R.raw.cancel_record);
                        cancelSound.start();
                        mHandler.removeCallbacks(mRunnable);
                        recording = false;
                        // The finally resets the screen whether or not the recorder stopped
                        // cleanly, and the file is not uploaded.
                        try {
                            stopRecording();
                        } catch (Exception e) {
                            stoppedRecordingByException = true;
                        } finally {
                            setViewsRecordStopping();
                        }
                        // Cancelling shows an interstitial less often, when randInt(1, 10) returns
                        // 1.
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
        // Pushed for a hashtag, the screen hides the tab bar like the other recording screens.
        if (hashtag != null)
            mActivity.getTabHost().setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Gives the tab bar back to the next screen, undoing the hiding done in onResume.
        if (hashtag != null)
            mActivity.getTabHost().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // As the tab's own screen there is nothing to go up to; pushed for a hashtag, the title
        // shows the hashtag with a # prefix.
        if (hashtag == null) {
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
            mActivity.getActionBar().setHomeButtonEnabled(false);
            mActivity.getActionBar().setTitle("New Conversation");
        } else {
            mActivity.getActionBar().setTitle("#" + hashtag);
        }
    }
}

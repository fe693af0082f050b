/*
 * Backs a scrolling list of voice tones. Each row shows the owner, label, hashtags, like, play and
 * respond counts, and a play button with a seek bar. getView binds a recycled row and wires its
 * taps. A play tap goes through handleRecordPlaying to a cached file or a download, then to
 * playTone. One MediaPlayer, one progress Runnable and playingPosition are shared by every row, so
 * starting a tone on one row must first reset the row that was playing. Likes, unlikes, plays and
 * new hashtags are posted to the server with Volley, and the row's views are updated in place.
 */
package com.milatra.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.CircularNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.milatra.android.LikersFragment;
import com.milatra.android.MainActivty;
import com.milatra.android.R;
import com.milatra.android.RespondsFragment;
import com.milatra.android.app.AppController;
import com.milatra.android.model.Hashtag;
import com.milatra.android.model.Tone;
import com.milatra.android.tab0.HashtagTonesFragment;
import com.milatra.android.utils.ByteArrayRequest;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.DateDisplayer;
import com.milatra.android.utils.Globals;
import com.milatra.android.utils.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every row shares the single player, handler and runnable below. Only one tone can sound at a
 * time, and the runnable always drives the views of the row that started it.
 */
public class TonesAdapter extends BaseAdapter {
    public Activity activity;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private LayoutInflater inflater;
    /**
     * Null when nothing is loaded. The completion listener and a row switch both release the
     * player and set it back to null, so the next tap starts fresh.
     */
    MediaPlayer mediaPlayer;
    private List<Tone> toneItems;
    /**
     * Set only once playback starts. After completion the player is null, so the next tap takes
     * the fresh-start branch whatever this still holds.
     */
    private int playingPosition = -1;
    /**
     * Read and cleared by mRunnable. When true, the next run resets its row instead of scheduling
     * another tick.
     */
    boolean shouldKillRunnable = false;

    /**
     * Replaced in playTone each time a tone starts; the row-switch path removes callbacks from
     * whichever handler is current.
     */
    Handler mHandler = new Handler();
    Runnable mRunnable;
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public static class ToneViewHolder {
        public TextView txtUsername;
        public TextView lastRespondDateTxt;
        public CircularNetworkImageView toneImageView;
        public ImageView hearImageView;
        public TextView toneLabelTxt;
        public LinearLayout hashtagsLayout;
        public ImageView playRecordImage;
        public ProgressBar progressBarLoadTone;
        public SeekBar seekBar;
        public TextView durationTxt;

        public TextView numlikesTxt;
        public TextView numPlaysTxt;
        public TextView numRespondsTxt;
        public ImageView likeImageView;

        public LinearLayout toneLikesLayout;
        public LinearLayout toneRespondsLayout;
    }


    public TonesAdapter(Activity activity, List<Tone> toneItems) {
        this.activity = activity;
        this.toneItems = toneItems;
    }

    @Override
    public int getCount() {
        return toneItems.size();
    }

    @Override
    public Tone getItem(int location) {
        return toneItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ToneViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tone_row_new, null);
            holder = new ToneViewHolder();
            holder.txtUsername = (TextView) convertView
                    .findViewById(R.id.txtUsername);
            holder.toneImageView = (CircularNetworkImageView) convertView
                    .findViewById(R.id.toneImageView);
            holder.progressBarLoadTone = (ProgressBar) convertView.findViewById(R.id.progressBarLoadTone);
            holder.lastRespondDateTxt = (TextView) convertView
                    .findViewById(R.id.txtDate);
            holder.hearImageView = (ImageView) convertView
                    .findViewById(R.id.hearImageView);
            holder.toneLabelTxt = (TextView) convertView
                    .findViewById(R.id.txtToneLabel);
            holder.hashtagsLayout = (LinearLayout) convertView
                    .findViewById(R.id.hashtagsLayout);
            holder.playRecordImage = (ImageView) convertView.findViewById(R.id.playRecordImage);
            holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
            holder.durationTxt = (TextView) convertView.findViewById(R.id.durationTxt);
            holder.numlikesTxt = (TextView) convertView.findViewById(R.id.txtNumLikes);
            holder.numPlaysTxt = (TextView) convertView.findViewById(R.id.txtNumPlays);
            holder.numRespondsTxt = (TextView) convertView.findViewById(R.id.txtNumResponds);
            holder.likeImageView = (ImageView) convertView.findViewById(R.id.likeImageView);
            holder.toneLikesLayout = (LinearLayout) convertView.findViewById(R.id.toneLikesLayout);
            holder.toneRespondsLayout = (LinearLayout) convertView.findViewById(R.id.toneRespondsLayout);
            convertView.setTag(holder);
        } else {
            holder = (ToneViewHolder)convertView.getTag();
        }
        // Called before any field is bound, so an override can prepare the row first.
        setPlaceHolder(holder, position);
        final Tone tone = getItem(position);
        holder.txtUsername.setText(tone.userNickname);
        holder.toneLabelTxt.setText(tone.toneLabel);
        holder.lastRespondDateTxt.setText(DateDisplayer.getConversationDateFormat(tone
                .lastRespondDate));
        // The counts are Strings on Tone, so setText shows them as text rather than treating them
        // as resource ids.
        holder.numlikesTxt.setText(tone.likesCount);
        holder.numRespondsTxt.setText(tone.respondsCount);
        holder.numPlaysTxt.setText(tone.playsCount);
        // Hidden on every bind; a download in progress shows it again from downloadTone's own
        // path.
        holder.progressBarLoadTone.setVisibility(View.GONE);
        if(tone.userLiked){
            holder.likeImageView.setImageResource(R.drawable.ic_fa_heart_red);
        }
        else{
            holder.likeImageView.setImageResource(R.drawable.ic_fa_heart_o);
        }
        holder.durationTxt.setText(TimeUtil.getDurationString(tone.duration));
        // A tone can be liked only after the user has heard it. Otherwise the listener is cleared,
        // so a recycled row cannot keep a heard tone's like handler.
        if(tone.userHeard){
            holder.hearImageView.setImageResource(R.drawable.hear_mic_blue);
            holder.likeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads tone.userLiked at click time, so repeated taps alternate between
                    // unlike and like.
                    if (tone.userLiked)
                        //unlike
                        unlikeToneRequest(tone, holder);
                    else
                    //like
                        likeToneRequest(tone, holder);
                }
            });
        }
        else{
            holder.hearImageView.setImageResource(R.drawable.hear_mic_gray);
            holder.likeImageView.setOnClickListener(null);
        }

        holder.playRecordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks repeated taps while a tone loads. Playback start, a rejected path, an
                // unplayable file or a failed download each enable the button again.
                holder.playRecordImage.setEnabled(false);
                v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.image_click));
                handleRecordPlaying(holder, position);
            }
        });
        // thumbnail image
        String url = String.format("%s?request=download_image_android&access_key=%s&image_path=%s",
                Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE, tone.userProfilePicturePath);


        holder.toneImageView.setImageUrl(url, imageLoader);
        // Clears hashtag views left from this row's previous tone before adding this tone's tags.
        holder.hashtagsLayout.removeAllViews();
        for(int i=0; i<tone.hashtags.size(); i++) {
            String hashtagName = tone.hashtags.get(i).name;
            holder.hashtagsLayout.addView(createHashtagTextView(hashtagName));
        }
        // Both navigation taps assume the adapter's activity is a MainActivty, which hosts the
        // pushed fragments.
        holder.toneLikesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikersFragment likersFragment = new LikersFragment();
                Bundle args = new Bundle();
                args.putString("toneId", tone.id);
                likersFragment.setArguments(args);
                ((MainActivty)activity).pushFragments(likersFragment);
            }
        });
        holder.toneRespondsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RespondsFragment respondsFragment = new RespondsFragment();
                Bundle args = new Bundle();
                args.putString("userImageUrl", tone.userProfilePicturePath);
                args.putString("userNickname", tone.userNickname);
                args.putString("toneLabel", tone.toneLabel);
                args.putString("userId", tone.userId);
                args.putString("toneId", tone.id);
                respondsFragment.setArguments(args);
                ((MainActivty)activity).pushFragments(respondsFragment);
            }
        });
        return convertView;
    }

    /**
     * Three cases. With no player, start fresh. On a different row, stop the running progress loop
     * and reset its own row, pause and release the current player and start the new row. On the
     * same row, toggle pause and resume without touching the loop.
     */
    private void handleRecordPlaying(final ToneViewHolder holder, final int position) {
        // No player exists, either before the first play or after the last tone completed.
        if(mediaPlayer == null){
            playOrDownloadTone(holder, position);
        }
        else if(playingPosition != position){
            // The old row's runnable is unscheduled and run once now with this flag. It then
            // restores that row's seek bar, label and icon and clears the flag, before the new
            // row's first tick.
            mHandler.removeCallbacks(mRunnable);
            // This flag makes the direct run below a reset, not a tick.
            shouldKillRunnable = true;
            mRunnable.run();
            mediaPlayer.pause();
            mediaPlayer.release();
            mediaPlayer = null;
           playOrDownloadTone(holder, position);

        }
        else{
            // Same row: the button was disabled on tap, so each branch enables it again along with
            // the matching icon.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                holder.playRecordImage.setEnabled(true);
                holder.playRecordImage.setImageResource(R.drawable.play_record);
            } else {
                mediaPlayer.start();
                holder.playRecordImage.setEnabled(true);
                holder.playRecordImage.setImageResource(R.drawable.pause_record);
            }

        }
    }

    /**
     * Tones are cached under the app's files directory at their server path. A file already
     * present plays at once, and a missing one is downloaded first.
     */
    private void playOrDownloadTone(ToneViewHolder holder, int position){
        File filesDir = activity.getFilesDir();
        File recordFile = new File(filesDir,
                toneItems.get(position).serverTonePath);

        // Refuses any server path that resolves outside filesDir. The button is enabled again, and
        // nothing loads or plays.
        if (!isInsideDirectory(filesDir, recordFile)) {
            holder.playRecordImage.setEnabled(true);
            return;
        }

        if (!recordFile.exists()) {
            holder.progressBarLoadTone.setVisibility(View.VISIBLE);
            loadTone(recordFile, holder, position);
        } else {
            playTone(holder, recordFile, position);

        }
    }
    /**
     * Compares canonical paths, so ".." parts and symlinks are resolved first. With base /x/files,
     * "a/b.3gp" gives /x/files/a/b.3gp and passes; "../b.3gp" gives /x/b.3gp and fails. The
     * appended separator also stops a sibling such as /x/files2/b.3gp from matching as a prefix.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a player for the cached file, then a progress loop bound to this row's seek bar and
     * duration text. It then sets the prepared, completion and seek listeners that tie them
     * together.
     */
    private void playTone(final ToneViewHolder holder, File recordFile, final int position) {
        mediaPlayer = MediaPlayer.create(AppController.getInstance()
                .getApplicationContext(), Uri.parse(recordFile
                .getAbsolutePath()));
        // create returns null for a file it cannot play (e.g. an error body saved as the tone);
        // the file is dropped so the next tap downloads it again.
        if (mediaPlayer == null) {
            recordFile.delete();
            holder.playRecordImage.setEnabled(true);
            return;
        }
        final SeekBar seekBar = holder.seekBar;
        final TextView durationTxt = holder.durationTxt;
        final ImageView playRecordImage = holder.playRecordImage;
        // Captured before the loop changes it, so the reset branch can bring back the tone's full
        // length text.
        final String initialDuration = durationTxt.getText().toString();
        // Seek bar units are milliseconds, the same units as getCurrentPosition and seekTo below.
        seekBar.setMax(mediaPlayer.getDuration());

        // A fresh handler on the calling thread. playTone runs from a click or a Volley response,
        // so ticks are posted to the UI thread.
        mHandler = new Handler();

        mRunnable = new Runnable() {
            @Override
            public void run() {


                // Reset branch: empties the seek bar, drops its seek listener, and shows the play
                // icon again. It clears the flag so the next row's loop ticks normally.
                if(shouldKillRunnable){
                    seekBar.setProgress(0);
                    seekBar.setOnSeekBarChangeListener(null);
                    playRecordImage.setEnabled(true);
                    durationTxt.setText(initialDuration);
                    playRecordImage.setImageResource(R.drawable.play_record);
                    shouldKillRunnable = false;
                }
                else {

                    // Tick branch: converts milliseconds to seconds for the text. For example,
                    // 83,500 ms passes 83, the same unit that getView passes from tone.duration.
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    holder.durationTxt.setText(TimeUtil
                            .getDurationString(currentPosition / 1000));

                    // Reschedules itself every 20 ms, about fifty updates a second, until removed
                    // by completion or a row switch.
                    mHandler.postDelayed(this, 20);

                }
            }
        };

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts the sound, marks this row as playing, and starts the loop. It also
                // reports the play to the server.
                mp.start();
                startHearTone(holder.playRecordImage, position);
                hearToneRequest(holder, toneItems.get(position));
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Guards against the player already having been released and set to null by a row
                // switch.
                if(mediaPlayer != null) {
                    // Stopping the loop before release keeps a queued tick from calling
                    // getCurrentPosition on a released player.
                    mHandler.removeCallbacks(mRunnable);
                    playRecordImage.setImageResource(R.drawable.play_record);
                    seekBar.setProgress(0);
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

            }
        });
        seekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only drags by the user seek. The loop's own setProgress calls report
                        // fromUser false, so they don't seek the player back into itself.
                        if (fromUser && mediaPlayer != null)
                            mediaPlayer.seekTo(progress);
                    }
                });

    }

    /**
     * Records the playing row, shows the pause icon, and runs the loop once. That run then posts
     * each later tick.
     */
    private void startHearTone(ImageView playRecordImage, int position) {
        playRecordImage.setEnabled(true);
        playingPosition = position;
        playRecordImage
                .setImageResource(R.drawable.pause_record);
        // Requires mRunnable to be the one playTone just built for this row.
        mRunnable.run();
    }

    /**
     * Posts a play event for the tone. On "successful" it takes the new plays count from the
     * returned tone object and marks the tone heard. It then installs the same like/unlike toggle
     * that getView gives heard tones, so a like works without rebinding the row.
     */
    public void hearToneRequest(final ToneViewHolder holder, final Tone tone){
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "hear_tone");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("tone_id", tone.id);
        CustomRequest hearToneReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String result = response.getString("result");
                            if (result.equals("successful")) {
                                JSONObject toneObj = response.getJSONObject("tone");
                                tone.playsCount = toneObj.getString("plays_count");
                                holder.numPlaysTxt.setText(tone.playsCount);
                                // The icon changes only on the first hearing; later plays just
                                // refresh the count.
                                if(!tone.userHeard) {
                                    holder.hearImageView.setImageResource(R.drawable.hear_mic_blue);
                                    tone.userHeard = true;
                                }

                                holder.likeImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (tone.userLiked)
                                            //unlike
                                            unlikeToneRequest(tone, holder);
                                        else
                                        //like
                                            likeToneRequest(tone, holder);
                                    }
                                });



                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("haa", "Error: " + error.getMessage());

            }

        });


        AppController.getInstance().addToRequestQueue(hearToneReq);
    }

    /**
     * Updates the row before the request is sent. For example, likesCount "12" becomes "11", and
     * the empty heart shows at once. likesCount must hold a decimal integer, or Integer.valueOf
     * throws before any request is made.
     */
    public  void unlikeToneRequest(final Tone tone, final ToneViewHolder holder){
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "unlike_tone");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("tone_id", tone.id);
        tone.likesCount= String.valueOf(Integer.valueOf(tone.likesCount) - 1);
        holder.numlikesTxt.setText(tone.likesCount);
        holder.likeImageView.setImageResource(R.drawable.ic_fa_heart_o);
        tone.userLiked = false;

        // The response handlers only read or log the reply; they never change the count, icon or
        // userLiked set above.
        CustomRequest unlikeReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String result = response.getString("result");
                            if (result.equals("successful")) {
                                response.getJSONObject("tone");

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("haa", "Error: " + error.getMessage());

            }

        });


        AppController.getInstance().addToRequestQueue(unlikeReq);

    }
    /**
     * No-op here; it is protected so a subclass can prepare each row before getView fills it.
     */
    protected void setPlaceHolder(ToneViewHolder holder, int position) {

    }


    /**
     * Shows the spinner and starts the download for the tone at this position.
     */
    private void loadTone(final File recordFile , final ToneViewHolder holder,  int position) {
        holder.progressBarLoadTone.setVisibility(View.VISIBLE);
        downloadTone(recordFile, position, holder, toneItems.get(position).id);
    }

    /**
     * Fetches the tone's bytes by POST and saves them whole to recordFile, then plays them.
     * Parameters come from the getParams override instead of a constructor map, since
     * ByteArrayRequest is built without one.
     */
    public void downloadTone(final File recordFile, final int pos, final ToneViewHolder holder, final String id){

        ByteArrayRequest recordDownload = new ByteArrayRequest(Request.Method.POST,
                Constants.REQUESTS_URL,
                new Response.Listener<byte[]>() {

                    @Override
                    public void onResponse(byte[] response) {
                        try {
                            // The server path may contain folders, so parent directories are
                            // created before the file is opened.
                            recordFile.getParentFile().mkdirs();
                            FileOutputStream outputStream;

                            outputStream = new FileOutputStream(recordFile);
                            // The inner finally closes the stream even when write throws; the
                            // outer catch then removes the file.
                            try {
                                outputStream.write(response);
                            } finally {
                                outputStream.close();
                            }
                            // Plays straight after saving, so a download and its first play happen
                            // in one tap.
                            playTone(holder, recordFile, pos);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed write keeps no partial file for later plays.
                            recordFile.delete();
                            holder.playRecordImage.setEnabled(true);
                        }
                        // Runs after both success and a write failure, ending the loading look of
                        // the row.
                        holder.toneImageView.setAlpha(1f);
                        holder.progressBarLoadTone.setVisibility(View.GONE);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("haa", "Error: " + error.getMessage());
                // The wait ends as on success, so the row can be played again.
                holder.progressBarLoadTone.setVisibility(View.GONE);
                holder.playRecordImage.setEnabled(true);

            }

        }){
            @Override
            protected Map<String, String> getParams() {
                // Built when Volley sends the request, using the tone id captured from
                // downloadTone's argument.
                Map<String, String> params = new HashMap<String, String>();
                params.put("request", "download_tone");
                params.put("tone_id", id);
                params.put("access_key", Globals.ACCESS_KEY_VALUE);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(recordDownload);

    }


    /**
     * Mirror of unlikeToneRequest. The count goes up at once, for example "11" to "12", and the
     * red heart shows before the server answers. likesCount must again parse as an integer.
     */
    public  void likeToneRequest(final Tone tone, final ToneViewHolder holder){
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "like_tone");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("tone_id", tone.id);
        tone.likesCount= String.valueOf(Integer.valueOf(tone.likesCount) + 1);
        holder.numlikesTxt.setText(tone.likesCount);
        holder.likeImageView.setImageResource(R.drawable.ic_fa_heart_red);

        tone.userLiked = true;
        CustomRequest likeReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String result = response.getString("result");
                            if (result.equals("successful")) {
                                response.getJSONObject("tone");

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("haa", "Error: " + error.getMessage());

            }

        });


        AppController.getInstance().addToRequestQueue(likeReq);
    }




    /**
     * Builds one clickable "#name" label for a row's hashtag strip. The margins are raw pixel
     * values, and a tap opens the list of tones under that hashtag.
     */
    private TextView createHashtagTextView(final String hashtagName){
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(5, 13, 5, 5);
        TextView tv = new TextView(activity);
        tv.setLayoutParams(lparams);
        tv.setText("#" + hashtagName);
        tv.setTextColor(Color.parseColor("#3333FF"));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashtagTonesFragment hashTagsFragment = new HashtagTonesFragment();
                Bundle args = new Bundle();
                args.putString("hashtagName", hashtagName);
                hashTagsFragment.setArguments(args);
                ((MainActivty)activity).pushFragments(hashTagsFragment);
            }
        });
        return tv;

    }



    /**
     * Asks the server to attach a hashtag to a tone. Only on a "successful" reply does it add the
     * Hashtag to the given list and a matching label to the given layout. The list and the strip
     * change together, and nothing changes on failure.
     */
    public void addHashtagRequest(String toneId, final String hashtagName, final LinearLayout hashtagsLayout,
                                  final ArrayList<Hashtag> hashtags) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "add_hashtag");
        params.put("access_key", Globals.ACCESS_KEY_VALUE);
        params.put("tone_id", toneId);
        params.put("hashtag", hashtagName);

        CustomRequest addHashtagReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            String result = response.getString("result");
                            if (result.equals("successful")) {
                                // The list gets the new Hashtag too, so a row bound later from the
                                // same list shows the tag.
                                hashtags.add(new Hashtag(hashtagName));
                                hashtagsLayout.addView( createHashtagTextView(hashtagName));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("maoa", "Error: " + error.getMessage());

            }

        });

        AppController.getInstance().addToRequestQueue(addHashtagReq);



    }




}

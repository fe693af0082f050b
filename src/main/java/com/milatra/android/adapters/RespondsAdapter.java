/*
 * Feeds a sticky-header list of voice tones. Each row uses one of two layouts, chosen by whether
 * the tone's userId equals the user id given to the constructor, and rows are grouped under day
 * headers taken from each tone's lastRespondDate. A tap on a row's play button goes to
 * handleRecordPlaying, which pauses or resumes the current player, stops another row's player, or
 * calls playOrDownloadTone; that plays the file cached under the app's files directory or
 * downloads it first with a POST request. One MediaPlayer field, one Handler and one progress
 * Runnable are shared by all rows, and shouldKillRunnable tells that runnable to reset its row
 * instead of ticking.
 */
package com.milatra.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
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

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.milatra.android.R;
import com.milatra.android.RecordsFragment;
import com.milatra.android.app.AppController;
import com.milatra.android.model.Tone;
import com.milatra.android.utils.ByteArrayRequest;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.DateDisplayer;
import com.milatra.android.utils.Globals;
import com.milatra.android.utils.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Serves both the row views and, through the StickyListHeadersAdapter methods, the day headers for
 * the same positions.
 */
public class RespondsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Used to get the inflater, the files directory, the click animation and the no-connection
     * dialog.
     */
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so the caller's list and this adapter see the same Tone
     * objects; playback marks items heard in place.
     */
    private List<Tone> toneList;
    /**
     * Compared with each tone's userId to tell own tones from the partner's.
     */
    private String userId;

    /**
     * Used only as the log tag when the heard request fails.
     */
    private static final String TAG = RecordsFragment.class.getSimpleName();

    /**
     * Taken from the app singleton; getView fetches it again if it is ever null.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * Null means no player exists; otherwise it belongs to the row at playingPosition. Released
     * and nulled on completion, on stop and when another row is tapped.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Both are replaced on every playRecord, so they always refer to the views of the most
     * recently played row.
     */
    Handler mHandler;
    Runnable mRunnable;

    /**
     * Set to true just before a direct run of mRunnable; the runnable resets its row and sets it
     * back to false.
     */
    boolean shouldKillRunnable = false;

    public RespondsAdapter(Activity activity, List<Tone> tonesList, String userId) {
        this.activity = activity;
        this.toneList = tonesList;
        this.userId = userId;
    }

    @Override
    public int getCount() {
        return toneList.size();
    }

    @Override
    public Object getItem(int location) {
        return toneList.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType returns, so the list only hands back recycled
        // views inflated from the same layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Own tones give 1 and partner tones give 0; a tone with a null userId would throw here.
        return toneList.get(position).userId.equals(userId) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Created lazily on first use; getHeaderView does the same, so whichever runs first
        // creates it.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        final RecordViewHolder holder;

        // A recycled view keeps the holder and type set here, and that type still holds because
        // recycling is done per view type.
        if (convertView == null) {
            holder = new RecordViewHolder();
            holder.type = type;

            // 0: partner's tone, 1: own tone
            if (type == 0) {
                // Inflated without a parent, so the root layout params of the row layout are not
                // applied.
                convertView = inflater.inflate(R.layout.records_row_partner, null, false);
            } else if (type == 1) {
                convertView = inflater.inflate(R.layout.records_row_me, null, false);
            }

            holder.bubbleLayout = (LinearLayout) convertView.findViewById(R.id.bubbleLayout);
            holder.thumbnail = (NetworkImageView) convertView.findViewById(R.id.thumbnail);
            holder.playRecordImage = (ImageView) convertView.findViewById(R.id.playRecordImage);
            holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
            holder.progressBarLoadRecord = (ProgressBar) convertView.findViewById(R.id.progressBarLoadRecord);
            holder.durationTxt = (TextView) convertView.findViewById(R.id.durationTxt);
            holder.micStatusImage = (ImageView) convertView.findViewById(R.id.micStatusImage);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);

        } else {
            holder = (RecordViewHolder) convertView.getTag();
        }

        Tone item = toneList.get(position);

        // The profile picture path and the access key go into the query string of the shared
        // requests URL; NetworkImageView then loads the image through imageLoader.
        String url = String.format("%s?request=download_image_android&access_key=%s&image_path=%s",
                Constants.REQUESTS_URL,
                Globals.ACCESS_KEY_VALUE,
                item.userProfilePicturePath);
        holder.thumbnail.setImageUrl(url, imageLoader);

        // Every field is rebound on each call because the holder may have served another tone
        // before; the seek bar is reset to the start.
        holder.recordId = item.id;
        holder.recordPath = item.serverTonePath;
        holder.seekBar.setProgress(0);
        holder.durationTxt.setText(TimeUtil.getDurationString(item.duration));
        holder.date.setText(DateDisplayer.getRecordDateFormat(item.lastRespondDate));

        holder.micStatusImage.setImageResource(R.drawable.mic_normal);
        // The icon set just above is always replaced here: heard tones show the heard icon, all
        // others the seen icon.
        if (item.userHeard) {
            holder.micStatusImage.setImageResource(R.drawable.mic_heard);
        } else {
            holder.micStatusImage.setImageResource(R.drawable.mic_seen);
        }

        // A new listener is set on every bind so it captures this call's holder and position.
        holder.playRecordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until handleRecordPlaying or its load path enables it again, so
                // repeated taps during a download or load do nothing.
                holder.playRecordImage.setEnabled(false);
                v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.image_click));
                handleRecordPlaying(holder, position);
            }
        });

        return convertView;
    }

    /**
     * Acts only while audio is playing. The runnable is unscheduled and run once with the flag, so
     * it resets the row now, and the released player makes the next tap load the record again.
     */
    public void stopPlayingRecord() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mHandler.removeCallbacks(mRunnable);
                shouldKillRunnable = true;
                mRunnable.run();
                mediaPlayer.pause();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Set in onPrepared and never reset; it only matters while mediaPlayer is non-null.
     */
    private int playingPosition = -1;

    /**
     * Picks one of three cases. With no player, the tone is loaded. With a player for another row
     * (say row 5 playing and row 2 tapped), the old player is stopped and row 2 is loaded. With a
     * player for the same row, playback is toggled.
     */
    private void handleRecordPlaying(final RecordViewHolder holder, final int position) {

        if (mediaPlayer == null) {
            playOrDownloadTone(holder, position);
        } else if (playingPosition != position) {
            // The old row's runnable is unscheduled and run once now with the flag, so it resets
            // that row's UI before the new row's runnable starts.
            mHandler.removeCallbacks(mRunnable);
            shouldKillRunnable = true;
            mRunnable.run();
            mediaPlayer.pause();
            mediaPlayer.release();
            mediaPlayer = null;
            playOrDownloadTone(holder, position);
        } else {
            // Toggling the same row loads nothing, so the button is enabled again at once and its
            // icon shows the next action.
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
     * The tone's server path is resolved as a relative name under the app's files directory, which
     * also acts as the download cache.
     */
    private void playOrDownloadTone(final RecordViewHolder holder, final int position) {

        final File filesDir = activity.getFilesDir();
        final File recordFile = new File(filesDir, holder.recordPath);
        // A path that resolves outside the files directory ends the tap with the button enabled
        // and no request sent.
        if (!isInsideDirectory(filesDir, recordFile)) {
            holder.playRecordImage.setEnabled(true);
            return;
        }
        // The spinner stays visible until the download succeeds or fails.
        if (!recordFile.exists()) {
            holder.progressBarLoadRecord.setVisibility(View.VISIBLE);
            downloadAndPlayRecord(recordFile, holder, position);
        } else {
            playRecord(recordFile, holder, position);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
     * appended so that a base of "/d/files" does not match "/d/files2/a"; the base directory
     * itself also fails, since "/d/files" does not start with "/d/files/". An IOException counts
     * as outside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The body from the server is written to recordFile as is and then played, so a later tap
     * finds the cached file and skips the request.
     */
    private void downloadAndPlayRecord(final File recordFile, final RecordViewHolder holder, final int position) {
        ByteArrayRequest recordDownload = new ByteArrayRequest(
                Request.Method.POST, Constants.REQUESTS_URL,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        try {
                            FileOutputStream outputStream;
                            // Creates or overwrites the file; close runs in finally so the stream
                            // is closed even when the write throws.
                            outputStream = new FileOutputStream(recordFile);
                            try {
                                outputStream.write(response);
                            } finally {
                                outputStream.close();
                            }
                            holder.progressBarLoadRecord.setVisibility(View.GONE);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed write keeps no partial file to play or cache; the row is
                            // usable again.
                            recordFile.delete();
                            holder.progressBarLoadRecord.setVisibility(View.GONE);
                            holder.playRecordImage.setEnabled(true);
                            return;
                        }
                        // Reached only after a complete write; the position captured at the tap is
                        // passed on.
                        playRecord(recordFile, holder, position);
                    }
                } , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure ends the wait, so the row can be played again.
                holder.progressBarLoadRecord.setVisibility(View.GONE);
                holder.playRecordImage.setEnabled(true);
                if (error instanceof NoConnectionError) {
                    // Showing a dialog on a finishing activity can fail, so no dialog is shown in
                    // that case. Errors other than NoConnectionError show no dialog.
                    if(!activity.isFinishing())
                        new AlertDialog.Builder(activity)
                                .setMessage("No internet Access, Check your internet connection")
                                .show();
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The body is form parameters: the request name, the tone id from the holder and
                // the access key.
                Map<String, String> params = new HashMap<String, String>();
                params.put("request", "download_tone");
                params.put("tone_id", holder.recordId);
                params.put("access_key", Globals.ACCESS_KEY_VALUE);
                return params;
            }
        };
        // Volley delivers both callbacks on the main thread, so they can touch the row views
        // directly.
        AppController.getInstance().addToRequestQueue(recordDownload);
    }

    private void playRecord(File recordFile, final RecordViewHolder holder, final int position) {
        // The file's absolute path is parsed as a Uri and played with the application context.
        mediaPlayer = MediaPlayer.create(AppController.getInstance().getApplicationContext(), Uri.parse(recordFile.getAbsolutePath()));
        // create returns null for a file it cannot play (e.g. a partial download); the file is
        // dropped so the next tap downloads it again.
        if (mediaPlayer == null) {
            recordFile.delete();
            holder.playRecordImage.setEnabled(true);
            return;
        }
        final SeekBar seekBar = holder.seekBar;
        final TextView durationTxt = holder.durationTxt;
        final ImageView playRecordImage = holder.playRecordImage;
        // Saved so the kill branch of the runnable can restore the full duration text shown before
        // playback.
        final String initialDuration = durationTxt.getText().toString();
        // The seek bar counts in milliseconds, the unit of getCurrentPosition and seekTo, so
        // progress values pass between them unchanged.
        seekBar.setMax(mediaPlayer.getDuration());
        // The handler uses the calling thread's looper, which is the main thread in every path
        // here.
        mHandler = new Handler();
        // Updates the seek bar and elapsed time every 20 ms until stopped
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Reached only through the direct runs in stopPlayingRecord and
                // handleRecordPlaying; it does not reschedule itself, so ticking stops.
                if (shouldKillRunnable) {
                    seekBar.setProgress(0);
                    seekBar.setOnSeekBarChangeListener(null);
                    playRecordImage.setEnabled(true);
                    durationTxt.setText(initialDuration);
                    playRecordImage.setImageResource(R.drawable.play_record);
                    shouldKillRunnable = false;
                } else {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(currentPosition);
                    // The millisecond position is cut to whole seconds, so 65400 ms is shown as 65
                    // seconds.
                    holder.durationTxt.setText(TimeUtil.getDurationString(currentPosition / 1000));
                    // Reschedules itself, so ticking goes on until removeCallbacks or the kill
                    // flag stops it.
                    mHandler.postDelayed(this, 20);
                }
            }
        };


        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts playback, records which row owns the player and runs the first tick
                // directly, which starts the 20 ms loop.
                mp.start();
                holder.playRecordImage.setEnabled(true);
                playingPosition = position;
                playRecordImage.setImageResource(R.drawable.pause_record);
                mRunnable.run();
                // Only partner tones (type 0) are reported as heard; the list item is updated too,
                // so a later rebind of the row shows the heard icon.
                if (holder.type == 0) {
                    sendHeardRequest(holder);
                    Tone item = toneList.get(position);
                    item.userHeard = true;
                    holder.micStatusImage.setImageResource(R.drawable.mic_heard);
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Removes the pending tick before release so the runnable never reads the position
                // of a released player; nulling the field sends the next tap through playOrDownloadTone to
                // create a new player.
                if (mediaPlayer != null) {
                    mHandler.removeCallbacks(mRunnable);
                    playRecordImage.setImageResource(R.drawable.play_record);
                    seekBar.setProgress(0);
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });

        // The runnable's own setProgress calls arrive with fromUser false, so only drags by the
        // user seek the player.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null)
                    mediaPlayer.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The heard report is not awaited: a success response is ignored and a failure is only logged,
     * leaving the local heard state unchanged.
     */
    private void sendHeardRequest(final RecordViewHolder item) {
        Map<String, String> volleyParams = new HashMap<String, String>();
        volleyParams.put("request", "hear_tone");
        volleyParams.put("access_key", Globals.ACCESS_KEY_VALUE);
        volleyParams.put("tone_id", item.recordId);

        CustomRequest hearToneReq = new CustomRequest(Request.Method.POST,
                Constants.REQUESTS_URL, volleyParams,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });

        // Adding request to volley request queue
        AppController.getInstance().addToRequestQueue(hearToneReq);
    }

    /**
     * Header text is the full English month name, a two-digit day and a four-digit year of the
     * tone's last response day.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);

        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Header text is the day of the tone's last response
        final Calendar c = Calendar.getInstance();
        final Calendar calendarPerDay = Calendar.getInstance();
        // clear resets every field, so after year, month and day are set the time is midnight of
        // that day.
        calendarPerDay.clear();

        Date date = null;

        // The timestamp is parsed in the device's default time zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            date = format.parse(toneList.get(position).lastRespondDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        c.setTime(date);

        calendarPerDay.set(Calendar.YEAR, c.get(Calendar.YEAR));
        calendarPerDay.set(Calendar.MONTH, c.get(Calendar.MONTH));
        calendarPerDay.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "MMMM dd, yyyy", Locale.US);

        String dateString = dateFormat.format(calendarPerDay.getTime());
        holder.text.setText(dateString);

        return convertView;
    }

    /**
     * Returns the epoch milliseconds of local midnight on the tone's day, so two tones at 09:00
     * and 23:30 on the same day share one id and appear under one header.
     */
    @Override
    public long getHeaderId(int position) {
        // Headers are grouped by the day of the tone's last response
        final Calendar c = Calendar.getInstance();
        final Calendar calendarPerDay = Calendar.getInstance();
        calendarPerDay.clear();

        Date date = null;

        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            date = format.parse(toneList.get(position).lastRespondDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        c.setTime(date);

        calendarPerDay.set(Calendar.YEAR, c.get(Calendar.YEAR));
        calendarPerDay.set(Calendar.MONTH, c.get(Calendar.MONTH));
        calendarPerDay.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));

        return calendarPerDay.getTime().getTime();
    }

    /**
     * Cached on the header view through setTag so recycled headers skip findViewById.
     */
    public static class HeaderViewHolder {
        TextView text;
    }

    /**
     * Holds the row's views plus the tone id, file path and layout type bound in getView; the
     * click, download and playback callbacks read these fields.
     */
    public static class RecordViewHolder {
        public LinearLayout bubbleLayout;
        public NetworkImageView thumbnail;
        public TextView date;
        public ImageView playRecordImage;
        public SeekBar seekBar;
        public ProgressBar progressBarLoadRecord;
        public String recordId;
        public String recordPath;
        public int type;
        public TextView durationTxt;
        public ImageView micStatusImage;
    }
}

/*
 * Binds a list of voice records to chat-style rows and groups them under one sticky header per
 * calendar day, with the partner's records and the user's own records inflated from two different
 * layouts. Each row's play button drives a single MediaPlayer shared by the whole adapter.
 * handleRecordPlaying decides whether to toggle, switch or start. playOrDownloadRecord uses a file
 * in the app's files directory when one exists and otherwise downloads it with Volley, and
 * playRecord creates the player and wires its listeners. The player, the playing position, the
 * Handler, the progress Runnable and the kill flag are shared state, and the flag must be set
 * before the runnable is run to reset the previous row.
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
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.R;
import com.milatra.android.RecordsFragment;
import com.milatra.android.app.AppController;
import com.milatra.android.model.Record;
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

public class RecordsAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private static final String TAG = RecordsFragment.class.getSimpleName();
	private Activity activity;
	private List<Record> recordItems;
	private String partnerUserId;
	private String partnerImagePath;
	/**
	 * Taken from the app singleton at construction; getView fetches it again if it is ever null.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private LayoutInflater inflater;
	/**
	 * The one player for all rows: null when nothing is loaded, set by playRecord, and cleared on
	 * stop, on a switch to another row or on completion.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Position of the row whose record was last prepared, compared with the tapped position to
	 * choose between toggling and switching; starts at -1 so it matches no row.
	 */
	private int playingPosition = -1;
	MySQLiteHelper db;
	/**
	 * Created anew for each played record; mRunnable captures that row's seek bar, duration text
	 * and play button.
	 */
	Handler mHandler;
	Runnable mRunnable;
	/**
	 * When true, the next run of mRunnable resets its row instead of ticking, then clears the
	 * flag.
	 */
	boolean shouldKillRunnable = false;
	
	/**
	 * Keeps the given list by reference; the database helper is obtained once and used to mark
	 * partner records as heard.
	 */
	public RecordsAdapter(Activity activity, List<Record> recordItems, String partnerUserId, String partnerImagePath) {
		this.activity = activity;
		this.recordItems = recordItems;
		this.partnerUserId = partnerUserId;
		this.partnerImagePath = partnerImagePath;
		this.db = MySQLiteHelper.getInstance(activity);
	}
	
	@Override
	public int getCount() {
		return recordItems.size();
	}
	
	@Override
	public Object getItem(int location) {
		return recordItems.get(location);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions rather than records.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Matches the two values getItemViewType returns, so the ListView recycles a row only into
		// a row with the same layout.
		return 2;
	}
	
	/**
	 * Partner records use view type 0, the user's own records view type 1
	 */
	@Override
	public int getItemViewType(int position) {
		// A record whose user id differs from partnerUserId counts as the user's own; a null user
		// id throws here.
		return recordItems.get(position).getUserId().equals(partnerUserId) ? 0 : 1;
	}
	
	/**
	 * This method is used to display a record row in the list
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		
		if (inflater == null) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		if (imageLoader == null) {
			imageLoader = AppController.getInstance().getImageLoader();
		}
		
		final RecordViewHolder holder;
		// A recycled view already carries its holder as its tag, so lookups happen only for new
		// rows; type is always 0 or 1, so convertView is set before findViewById.
		if (convertView == null) {
			holder = new RecordViewHolder();
			
			if (type == 0) {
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
		
		final Record record = recordItems.get(position);
		
		if (type == 0) {
			// partner record, shows the partner's picture
			holder.type = 0;
			// All partner rows show the same picture, taken from partnerImagePath, and the URL
			// carries the global access key as a query parameter.
			String imageURL = String.format("%s?request=download_image_android&access_key=%s&image_path=%s", Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE, partnerImagePath);
			holder.thumbnail.setImageUrl(imageURL, imageLoader);
			// The background is set on every bind because a recycled row keeps the previous
			// record's bubble.
			if (record.getIsHighlighted()) {
				holder.bubbleLayout.setBackgroundResource(R.drawable.bubble_partner_highlighted);
			} else {
				holder.bubbleLayout.setBackgroundResource(R.drawable.bubble_partner);
			}
		} else {
			holder.type = 1;
			// user record, shows the logged user's picture
			String imageURL = String.format("%s?request=download_image_android&access_key=%s&image_path=%s",
					Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE, Globals.LOGGED_USER.getProfilePicturePath());
			
			holder.thumbnail.setImageUrl(imageURL, imageLoader);
			if (record.getIsHighlighted()) {
				holder.bubbleLayout.setBackgroundResource(R.drawable.bubble_me_highlighted);
			} else {
				holder.bubbleLayout.setBackgroundResource(R.drawable.bubble_me);
			}
		}
		
		// Refreshed on every bind; the download, heard request and file lookup read these from the
		// holder rather than from the record.
		holder.recordId = record.getId();
		holder.recordPath = record.getRecordPath();
		// Clears progress left on a recycled row by a previous record.
		holder.seekBar.setProgress(0);
		
		holder.durationTxt.setText(TimeUtil.getDurationString(record.getDuration()));
		holder.date.setText(DateDisplayer.getRecordDateFormat(record.getDate()));
		// Starts from the normal icon so a recycled row drops the previous state; heard wins over
		// seen when both are set.
		holder.micStatusImage.setImageResource(R.drawable.mic_normal);
		
		if (record.getHeard()) {
			holder.micStatusImage.setImageResource(R.drawable.mic_heard);
		} else if (record.getSeen()) {
			holder.micStatusImage.setImageResource(R.drawable.mic_seen);
		}
		
		// A new listener is set on each bind so it captures this row's holder and position.
		holder.playRecordImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Stays disabled until the tap is handled: the toggle branch, onPrepared, and each
				// download or create failure re-enable it, so a second tap cannot start a parallel
				// download or player.
				holder.playRecordImage.setEnabled(false);
				v.startAnimation(AnimationUtils.loadAnimation(activity,
						R.anim.image_click));
				
				handleRecordPlaying(holder, position);
				
			}
		});
		
		return convertView;
	}
	
	/**
	 * Pauses and releases the player. The progress runnable is unscheduled and run once with the
	 * flag, so it resets the row UI now and no later runnable finds the flag still set.
	 */
	public void stopPlayingRecord() {
		// Does nothing while the player is absent or paused.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mHandler.removeCallbacks(mRunnable);
			shouldKillRunnable = true;
			mRunnable.run();
			mediaPlayer.pause();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Takes one of three paths. With no player, including after completion has nulled it, the
	 * tapped record starts. If row 2 is playing and row 5 is tapped, row 2 is reset through the
	 * kill run, the player is released and row 5 starts. A tap on the playing row toggles pause
	 * and resume and swaps the icon without touching the runnable, so ticks keep posting an
	 * unchanged position while paused.
	 */
	private void handleRecordPlaying(final RecordViewHolder holder, int position) {
		if (mediaPlayer == null) {
			playOrDownloadRecord(holder, position);
		} else {
			if (playingPosition != position) {
				// resets the old row now, before the new row's first tick
				mHandler.removeCallbacks(mRunnable);
				shouldKillRunnable = true;
				mRunnable.run();
				mediaPlayer.pause();
				mediaPlayer.release();
				mediaPlayer = null;
				playOrDownloadRecord(holder, position);
			} else {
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
	}
	
	private void playOrDownloadRecord(final RecordViewHolder holder, final int position) {
		/** get path of the given record */
		
		final File recordFile = new File(activity.getFilesDir(), holder.recordPath);
		// The file named by recordPath under the app's files directory acts as a cache: when it
		// exists, playback starts without a network call.
		if (!recordFile.exists()) {
			// record is not stored locally yet
			holder.progressBarLoadRecord.setVisibility(View.VISIBLE);
			downloadAndPlayRecord(recordFile, holder, position);
		} else {
			playRecord(recordFile, holder, position);
		}
	}
	
	/**
	 * Posts a download_record request. On success the bytes overwrite recordFile and playback
	 * starts; on failure the spinner is hidden and the button re-enabled.
	 */
	private void downloadAndPlayRecord(final File recordFile, final RecordViewHolder holder, final int position) {
		
		/**
		 * ByteArrayRequest is used to get the record's raw bytes as the
		 * response
		 */
		
		ByteArrayRequest recordDownload = new ByteArrayRequest(Method.POST, Constants.REQUESTS_URL, new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				
				// write record to file
				try {
					FileOutputStream fs = new FileOutputStream(recordFile);
					// The inner finally closes the stream even when write fails, and the outer
					// catch then handles that IOException.
					try {
						fs.write(response);
					} finally {
						fs.close();
					}
					
					holder.progressBarLoadRecord.setVisibility(View.GONE);
					
				} catch (IOException e) {
					e.printStackTrace();
					// A failed write keeps no partial file to play or cache; the row is usable again.
					recordFile.delete();
					holder.progressBarLoadRecord.setVisibility(View.GONE);
					holder.playRecordImage.setEnabled(true);
					return;
				}
				
				// Reached only after a successful write, because the catch returns.
				playRecord(recordFile, holder, position);
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// Any failure ends the wait, so the row can be played again.
				holder.progressBarLoadRecord.setVisibility(View.GONE);
				holder.playRecordImage.setEnabled(true);
				// Only a missing connection is reported to the user, and only while the activity
				// is not finishing; other errors just end the wait.
				if (error instanceof NoConnectionError) {
					if (!activity.isFinishing()) {
						new AlertDialog.Builder(activity).setMessage("No internet Access, Check your internet connection").show();
					}
				}
				
			}
		}) {
			
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// Sent as form fields of the POST; the record id is read from the holder.
				params.put("request", "download_record");
				params.put("record_id", holder.recordId);
				params.put("access_key", Globals.ACCESS_KEY_VALUE);
				return params;
			}
			
		};
		
		AppController.getInstance().addToRequestQueue(recordDownload);
	}
	
	private void playRecord(final File recordFile, final RecordViewHolder holder, final int position) {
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
		// Saved before any tick rewrites the text, so the kill run can restore the full duration.
		String initialDuration = durationTxt.getText().toString();
		
		// The maximum is the duration in milliseconds, the same unit as the tick and seekTo, so
		// progress maps one to one to the playback position.
		seekBar.setMax(mediaPlayer.getDuration());
		
		mHandler = new Handler();
		mRunnable = new Runnable() {
			
			@Override
			public void run() {
				// The kill flag is consumed by the run that sees it. That run resets the row to its
				// idle state and does not repost, so ticking stops.
				if (shouldKillRunnable) {
					seekBar.setProgress(0);
					seekBar.setOnSeekBarChangeListener(null);
					playRecordImage.setEnabled(true);
					durationTxt.setText(initialDuration);
					playRecordImage.setImageResource(R.drawable.play_record);
					shouldKillRunnable = false;
				} else {
					int currentPosition = mediaPlayer.getCurrentPosition(); // in milliseconds
					seekBar.setProgress(currentPosition);
					// For example, at 65400 ms the bar is set to 65400 and the text to the
					// duration string for 65 seconds, since integer division drops the remainder.
					holder.durationTxt.setText(TimeUtil.getDurationString(currentPosition / 1000));
					// Reposts itself every 20 ms until a kill run or completion removes it.
					mHandler.postDelayed(this, 20);
				}
			}
		};
		
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// Called when MediaPlayer is ready
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				holder.playRecordImage.setEnabled(true);
				// Set only once playback has started, so handleRecordPlaying compares taps against
				// the row that is actually playing.
				playingPosition = position;
				playRecordImage.setImageResource(R.drawable.pause_record);
				mRunnable.run();
				
				// Partner records are marked heard each time they are played: on the server, in
				// the list item and in the local database, and the mic icon switches at once.
				if (holder.type == 0) {
					// it's a partners audio file
					// set this audio file as heard
					sendHeardRequest(holder);
					Record record = recordItems.get(position);
					record.setHeard(true);
					holder.micStatusImage.setImageResource(R.drawable.mic_heard);
					db.updateRecord(record);
					
				}
			}
		});
		
		// Releases and nulls the player, so the next tap goes through playOrDownloadRecord and creates a new
		// one.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Checks the field rather than mp, so nothing runs once a stop or switch has
				// nulled it.
				if (mediaPlayer != null) {
					// Removing the callbacks stops the ticks; the kill flag is not used here, so
					// the duration text keeps its last tick.
					mHandler.removeCallbacks(mRunnable);
					playRecordImage.setImageResource(R.drawable.play_record);
					seekBar.setProgress(0);
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				// Only user drags seek. The runnable's own setProgress calls report fromUser
				// false, so they do not feed back into seekTo, and the null check covers drags
				// after release.
				if (fromUser && mediaPlayer != null) {
					mediaPlayer.seekTo(progress);
				}
			}
		});
	}
	
	/**
	 * The response body is ignored and errors are only logged, so the local heard state stays set
	 * even when the server call fails.
	 */
	private void sendHeardRequest(final RecordViewHolder holder) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("request", "heard_record");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		params.put("record_id", holder.recordId);
		
		CustomRequest heardRecordReq = new CustomRequest(Method.POST, Constants.REQUESTS_URL, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(TAG, "Error: " + error.getMessage());
			}
		});
		
		AppController.getInstance().addToRequestQueue(heardRecordReq);
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (inflater == null) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		
		Calendar c = Calendar.getInstance();
		Calendar calBegin = Calendar.getInstance();
		// clear() zeroes every field, so once year, month and day are set the time is midnight of
		// that day in the default time zone.
		calBegin.clear();
		
		Date date = null;
		DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		
		// Parse the string into a Date object
		
		try {
			// The stored date string must match yyyy-MM-dd HH:mm:ss.
			date = sourceFormat.parse(recordItems.get(position).getDate());
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		c.setTime(date);
		calBegin.set(Calendar.YEAR, c.get(Calendar.YEAR));
		calBegin.set(Calendar.MONTH, c.get(Calendar.MONTH));
		calBegin.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
		
		// Format the date into another format
		SimpleDateFormat fmtOut = new SimpleDateFormat("MMMM dd, yyyy", java.util.Locale.US);
		String dateText = fmtOut.format(calBegin.getTime());
		
		holder.text.setText(dateText);
		
		return convertView;
	}
	
	@Override
	public long getHeaderId(int position) {
		// records are grouped by the day they were made
		
		Calendar c = Calendar.getInstance();
		Calendar calBegin = Calendar.getInstance();
		calBegin.clear();
		
		Date date = null;
		DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		
		// Parse the string into a Date object
		
		try {
			date = sourceFormat.parse(recordItems.get(position).getDate());
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		c.setTime(date);
		calBegin.set(Calendar.YEAR, c.get(Calendar.YEAR));
		calBegin.set(Calendar.MONTH, c.get(Calendar.MONTH));
		calBegin.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
		return calBegin.getTime().getTime();
	}
	
	/**
	 * Caches the header's text view in the header view's tag.
	 */
	public static class HeaderViewHolder {
		TextView text;
	}
	
	/**
	 * used to store reference to the row views
	 * 
	 */
	static public class RecordViewHolder {
		public LinearLayout bubbleLayout;
		public NetworkImageView thumbnail;
		public ImageView playRecordImage;
		public SeekBar seekBar;
		public ProgressBar progressBarLoadRecord;
		public String recordId;
		public String recordPath;
		public TextView durationTxt;
		public ImageView micStatusImage;
		public TextView date;
		/**
		 * Copy of the view type, 0 for partner rows, checked in onPrepared to decide whether to
		 * mark the record heard.
		 */
		public int type;
		
	}
	
}

/*
 * Shows one conversation's voice records in a sticky-header list loaded from the local database,
 * records a new voice message while the user long-presses the send button and drags, uploads it,
 * and keeps the list and the partner's state text current from server replies and EventBus events.
 * A long press starts a drag and an intro sound, and the sound's completion starts the recorder.
 * When the drag ends, the recorder is stopped and the file uploaded; dragging onto the bin image
 * stops it without uploading. recordList, the recording flags, the recorder and its output file
 * are shared by all these paths. Each path finishes in setViewsRecordStopping.
 */
package com.milatra.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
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
import android.widget.AdapterView;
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
import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.adapters.RecordsAdapter;
import com.milatra.android.app.AppController;
import com.milatra.android.app.UserEvents;
import com.milatra.android.model.Record;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.DateDisplayer;
import com.milatra.android.utils.Globals;
import com.milatra.android.utils.MultipartRequest;
import com.milatra.android.utils.TimeUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment for one conversation, configured entirely from the arguments read in onCreate and
 * subscribed to the default EventBus from onCreate until onDestroy.
 */
public class RecordsFragment extends BaseFragment {
	private static final String TAG = RecordsFragment.class.getSimpleName();
	private TextView uploadButton;
	private StickyListHeadersListView listView;
	private RelativeLayout recordLayout;
	MySQLiteHelper db;
	private RecordsAdapter adapter;
	/**
	 * The same instance is handed to RecordsAdapter and to the database loaders, and the adapter
	 * is notified after each change; code here changes it in place and never reassigns it.
	 */
	private ArrayList<Record> recordList = new ArrayList<Record>();
	private String conversationId, partnerUserId, partnerImagePath;
	private String partnerName;
	private EventBus eventBus;
	private Animation imageFadeInOut;
	private ImageView recordBinImage, recordCircleImage, recordMicrophoneImage;
	/**
	 * Seconds counter written on the button while recording, advanced by mRunnable and reset to
	 * zero by setViewsRecordStopping. The upload sends a duration measured from the file instead.
	 */
	int duration = 0;
	private boolean secondLatencyPassed = false;
	/**
	 * True from the long press until the drag ends, the bin is entered, or an upload error
	 * arrives. startRecording proceeds only while it is still true, so a drag that ends before the
	 * intro sound finishes starts no recorder.
	 */
	private boolean recording = false;
	/**
	 * Null until the first startRecording. After each stop, a configured but unprepared recorder
	 * is kept here until the next startRecording releases it.
	 */
	private MediaRecorder myAudioRecorder;
	private File outputFile;
	ProgressBar progressBarRecording;
	/**
	 * Set when starting or stopping the recorder throws. While it is set, stopRecording and
	 * startRecording do nothing, the drag-end path sends nothing, and the fade-out listener leaves
	 * the idle layout alone. Each long press clears it.
	 */
	boolean stoppedRecordingByException = false;
	/**
	 * True while the list holds only highlighted records; onBackPressed reads it to restore the
	 * full list instead of leaving the fragment.
	 */
	private boolean viewingHighlights;
	/**
	 * txtState is assigned in customActionBar from the custom action bar layout, not from the
	 * fragment's own view, and shows partnerState; it is null until the bar is built.
	 */
	TextView txtNoHighlights, txtState;
	/**
	 * Latest state text, kept so customActionBar can show a state that arrived before the bar
	 * existed.
	 */
	String partnerState = "";
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The activity's tab host stays hidden while this fragment is resumed; onPause shows it
		// again.
		mActivity.getTabHost().setVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Playback is stopped so a record does not keep playing after the fragment is left.
		adapter.stopPlayingRecord();
		
		mActivity.getTabHost().setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu never runs, and that is also where the custom action
		// bar is built.
		setHasOptionsMenu(true);
		
		eventBus = EventBus.getDefault();
		// Paired with unregister in onDestroy; the onEventMainThread methods below are delivered
		// on the main thread by greenrobot EventBus.
		eventBus.register(this);
		
		db = MySQLiteHelper.getInstance(mActivity);
		
		// A fragment created without arguments throws here; a missing key leaves its field null.
		Bundle args = getArguments();
		conversationId = args.getString("conversationId");
		partnerUserId = args.getString("partnerUserId");
		partnerImagePath = args.getString("partnerImagePath");
		partnerName = args.getString("partnerName");
	}
	
	/**
	 * Bound to the looper of the thread constructing the fragment, so mRunnable's label updates
	 * run on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * The in and out fades get their 1000 ms durations in onCreateView. out hides the button text
	 * before the counter layout is shown, and in reveals it.
	 */
	final Animation in = new AlphaAnimation(0.0f, 1.0f);
	final Animation out = new AlphaAnimation(1.0f, 0.0f);
	/**
	 * While true, ticks leave the label alone, so the fade-out is not overwritten; the end of out
	 * clears it.
	 */
	boolean waitingForAnimation = true;
	
	/**
	 * One-second tick that starts when startRecording calls run() directly and reposts itself
	 * until removeCallbacks runs on drag end or on entering the bin. Trace: tick 1 shows nothing
	 * yet, marks the latency and keeps 0; tick 2 shows 0 and counts to 1; tick 3 shows 1 and
	 * counts to 2.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			
			if (!waitingForAnimation) {
				uploadButton.setText(String.format("Hold %s", TimeUtil.getDurationString(duration)));
			}
			// The first tick after a start skips the increment, so zero is shown for two ticks
			// before counting. The label is written before the increment, so it shows the count
			// from the previous tick. setViewsRecordStopping clears secondLatencyPassed with the
			// count, so this extra tick happens once per recording.
			if (duration == 0 && !secondLatencyPassed) {
				secondLatencyPassed = true;
			} else
				duration++;
			mHandler.postDelayed(this, 1000);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Reset each time the view is rebuilt, because the list below always starts with all
		// records.
		viewingHighlights = false;
		
		View rootView = inflater.inflate(R.layout.activity_records, container,
				false);
		
		// Records are loaded before the adapter is built, so the first layout already has them.
		db.getRecords(conversationId, recordList);
		
		in.setDuration(1000);
		out.setDuration(1000);
		// When the button has faded out, the counter layout is swapped in and the fade-in starts.
		// The swap shows the progress bar, empties the label and places it beside the bar, and
		// lets the ticks write. After a failed start this is skipped, so the idle layout set by
		// setViewsRecordStopping stays.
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
		
		imageFadeInOut = AnimationUtils.loadAnimation(mActivity,
				R.anim.image_fade_in_out);
		AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
		
		txtNoHighlights = (TextView) rootView.findViewById(R.id.txtNoHighlights);
		recordCircleImage = (ImageView) rootView
				.findViewById(R.id.recordCircleImage);
		recordMicrophoneImage = (ImageView) rootView
				.findViewById(R.id.recordMicrophoneImage);
		recordBinImage = (ImageView) rootView.findViewById(R.id.recordBinImage);
		recordLayout = (RelativeLayout) rootView.findViewById(R.id.recordLayout);
		// The overlay starts fully transparent; setViewsRecordStarting fades it to 0.6 and
		// setViewsRecordStopping back to 0.
		recordLayout.setAlpha(0.0f);
		
		listView = (StickyListHeadersListView) rootView
				.findViewById(R.id.recordsListView);
		// Long-pressing a row opens the menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(listView);
		uploadButton = (TextView) rootView.findViewById(R.id.uploadButton);
		progressBarRecording = (ProgressBar) rootView.findViewById(R.id.progressBarRecording);
		
		adapter = new RecordsAdapter(mActivity, recordList, partnerUserId, partnerImagePath);
		listView.setAdapter(adapter);
		// The list jumps without animation so the newest record is visible on open.
		jumpListToBottom();
		
		// Tells the server the conversation was opened; the reply sets the partner state, marks
		// the conversation seen and reloads the list.
		sendEnteredConversationRequest();
		
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The ad view becomes visible only once an ad has loaded.
				mAdView.setVisibility(View.VISIBLE);
			}
		});
		
		AdRequest adRequest = new AdRequest.Builder().build();
		// When ads are removed, no request is made and the view keeps its layout visibility.
		if (!Globals.REMOVED_ADS)
			mAdView.loadAd(adRequest);
		
		// Two listeners are attached. The root follows the finger and handles the drag end. Only
		// the bin's entry cancels the recording. Both views receive ACTION_DRAG_ENDED, and the
		// recording check makes the second delivery do nothing.
		recordBinImage.setOnDragListener(new MyDragListener());
		rootView.setOnDragListener(new MyDragListener());
		
		uploadButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Cleared so a failure in the previous attempt does not block this one.
				stoppedRecordingByException = false;
				
				setViewsRecordStarting();
				
				// The drag carries empty clip data. It serves only to track the finger and to fire
				// enter and end events, with recordCircleImage as the local state.
				ClipData data = ClipData.newPlainText("", "");
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
						recordCircleImage);
				recordCircleImage.startDrag(data, shadowBuilder, recordCircleImage,
						0);
				
				// startRecording runs from this sound's completion listener, so the recorder
				// starts only after the sound has finished, and only if recording is still true by
				// then.
				MediaPlayer mpintro = MediaPlayer.create(mActivity,
						R.raw.start_record);
				mpintro.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						startRecording();
						mp.release();
					}
				});
				mpintro.start();
				
				// The circle is hidden while its drag shadow follows the finger.
				recordCircleImage.setVisibility(View.INVISIBLE);
				
				recording = true;
				return true;
			}
		});
		
		return rootView;
	}
	
	/**
	 * Shows the overlay images, fades the overlay in, and fades the button text out. The end of
	 * that fade-out, handled by out's listener, swaps in the counter layout.
	 */
	private void setViewsRecordStarting() {
		recordMicrophoneImage.setVisibility(View.VISIBLE);
		recordBinImage.setVisibility(View.VISIBLE);
		recordCircleImage.setVisibility(View.VISIBLE);
		recordLayout.setVisibility(View.VISIBLE);
		
		recordLayout.animate().alpha(0.6f).setDuration(800).setListener(null);
		
		uploadButton.startAnimation(out);
	}
	
	/**
	 * Returns to the idle layout by resetting the counter and latency flag, hiding the overlay
	 * images and fading the overlay out, and it sets the overlay GONE only when that fade ends. It
	 * is reached from the cancel, failure and upload-response paths, and may run more than once
	 * for one recording.
	 */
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
		
		recordLayout.animate().alpha(0f).setDuration(800).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				recordLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Shared handler for the root view and the bin image; it returns true for every event, so both
	 * views keep receiving the drag's events.
	 */
	class MyDragListener implements View.OnDragListener {
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_LOCATION:
					// The microphone image follows the drag point, shifted left by two circle
					// widths and up by half a circle height. Example: with a 100x100 circle and a
					// drag point at (500, 800) in the listening view's coordinates, the image goes
					// to (300, 750).
					recordMicrophoneImage.setX(event.getX()
							- recordCircleImage.getWidth() * 2);
					recordMicrophoneImage.setY(event.getY()
							- recordCircleImage.getHeight() / 2);
					// falls through: the fade animation is (re)applied while dragging
				case DragEvent.ACTION_DRAG_STARTED:
					recordMicrophoneImage.setAnimation(imageFadeInOut);
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					// Only the first end delivery after an active recording gets past this check;
					// a bin cancel has already cleared the flag.
					if (recording) {
						mHandler.removeCallbacks(mRunnable);
						recording = false;
						
						MediaPlayer completeSound = MediaPlayer.create(mActivity,
								R.raw.complete_record);
						completeSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								try {
									// When the start failed this call does nothing. A stop() that
									// throws, as MediaRecorder does when nothing valid was
									// recorded, is caught below and handled like a failed start.
									stopRecording();
									// After a failed start the file holds no new recording, only an
									// earlier one, so nothing is sent.
									if (stoppedRecordingByException) {
										setViewsRecordStopping();
										return;
									}
									// The views stay in the recording layout until the upload's
									// response or error calls setViewsRecordStopping.
									uploadRecord();
								} catch (Exception e) {
									stoppedRecordingByException = true;
									setViewsRecordStopping();
								}
							}
						});
						completeSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						completeSound.start();
						// Shown during the upload; the tick was removed above, so nothing
						// overwrites it.
						uploadButton.setText("Sending message");
					}
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					// The root view also gets enter events; only entering the bin cancels.
					if (v == recordBinImage) {
						MediaPlayer cancelSound = MediaPlayer.create(mActivity,
								R.raw.cancel_record);
						cancelSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						cancelSound.start();
						
						mHandler.removeCallbacks(mRunnable);
						recording = false;
						
						try {
							// Nothing is uploaded for a cancelled recording, and since recording
							// is now false, the later drag end does nothing.
							stopRecording();
						} catch (Exception e) {
							stoppedRecordingByException = true;
						} finally {
							setViewsRecordStopping();
						}
					}
					break;
				default:
					break;
			}
			return true;
		}
	}
	
	/**
	 * Only updates for this conversation reload the list, and the conversation is marked seen
	 * because it is on screen.
	 */
	public void onEventMainThread(UserEvents.onRecordUpdated event) {
		if (!event.conversationId.equals(conversationId))
			return;
		
		db.updateConversationSeen(partnerUserId, conversationId);
		db.getRecords(conversationId, recordList);
		adapter.notifyDataSetChanged();
	}
	
	public void onEventMainThread(UserEvents.onRecordReceived event) {
		// A new record in this conversation triggers the entered_conversation request, whose reply
		// marks it seen and reloads the list, rather than reloading here.
		if (!event.extras.getString("conversation_id").equals(conversationId))
			return;
		
		sendEnteredConversationRequest();
	}
	
	/**
	 * Events about other users are ignored; each partner event only changes the state text.
	 */
	public void onEventMainThread(UserEvents.onUserBecameOnline event) {
		if (event.extras.getString("user_id").equals(partnerUserId))
			showState("online");
	}
	
	public void onEventMainThread(UserEvents.onUserBecameOffline event) {
		if (event.extras.getString("user_id").equals(partnerUserId))
			showState("last seen " + DateDisplayer.getUserDateFormat(event.extras.getString("last_seen_date")));
	}
	
	public void onEventMainThread(UserEvents.onUserStartedRecording event) {
		if (event.extras.getString("user_id").equals(partnerUserId))
			showState("recording...");
	}
	
	public void onEventMainThread(UserEvents.onUserStoppedRecording event) {
		if (event.extras.getString("user_id").equals(partnerUserId))
			showState("online");
	}
	
	/**
	 * The text is stored even before the action bar exists, and customActionBar applies it when
	 * the bar is built.
	 */
	private void showState(String state) {
		partnerState = state;
		if (txtState != null)
			txtState.setText(state);
	}
	
	/**
	 * POSTs entered_conversation. On a "successful" result, is_online "0" yields "last seen" with
	 * the formatted date, and any other value yields "online". The conversation is then marked
	 * seen, the list reloaded and scrolled, and onUpdatedConversation posted. Other results are
	 * ignored, and JSON and network errors are only logged.
	 */
	public void sendEnteredConversationRequest() {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("request", "entered_conversation");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		params.put("conversation_id", conversationId);
		params.put("partner_user_id", partnerUserId);
		
		CustomRequest conversationReq = new CustomRequest(Request.Method.POST, Constants.REQUESTS_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("result").equals("successful")) {
								JSONObject partner_obj = response.getJSONObject("partner");
								if (partner_obj.getString("is_online").equals("0")) {
									String lastSeen = "last seen " + DateDisplayer.getUserDateFormat(partner_obj.getString("last_seen_date"));
									showState(lastSeen);
								}
								else
									showState("online");
								
								db.updateConversationSeen(partnerUserId, conversationId);
								db.getRecords(conversationId, recordList);
								adapter.notifyDataSetChanged();
								scrollListToBottom();
								
								eventBus.post(new UserEvents.onUpdatedConversation());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(TAG, "Error: " + error.getMessage());
			}
		});
		
		AppController.getInstance().addToRequestQueue(conversationReq);
	}
	
	/**
	 * Builds the conversation bar from bar_conversation: title, partner state, an icon loaded in
	 * the background, and a tap that opens the partner's profile. If the activity has no action
	 * bar, nothing is built and txtState stays null.
	 */
	private void customActionBar(String title, final String partnerImageUrl) throws IOException {
		final ActionBar actionBar = mActivity.getActionBar();
		
		if (actionBar != null) {
			String uri = String.format("%s?request=download_image_android&access_key=%s&image_path=%s",
					Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE, partnerImageUrl);
			
			// Width and height limits of 0 tell Volley's ImageRequest not to scale the decoded
			// bitmap, and a null config keeps the decoder's default.
			ImageRequest request = new ImageRequest(uri,
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap bitmap) {
							// The image is center-cropped to 120x120. OPTIONS_RECYCLE_INPUT
							// recycles the downloaded bitmap, so only bitmap1 may be used after
							// this.
							Bitmap bitmap1 = ThumbnailUtils.extractThumbnail(bitmap, 120, 120, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							BitmapDrawable d = new BitmapDrawable(mActivity.getResources(), bitmap1);
							
							actionBar.setIcon(d);
						}
					}, 0, 0, null,
					new Response.ErrorListener() {
						// Download failures are ignored and the bar keeps its current icon.
						public void onErrorResponse(VolleyError error) {}
					});
			
			AppController.getInstance().addToRequestQueue(request);
			
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
			
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			ViewGroup actionBarLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.bar_conversation, null);
			
			TextView txtTitle = (TextView) actionBarLayout.findViewById(R.id.txtTitle);
			txtTitle.setText(title);
			txtState = (TextView) actionBarLayout.findViewById(R.id.txtState);
			// Shows any state received before the bar was built.
			txtState.setText(partnerState);
			
			actionBarLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PartnerProfileFragment profileFragment = new PartnerProfileFragment();
					Bundle args = new Bundle();
					args.putString("userId", partnerUserId);
					args.putString("imageUri", partnerImageUrl);
					profileFragment.setArguments(args);
					mActivity.pushFragments(profileFragment);
				}
			});
			
			actionBar.setCustomView(actionBarLayout, layout);
		}
	}
	
	private void stopRecording() {
		// Skipped after a failed start, since stop() on a recorder that never started throws. A
		// fresh recorder is set up for the same file; startRecording releases it and builds
		// another before each use.
		if (!stoppedRecordingByException) {
			// Reported before stop(), so it is sent even when stop() throws.
			AppController.getInstance().changeRecordingState(false, partnerUserId);
			
			myAudioRecorder.stop();
			myAudioRecorder.release();
			myAudioRecorder = new MediaRecorder();
			myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			myAudioRecorder.setOutputFile(outputFile.getAbsolutePath());
			myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		}
	}
	
	private void startRecording() {
		if (!stoppedRecordingByException && recording) {
			// Each recording writes to the same file in the app's files directory, replacing the
			// last one; uploadRecord reads it back from here.
			outputFile = new File(mActivity.getFilesDir(), "300.m4a");
			// The recorder set up by the last stop, or left by a failed start, is replaced here.
			if (myAudioRecorder != null)
				myAudioRecorder.release();
			myAudioRecorder = new MediaRecorder();
			myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			myAudioRecorder.setOutputFile(outputFile.getAbsolutePath());
			myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			try {
				myAudioRecorder.prepare();
				myAudioRecorder.start();
				
				// Reported only once prepare() and start() have both succeeded.
				AppController.getInstance().changeRecordingState(true, partnerUserId);
			} catch (Exception e) {
				// Marks the failure so the drag-end path skips stopping and uploading, and the
				// fade-out listener keeps the idle layout.
				stoppedRecordingByException = true;
				setViewsRecordStopping();
			}
			// The first tick runs directly; it then reposts itself every second.
			mRunnable.run();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the register call in onCreate.
		eventBus.unregister(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.records, menu);
		
		MenuItem mItem = menu.findItem(R.id.blockUserItem);
		mItem.setTitle("Block " + partnerName);
		
		try {
			// The custom bar is rebuilt each time the menu is created, together with the block
			// item's title.
			customActionBar(partnerName, partnerImagePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id) {
			case R.id.blockUserItem:
				// The fragment is popped without waiting for the server's reply.
				sendBlockConversationRequest(conversationId);
				getFragmentManager().popBackStack();
				return true;
			case R.id.highlightsItem:
				// The list is replaced with highlighted records only, an empty result shows the
				// no-highlights text, and the send button is hidden so nothing can be recorded in
				// this mode.
				db.getHighlightedRecords(conversationId, recordList);
				if (recordList.size() == 0)
					txtNoHighlights.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				jumpListToBottom();
				
				uploadButton.setVisibility(View.GONE);
				
				viewingHighlights = true;
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// While highlights are shown, back restores the full list and the send button and returns
		// true to consume the press; otherwise false leaves the press to the caller.
		if (viewingHighlights) {
			db.getRecords(conversationId, recordList);
			adapter.notifyDataSetChanged();

			uploadButton.setVisibility(View.VISIBLE);
			
			jumpListToBottom();
			
			txtNoHighlights.setVisibility(View.GONE);
			viewingHighlights = false;
			return true;
		}
		else {
			return false;
		}
	}
	
	private void uploadRecord() {
		// Disabled while the upload runs; re-enabled when any response or error arrives.
		uploadButton.setEnabled(false);
		
		// The length is read back from the file and cut to whole seconds by integer division;
		// 5,800 ms gives 5.
		MediaPlayer mp = MediaPlayer.create(mActivity, Uri.parse(outputFile.getAbsolutePath()));
		int realDuration = mp.getDuration() / 1000;
		mp.release();
		
		// Metadata travels in the query string and the file as the multipart body, giving for
		// example "?conversation_id=<id>&duration=5&access_key=<key>".
		String queryString = String.format("?%s=%s&%s=%s&%s=%s",
				"conversation_id", conversationId, "duration", realDuration, "access_key", Globals.ACCESS_KEY_VALUE);
		MultipartRequest uploadFileReq = new MultipartRequest(Constants.UPLOAD_RECORD_URL + queryString, outputFile,
				null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// The idle layout is restored before the result is checked, so an unsuccessful
					// result also ends the recording state.
					setViewsRecordStopping();
					if (response.getString("result").equals("successful")) {
						JSONObject recordObj = response.getJSONObject("record");
						Record record = new Record(recordObj);
						
						db.insertRecord(record);
						
						// The new record is appended locally, without reloading from the database.
						recordList.add(record);
						adapter.notifyDataSetChanged();
						scrollListToBottom();
						
						eventBus.post(new UserEvents.onUserUploadedRecord());
						
						// A server path that does not resolve inside the files directory is
						// skipped and nothing is downloaded.
						File recordFile = resolveRecordFile(record.getRecordPath());
						if (recordFile != null)
							AppController.getInstance().downloadRecord(recordFile, record.getId());
					}
					uploadButton.setEnabled(true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error instanceof NoConnectionError) {
					// The dialog is skipped while the activity is finishing.
					if (!mActivity.isFinishing())
						new AlertDialog.Builder(mActivity)
								.setMessage("No internet Access, Check your internet connection")
								.show();
				}
				
				setViewsRecordStopping();
				recording = false;
				uploadButton.setEnabled(true);
			}
		});
		// A 30 s timeout with one retry; Volley's backoff with multiplier 1 doubles the retry's
		// timeout to 60 s.
		uploadFileReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
		AppController.getInstance().addToRequestQueue(uploadFileReq);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		mActivity.getMenuInflater().inflate(R.menu.record_menu, menu);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Highlighted records get "Remove Highlight" as the item's title, so one item toggles both
		// ways.
		if (recordList.get(info.position).getIsHighlighted())
			menu.findItem(R.id.highlightRecord).setTitle("Remove Highlight");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Every fragment of the activity is offered the item; only a row of this list is handled.
		if (info.targetView.getParent() != listView.getWrappedList())
			return super.onContextItemSelected(item);
		Record record = recordList.get(info.position);
		
		if (item.getItemId() == R.id.shareRecord) {
			File recordFile = resolveRecordFile(record.getRecordPath());
			if (recordFile != null)
				shareRecord(recordFile);
		} else if (item.getItemId() == R.id.highlightRecord) {
			// The position is captured so the reply replaces that slot in recordList.
			toggleHighlight(record.getId(), info.position);
		} else if (item.getItemId() == R.id.reportMessage) {
			reportMessage(record.getId());
		}
		
		return super.onContextItemSelected(item);
	}
	
	private void toggleHighlight(String recordId, final int position) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("request", "toggle_highlight");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		params.put("record_id", recordId);
		
		CustomRequest toggleHighlightReq = new CustomRequest(Request.Method.POST, Constants.REQUESTS_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("result").equals("successful")) {
								// The first element of "records" is taken as the updated record;
								// it is saved to the database and replaces the item at the
								// captured position.
								JSONArray array = response.getJSONArray("records");
								Record updated_record = new Record(
										(JSONObject) array.get(0));
								db.updateRecord(updated_record);
								
								recordList.set(position, updated_record);
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				
				if (error instanceof NoConnectionError) {
					new AlertDialog.Builder(mActivity)
							.setMessage("No internet Access, Check your internet connection")
							.show();
				}
			}
		});
		
		AppController.getInstance().addToRequestQueue(toggleHighlightReq);
	}
	
	private void reportMessage(String recordId) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("request", "report_record");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		params.put("record_id", recordId);
		
		CustomRequest reportRecordReq = new CustomRequest(Request.Method.POST, Constants.REQUESTS_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getString("result").equals("successful")) {
								new AlertDialog.Builder(mActivity)
										.setMessage("Record was successfully reported, thank you!")
										.show();
							} else {
								new AlertDialog.Builder(mActivity)
										.setTitle("Record is already reported")
										.show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				
				if (error instanceof NoConnectionError) {
					new AlertDialog.Builder(mActivity)
							.setMessage("No internet Access, Check your internet connection")
							.show();
				}
			}
		});
		
		AppController.getInstance().addToRequestQueue(reportRecordReq);
	}
	
	/**
	 * Resolves a server-given path under the app's files directory. Canonical paths resolve ".."
	 * and symbolic links, and the appended separator keeps a sibling such as "files2" from
	 * matching the prefix. Returns null when the result lies outside or cannot be resolved;
	 * "../x.m4a", for example, resolves outside and gives null.
	 */
	private File resolveRecordFile(String recordPath) {
		File baseDir = mActivity.getFilesDir();
		File recordFile = new File(baseDir, recordPath);
		try {
			String basePath = baseDir.getCanonicalPath() + File.separator;
			if (!recordFile.getCanonicalPath().startsWith(basePath))
				return null;
		} catch (IOException e) {
			return null;
		}
		return recordFile;
	}
	
	private void shareRecord(File recordFile) {
		// getUriForFile throws IllegalArgumentException if the file is outside the paths
		// configured for the provider under this authority.
		Uri contentUri = FileProvider.getUriForFile(mActivity, "com.milatra.android.fileprovider", recordFile);
		
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("audio/m4a");
		share.putExtra(Intent.EXTRA_SUBJECT, "Milatra");
		share.putExtra(Intent.EXTRA_STREAM, contentUri);
		startActivity(Intent.createChooser(share, "Share Milatra Record"));
	}
	
	private void jumpListToBottom() {
		// Jumps to the last row without animation.
		listView.setSelection(adapter.getCount() - 1);
	}

	private void scrollListToBottom() {
		// Posted so it runs after the list lays out the new rows; it scrolls by the first visible
		// row's height plus one divider over 1000 ms, for example 120 + 2 = 122 px.
		listView.post(new Runnable() {
			@Override
			public void run() {
				View firstRow = listView.getChildAt(0);
				listView.smoothScrollBy(firstRow.getHeight() + listView.getDividerHeight(), 1000);
			}
		});
	}
	
	/**
	 * The parameter shadows the conversationId field. The error path only logs and shows a dialog
	 * for a missing connection.
	 */
	public void sendBlockConversationRequest(final String conversationId) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("request", "block_conversation");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		params.put("conversation_id", conversationId);
		
		CustomRequest blockConversationReq = new CustomRequest(Request.Method.POST, Constants.REQUESTS_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Any reply, whatever its result field, marks the conversation blocked
						// locally and announces it on the bus.
						db.blockConversation(conversationId);
						EventBus.getDefault().post(new UserEvents.onUserBlocked(conversationId));
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				
				if (error instanceof NoConnectionError) {
					new AlertDialog.Builder(mActivity)
							.setMessage("No internet Access, Check your internet connection")
							.show();
				}
			}
		});
		
		AppController.getInstance().addToRequestQueue(blockConversationReq);
	}
}

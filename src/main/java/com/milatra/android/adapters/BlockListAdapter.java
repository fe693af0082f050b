/*
 * Shows each blocked conversation as a row with the partner's thumbnail and nickname, and lets the
 * user unblock it. The adapter keeps the list the caller passes in and changes it in place, so the
 * caller's list and the rows stay the same. A click in getView first queues the unblock request,
 * then removes the row. Volley later calls back on the main thread: on success the database and
 * the event bus are updated, and on error the same conversation object is put back and the list is
 * refreshed again.
 */
package com.milatra.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.milatra.android.BlockListActivity;
import com.milatra.android.DB.MySQLiteHelper;
import com.milatra.android.R;
import com.milatra.android.app.AppController;
import com.milatra.android.app.UserEvents;
import com.milatra.android.model.BlockedConversation;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists blocked conversations. Unblocking removes the row at once and puts it back if the request
 * fails; the local database and the unblock event follow only after the server replies
 * successfully.
 */
public class BlockListAdapter extends BaseAdapter {
	/**
	 * Used only as the tag for the Volley debug log line in the error listener.
	 */
	private static final String TAG = BlockListActivity.class.getSimpleName();
	private Activity activity;
	private ArrayList<BlockedConversation> blockedConversations;
	/**
	 * This is the app-wide image loader. getView fetches it again if it is ever null.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private MySQLiteHelper db;
	private EventBus eventBus = EventBus.getDefault();

	private LayoutInflater inflater;

	public BlockListAdapter(Activity activity,
			ArrayList<BlockedConversation> blockedConversations) {
		// The helper is only written to after the server confirms an unblock.
		db = MySQLiteHelper.getInstance(activity);
		this.activity = activity;
		this.blockedConversations = blockedConversations;
	}

	@Override
	public int getCount() {
		return blockedConversations.size();
	}

	@Override
	public BlockedConversation getItem(int location) {
		return blockedConversations.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The inflater is created on the first getView call and then reused for every row.
		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Recycled rows are reused as they are. With no view holder, the three child views are
		// looked up again on every bind.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.block_list_row, null);

		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();

		NetworkImageView thumbNail = (NetworkImageView) convertView
				.findViewById(R.id.thumbnail);
		TextView partner_name_txt = (TextView) convertView
				.findViewById(R.id.partnerName);
		TextView unblockBtn = (TextView) convertView
				.findViewById(R.id.unblockBtn);

		// getting conversation data for the row
		final BlockedConversation blockedConversation = blockedConversations.get(position);

		// thumbNail image
		String uri = String.format(
				"%s?request=download_image_android&access_key=%s&image_path=%s",
				Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE,
				blockedConversation.partnerProfileImagePath);
		// The thumbnail URL puts the access key and the partner's image path into the query
		// string, and NetworkImageView loads it through the shared loader.
		thumbNail.setImageUrl(uri, imageLoader);

		// partner name
		partner_name_txt.setText(blockedConversation.partnerNickname);

		// The row is removed from the shown list right away and is restored if the request then
		// fails.
		unblockBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id is read before the row is removed. The request is only queued here, so
				// the removal below always runs before either callback fires.
				sendUnblockConversationRequest(blockedConversations.get(
						position).conversationId, blockedConversation, position);
				// Removing by index shifts every later row up by one.
				blockedConversations.remove(position);
				notifyDataSetChanged();
			}
		});

		return convertView;

	}

	private void sendUnblockConversationRequest(final String conversationId,
			final BlockedConversation blocked, final int position) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("request", "unblock_conversation");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		params.put("conversation_id", conversationId);
		CustomRequest unblockReq = new CustomRequest(Request.Method.POST,
				Constants.REQUESTS_URL, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The local block is cleared, and the unblock event posted, only when the
						// server response arrives.
						db.unblockConversation(conversationId);
						eventBus.post(new UserEvents.onUserUnblocked());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d(TAG, "Error: " + error.getMessage());
						// The conversation stays blocked, so its row comes back.
						blockedConversations.add(Math.min(position, blockedConversations.size()), blocked);
						notifyDataSetChanged();
						// Only a missing connection gets a dialog as well.
						if (error instanceof NoConnectionError) {
							// The dialog has only a message and no buttons. It needs the adapter's
							// activity to still be showing.
							new AlertDialog.Builder(activity)
									.setMessage(
											"No internet Access, Check your internet connection")
									.show();
						}
					}
				});

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(unblockReq);
	}
}

/*
 * Fills a list with recent notifications, one row each, reusing recycled rows through a holder
 * stored in the view's tag. Each row shows only the notification's data text.
 */
package com.milatra.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.CircularNetworkImageView;
import com.milatra.android.R;
import com.milatra.android.model.RecentNotification;

import java.util.List;

public class RecentNotificationsAdapter extends BaseAdapter {
	private Activity activity;
	private List<RecentNotification> recentNotifications;

	private LayoutInflater inflater;

	public RecentNotificationsAdapter(Activity activity,
			List<RecentNotification> recentNotifications) {
		this.activity = activity;
		this.recentNotifications = recentNotifications;
	}

	@Override
	public int getCount() {
		return recentNotifications.size();
	}

	@Override
	public RecentNotification getItem(int location) {
		return recentNotifications.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The text view is looked up once per inflated row. Recycled rows take it back from the
		// tag.
		RecentNotificationViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recent_notification_row,
					null);
			holder = new RecentNotificationViewHolder();
			holder.dataTxt = (TextView) convertView
					.findViewById(R.id.dataTxt);
			convertView.setTag(holder);
		} else {
			holder = (RecentNotificationViewHolder) convertView.getTag();
		}

		// getting data for the row
		RecentNotification notification = getItem(position);

		// The data field is shown as it is, with no formatting.
		holder.dataTxt.setText(notification.data);

		return convertView;
	}

	/**
	 * Only dataTxt is set in getView.
	 */
	public static class RecentNotificationViewHolder {
		public CircularNetworkImageView profilePicture;
		public TextView dataTxt;
	}
}

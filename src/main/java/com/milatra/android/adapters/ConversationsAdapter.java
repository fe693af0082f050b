/*
 * Binds conversations to recycled rows, showing the partner's thumbnail, nickname, record count,
 * last-message date, and an unseen-count badge. Tapping a thumbnail pushes a partner profile
 * fragment onto MainActivty. Two list fields share the state: fullConversationItems stays the
 * source, while conversationItems is what getCount, getItem and getView show. Both start as the
 * same list, and the filter swaps conversationItems for a nickname-matched subset or back to the
 * full list.
 */
package com.milatra.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.milatra.android.MainActivty;
import com.milatra.android.PartnerProfileFragment;
import com.milatra.android.R;
import com.milatra.android.app.AppController;
import com.milatra.android.model.Conversation;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.DateDisplayer;
import com.milatra.android.utils.Globals;

import java.util.ArrayList;
import java.util.List;

public class ConversationsAdapter extends BaseAdapter implements Filterable {
	private Activity activity;
	private LayoutInflater inflater;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private List<Conversation> conversationItems;
	/**
	 * The unfiltered source list. Every filter pass searches this list, never the currently shown
	 * subset.
	 */
	private List<Conversation> fullConversationItems;

	public ConversationsAdapter(Activity activity,
			List<Conversation> conversationItems) {
		this.activity = activity;
		this.conversationItems = conversationItems;
		this.fullConversationItems = conversationItems;
	}

	@Override
	public int getCount() {
		return conversationItems.size();
	}

	@Override
	public Conversation getItem(int location) {
		return conversationItems.get(location);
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
		// Child views are looked up once, when a row is inflated, and kept in the row's tag. A
		// recycled row reuses them without calling findViewById again.
		ConversationViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.conversations_row, null);
			holder = new ConversationViewHolder();
			holder.thumbnail = (NetworkImageView) convertView
					.findViewById(R.id.thumbnail);
			holder.partner_name_txt = (TextView) convertView
					.findViewById(R.id.partnerName);
			holder.last_message_date_txt = (TextView) convertView
					.findViewById(R.id.lastMessageDate);
			holder.num_of_total_records_txt = (TextView) convertView
					.findViewById(R.id.txtNumOfTotalRecords);
			holder.num_of_unseen_records_txt = (TextView) convertView
					.findViewById(R.id.txtNumOfUnseenRecords);
			convertView.setTag(holder);
		} else {
			holder = (ConversationViewHolder) convertView.getTag();
		}

		// getting conversation data for the row
		final Conversation conversation = getItem(position);

		// thumbNail image
		final String uri = String
				.format("%s?request=download_image_android&access_key=%s&image_path=%s",
						Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE,
						conversation.getPartner().getProfilePicturePath());
		holder.thumbnail.setImageUrl(uri, imageLoader);
		// The same image URL is passed on, so the profile screen can show the picture already
		// requested here. The activity must be a MainActivty, or the cast throws.
		holder.thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PartnerProfileFragment profileFragment = new PartnerProfileFragment();
				Bundle bundle = new Bundle();
				bundle.putString("userId", conversation.getPartner().getId());
				bundle.putString("imageUri", uri);
				profileFragment.setArguments(bundle);
				((MainActivty) activity).pushFragments(profileFragment);
			}
		});

		holder.partner_name_txt.setText(conversation.getPartner().getNickname());
		holder.num_of_total_records_txt.setText(conversation.getNumOfTotalRecords()
				+ " voice messages");
		// The badge and the date colour are reset before the check below. Otherwise a recycled row
		// that last showed unseen messages would keep its badge and highlight.
		holder.num_of_unseen_records_txt.setVisibility(View.GONE);
		holder.last_message_date_txt.setTextColor(this.activity.getResources()
				.getColor(R.color.date));

		// The unseen count is a string. "0" leaves the reset state, while "3" shows a badge
		// reading 3 and colours the date. A non-numeric value throws NumberFormatException.
		if (Integer.parseInt(conversation.getNumOfUnseenRecords()) != 0) {
			holder.num_of_unseen_records_txt.setVisibility(View.VISIBLE);
			holder.num_of_unseen_records_txt.setText(conversation.getNumOfUnseenRecords());
			holder.last_message_date_txt.setTextColor(this.activity
					.getResources()
					.getColor(R.color.unseen_records_color));
		}

		holder.last_message_date_txt.setText(DateDisplayer
				.getConversationDateFormat(conversation.getLastMessageDate()));

		return convertView;
	}

	/**
	 * Android runs performFiltering on a worker thread and publishResults on the UI thread, so
	 * only publishResults touches the shown list.
	 */
	Filter myFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			// A null or empty query restores the full list.
			if (constraint == null || constraint.length() == 0) {
				filterResults.values = fullConversationItems;
				filterResults.count = fullConversationItems.size();
			} else {
				List<Conversation> tempList = new ArrayList<Conversation>();
				String filterString = constraint.toString();
				for (int i = 0; i < fullConversationItems.size(); i++) {

					Conversation convItem = fullConversationItems.get(i);
					// The match is a case-insensitive substring test on the nickname. The query
					// "LIGHT" keeps a partner named "moonLight".
					if (convItem.getPartner().getNickname().toLowerCase()
							.contains(filterString.toLowerCase()))
						tempList.add(convItem);
				}
				filterResults.values = tempList;
				filterResults.count = tempList.size();
			}
			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Only the shown list is replaced, so clearing the query brings back every
			// conversation. The cast means the constructor's list must be an ArrayList when the
			// full list is returned.
			conversationItems = (ArrayList<Conversation>) results.values;
			notifyDataSetChanged();
		}
	};

	@Override
	public Filter getFilter() {
		return myFilter;
	}

	/**
	 * Holds one row's child views. It is stored as the row view's tag.
	 */
	public static class ConversationViewHolder {
		public NetworkImageView thumbnail;
		public TextView partner_name_txt;
		public TextView last_message_date_txt;
		public TextView num_of_total_records_txt;
		public TextView num_of_unseen_records_txt;
	}
}

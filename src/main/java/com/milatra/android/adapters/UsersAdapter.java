/*
 * Adapts a list of User objects into list rows that show a network-loaded profile image, a
 * nickname, a follower count and a follow toggle button. getView reuses row views through a holder
 * kept as the view tag and rebinds every field for the row's user, so a recycled row does not keep
 * another user's state. Tapping the image opens either the logged-in user's own profile or a
 * partner profile, by pushing a fragment through the hosting MainActivty. Each click on the follow
 * button first updates the User's flag and count and swaps the button's look and listener, then
 * queues a POST on the app's shared Volley queue.
 */
package com.milatra.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.milatra.android.MainActivty;
import com.milatra.android.PartnerProfileFragment;
import com.milatra.android.R;
import com.milatra.android.app.AppController;
import com.milatra.android.model.User;
import com.milatra.android.tab3.MyProfileFragment;
import com.milatra.android.utils.Constants;
import com.milatra.android.utils.CustomRequest;
import com.milatra.android.utils.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAdapter extends BaseAdapter {
	/**
	 * Loader taken from the application singleton and passed to every NetworkImageView this
	 * adapter binds.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<User> userList;
	public static class UserViewHolder {
		public NetworkImageView userImageView;
		public TextView userNickname;
		public TextView numUserFollowers;
		public Button userFollowBtn;

	}
	/**
	 * The activity must be a MainActivty, because the image click handler casts it to one. The
	 * list is kept by reference, not copied.
	 */
	public UsersAdapter(Activity activity, ArrayList<User> userList) {
		this.activity = activity;
		this.userList = userList;
	}
	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public User getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row slot rather than the user.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UserViewHolder holder;
		// The inflater is looked up once, on the first getView call, and then reused.
		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate and look up the child views only for a new row. A recycled row gets its holder
		// back from the tag set below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_row, null);
			holder = new UserViewHolder();
			holder.userImageView = (NetworkImageView) convertView.findViewById(R.id.userImageView);	
			holder.userNickname = (TextView)convertView.findViewById(R.id.userNickname);
			holder.numUserFollowers = (TextView)convertView.findViewById(R.id.numUserFollowers);
			holder.userFollowBtn = (Button)convertView.findViewById(R.id.userFollowBtn);
			convertView.setTag(holder);
		} else {
			holder = (UserViewHolder) convertView.getTag();
		}
		final User user = getItem(position);
		// The stored picture path is put into the query string unchanged. The same URI goes to the
		// partner profile as "imageUri".
		final String uri = String.format("%s?request=download_image_android&access_key=%s&image_path=%s",Constants.REQUESTS_URL, Globals.ACCESS_KEY_VALUE, user.getProfilePicturePath());	
		holder.userImageView.setImageUrl(uri, imageLoader);
		holder.userImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A row for the logged-in user opens MyProfileFragment with no arguments. Any
				// other user opens PartnerProfileFragment with the keys "userId" and "imageUri".
				if (user.getId().equals(Globals.LOGGED_USER.getId())) {
					((MainActivty)activity).pushFragments(new MyProfileFragment());
				} else {
					PartnerProfileFragment profileFragment = new PartnerProfileFragment();
					Bundle bundle = new Bundle();
					bundle.putString("userId", user.getId());
					bundle.putString("imageUri", uri);
					profileFragment.setArguments(bundle);
					((MainActivty)activity).pushFragments(profileFragment);
				}
			}		
		});
		holder.userNickname.setText(user.getNickname());
		holder.numUserFollowers.setText(user.getFollowersCount());
		// Both branches set the visibility. A recycled row may still be GONE from the logged-in
		// user's row.
		if(user.getId().equals(Globals.LOGGED_USER.getId())) {
			holder.userFollowBtn.setVisibility(View.GONE);
		} else {
			holder.userFollowBtn.setVisibility(View.VISIBLE);
		}
		// The look and the listener are rebound on every call, so a recycled button does not act
		// on its old user.
		if(user.getIsFollowedByMe()) {
			setViewsFollowed(holder, user);
		} else {
			setViewsNotFollowed(holder, user);
		}
		return convertView;
	}
	/**
	 * Sets the following look. A click here unfollows: for example, a count of "12" becomes "11".
	 * The row updates at once, before the request is sent.
	 */
	private void setViewsFollowed(final UserViewHolder holder, final User user) {
		holder.userFollowBtn.setBackgroundResource(R.drawable.btn_following_shape);
		holder.userFollowBtn.setTextColor(activity.getResources().getColor(android.R.color.white));
		holder.userFollowBtn.setText(Html.fromHtml("&#x2713;")+"  FOLLOWING");
		holder.userFollowBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				user.setIsFollowedByMe(false);
				// The count is kept as a string. Integer.parseInt throws NumberFormatException if
				// it is not a plain integer.
				user.setFollowersCount(String.valueOf(Integer.parseInt(user.getFollowersCount())-1));
				holder.numUserFollowers.setText(user.getFollowersCount());
				setViewsNotFollowed(holder, user);
				createUnFollowRequest(user);
			}
		});
	}
	/**
	 * Sets the follow look. A click here follows: "12" becomes "13", and the button switches to
	 * the following look and its listener.
	 */
	private void setViewsNotFollowed(final UserViewHolder holder, final User user) {
		holder.userFollowBtn.setBackgroundResource(R.drawable.btn_follow_shape);
		holder.userFollowBtn.setTextColor(Color.parseColor("#444444"));
		holder.userFollowBtn.setText("+  FOLLOW");
		holder.userFollowBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				user.setIsFollowedByMe(true);
				user.setFollowersCount(String.valueOf(Integer.parseInt(user.getFollowersCount())+1));
				holder.numUserFollowers.setText(user.getFollowersCount());
				setViewsFollowed(holder, user);
				createFollowRequest(user);
			}
		});
	}
	/**
	 * Sends the follow_user request. The success body is ignored, and an error is only logged, so
	 * the flag and count set by the click stay as they are.
	 */
	public void createFollowRequest(User user) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("request", "follow_user");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		params.put("followed_user_id", user.getId());
		CustomRequest followReq = new CustomRequest(Request.Method.POST,Constants.REQUESTS_URL,
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d("mao", "Error: " + error.getMessage());
					}
				});	
		AppController.getInstance().addToRequestQueue(followReq);
	}
	public void createUnFollowRequest(User user) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("request", "unfollow_user");
		params.put("access_key", Globals.ACCESS_KEY_VALUE);
		params.put("followed_user_id", user.getId());
		// Clears the flag again and asks the list to redraw, so visible rows rebind through
		// getView.
		user.setIsFollowedByMe(false);
		notifyDataSetChanged();
		CustomRequest unfollowReq = new CustomRequest(Request.Method.POST,Constants.REQUESTS_URL,
				params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							response.getString("result").equals("successful");
						} catch (JSONException e) {
							// A response that has no "result" key only prints a stack trace.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						VolleyLog.d("mao", "Error: " + error.getMessage());
					}
				});	
		AppController.getInstance().addToRequestQueue(unfollowReq);
	}
	

}

/*
 * Holds one published tone read from a server JSON object: its ids, author, counts, hashtag names
 * and the current user's liked and heard flags. Each key read must be present or JSONException is
 * thrown.
 */
package com.milatra.android.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tone {
	
	public String userNickname;
	public int duration;
	public String serverTonePath;
	public String userProfilePicturePath;
	public String userId;
	public String toneLabel;
	public String respondsCount;
	public String likesCount;
	public String playsCount;
	public ArrayList<Hashtag> hashtags;
	public String lastRespondDate;
	public Boolean userLiked;
	public Boolean userHeard;
	public String id;
	public String parentId;
	
	public Tone(JSONObject tone) throws JSONException{
		this.hashtags = new ArrayList<Hashtag>();
		this.id = tone.getString("id");
		this.parentId = tone.getString("parent_id");
		// The duration arrives as a string and is parsed to an int. A non-numeric value throws
		// NumberFormatException, which is not a JSONException.
		this.duration = Integer.parseInt(tone.getString("duration"));
		serverTonePath = tone.getString("path");
		userProfilePicturePath = tone.getString("user_profile_picture_path");
		this.userId = tone.getString("user_id");
						
		this.toneLabel = tone.getString("label");
				
		this.respondsCount = tone.getString("responds_count");
		this.likesCount = tone.getString("likes_count");
		this.playsCount = tone.getString("plays_count");
		this.userNickname = tone.getString("user_nickname");
		JSONArray hashtagsJson = tone.getJSONArray("hashtags");
		// Each array entry is a plain name string, so these Hashtag objects carry only a name,
		// with id, image and count left null.
		for (int i = 0; i < hashtagsJson.length(); i++) {
			hashtags.add(new Hashtag(hashtagsJson.getString(i)));
		}
		this.lastRespondDate = tone.getString("date");
		// Only "1" counts as true for both userLiked and userHeard.
		this.userLiked = tone.getString("user_liked").equals("1");
		this.userHeard = tone.getString("user_heard").equals("1");
	}
	

}

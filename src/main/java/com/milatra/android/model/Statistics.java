/*
 * Holds a user's activity counts as strings, read from a server JSON object. The no-argument
 * constructor leaves every field null.
 */
package com.milatra.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Statistics {
	public String conversationsStarted;
	public String recordsSent;
	public String recordsReceived;
	public String availableNicknameChanges;
	public String numFollowers;
	public String numFollowing;
	public String tonesPublished;
	
	public Statistics(){}
	public Statistics(JSONObject json) throws JSONException {
		// This key is read with getInt and then turned into a string, so, unlike the other keys,
		// it must hold a number. A value such as "abc" throws JSONException.
		this.conversationsStarted = String.valueOf(json.getInt("conversations_started"));
		this.recordsSent = json.getString("records_sent");
		this.recordsReceived = json.getString("records_recieved");
		this.availableNicknameChanges = json.getString("available_nickname_changes");
		this.numFollowers = json.getString("followers");
		this.numFollowing = json.getString("following");
		this.tonesPublished = json.getString("tones_published");
	}

}

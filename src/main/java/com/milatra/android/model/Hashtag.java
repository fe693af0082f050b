/*
 * Holds a hashtag. Built from a name alone, id, image and count stay null. Built from a server
 * JSON object, all four string keys must be present or JSONException is thrown.
 */
package com.milatra.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Hashtag {
	
	public String id;
	public String name;
	public String imageUrl;
	public String tonesCount;
	
	public Hashtag(String name) {
	    this.name = name;
	}
	
	public Hashtag(JSONObject hashtag) throws JSONException{
		this.id = hashtag.getString("hashtag_id");
	    this.name = hashtag.getString("hashtag_name");
	    this.imageUrl = hashtag.getString("hashtag_image");
	    this.tonesCount = hashtag.getString("tones_count");
	}

}

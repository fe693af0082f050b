/*
 * Groups a user, their statistics, their tones and whether they are followed, so one profile's
 * data can be passed around as a single object.
 */
package com.milatra.android.model;

import java.util.ArrayList;

public class FullProfile {
	public User user;
	public Statistics statistics;
	public ArrayList<Tone> tones;
	public Boolean isFollowed = false;
	

	public FullProfile(User user, Statistics statistics, ArrayList<Tone> tones, Boolean isFollowed) {
		this.user = user;
		this.statistics = statistics;
		this.tones = tones;
		this.isFollowed = isFollowed;
	}
}

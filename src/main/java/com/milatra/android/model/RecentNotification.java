package com.milatra.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentNotification {

	public String performerUserId; // The userId who performed the action to trigger the notification
	public String receiverUserId; // The userId who will be notified about the action performed
	public String data;
	/**
	 * All three keys are required. Any missing key throws JSONException and no notification is
	 * built.
	 */
	public RecentNotification(JSONObject notificationJson) throws JSONException{
		performerUserId = notificationJson.getString("performer_user_id");
		data = notificationJson.getString("notification_data");
		receiverUserId = notificationJson.getString("receiver_user_id");
	}
	
}

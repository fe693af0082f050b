/*
 * Holds one blocked conversation read from a server JSON object.
 */
package com.milatra.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedConversation {
	public String conversationId;
	public String partnerNickname;
	public String partnerProfileImagePath;
	
	
	public BlockedConversation(JSONObject blockedConversationObj) throws JSONException {
	    // The id is read from the nested "blocked_conversation" object, while the nickname and
	    // image path come from the top level. Any missing key throws JSONException.
	    this.conversationId = blockedConversationObj.getJSONObject("blocked_conversation").getString("id");
	    this.partnerNickname = blockedConversationObj.getString("blocked_nickname");
	    this.partnerProfileImagePath = blockedConversationObj.getString("partner_profile_image");
	}
}

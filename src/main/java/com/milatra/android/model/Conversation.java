/*
 * Holds one conversation with a partner user. It is built either locally from an id, a date and a
 * partner, or from a server JSON object. Record counts are kept as strings just as received, while
 * the blocked and archived states are booleans. All fields are private and reached through getters
 * and setters.
 */
package com.milatra.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {
	private String id;
	private User partner;
	private String numOfTotalRecords;
	private String numOfUnseenRecords;
	private boolean isArchived;
	private boolean isBlocked;
	private String initialDate;
	private String lastMessageDate;
	 
	//Initialize a local conversation from a conversation id and its creation date,
	//setting the other values to default
	public Conversation(){}
	/**
	 * A new local conversation counts one record with none unseen, is neither blocked nor
	 * archived, and uses the given date as both its creation date and its last-message date.
	 */
	public Conversation(String converId, String date, User partner){
		setId(converId);
		setLastMessageDate(date);
		setInitialDate(date);
		setNumOfTotalRecords("1");
		setNumOfUnseenRecords("0");
		setIsBlocked(false);
		setIsArchived(false);
		this.partner = partner;
	}
	
	//If there is any server info available, use this
	public Conversation(JSONObject conver) throws JSONException{
		// Every key is read with getString, so a missing key throws JSONException before the
		// object is complete. isArchived is not read from the JSON and keeps its default of false.
		setId(conver.getString("id"));
		setLastMessageDate(conver.getString("last_message_date"));
		setInitialDate(conver.getString("date"));
		setNumOfTotalRecords(conver.getString("records_count"));
		setNumOfUnseenRecords(conver.getString("unseen_records_count"));
		// Only the exact string "1" marks the conversation blocked. "0", "true" or any other text
		// gives false.
		setIsBlocked(conver.getString("is_blocked").equals("1"));
		this.partner = new User(conver.getJSONObject("partner"));
	}
	
	
	
		
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public User getPartner() {
		return partner;
	}
	public void setNumOfTotalRecords(String numRec){
		this.numOfTotalRecords = numRec;
	}
	public String getNumOfTotalRecords(){
		return numOfTotalRecords;
	}
	public void setNumOfUnseenRecords(String numUnseen){
		this.numOfUnseenRecords = numUnseen;
	}
	
	public String getNumOfUnseenRecords(){
		return numOfUnseenRecords;
	}
	public void setPartner(User partner) {
		this.partner = partner;
	}
	public String getInitialDate() {
		return initialDate;
	}
	public void setInitialDate(String initialDate) {
		this.initialDate = initialDate;
	}
	public String getLastMessageDate() {
		return lastMessageDate;
	}
	public void setLastMessageDate(String lastMessageDate) {
		this.lastMessageDate = lastMessageDate;
	}
	public boolean getIsBlocked() {
		return isBlocked;
	}
	public void setIsBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}
	public boolean getIsArchived() {
		return isArchived;
	}
	public void setIsArchived(boolean isArchived) {
		this.isArchived = isArchived;
	}
	
	

}

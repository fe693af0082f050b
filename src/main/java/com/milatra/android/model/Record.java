/*
 * Value holder for one voice record, built from a server JSON object or field by field through the
 * setters. The JSON constructor requires every key, and a missing one throws JSONException, which
 * ends the caller's whole parse loop in AppController. Records built this way are inserted into
 * the local database and their audio is downloaded by id.
 */
package com.milatra.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Record {
    private String id;
    private String conversationId;
    private String userId;
    /**
     * A file name under getFilesDir, which AppController checks for existence and writes into.
     */
    private String recordPath;
    /**
     * The server's own location for the audio. AppController downloads by record id, not by this
     * path.
     */
    private String serverRecordPath;
    private int duration;
    /**
     * Kept as the text the server sent, with no parsing.
     */
    private String date;
    private boolean isHighlighted;
    private boolean seen;
    private boolean heard;

    // Filled field by field from the local database
    public Record() {}

    public Record(JSONObject record) throws JSONException {
        setId(record.getString("id"));
        setConversationId(record.getString("conversation_id"));
        setUserId(record.getString("user_id"));
        // "path" is where the server keeps the audio; "file_name" the flat local file name under
        // the app's files directory.
        setServerRecordPath(record.getString("path"));
        setRecordPath(record.getString("file_name"));
        // getInt also accepts a numeric string, so a duration of 12 or "12" gives 12.
        setDuration(record.getInt("duration"));
        setDate(record.getString("date"));
        // Only the string "1" counts as true for the three flags.
        setIsHighlighted(record.getString("is_highlighted").equals("1"));
        setSeen(record.getString("seen").equals("1"));
        setHeard(record.getString("heard").equals("1"));
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getConversationId() {
        return conversationId;
    }
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getRecordPath() {
        return recordPath;
    }
    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }
    public String getServerRecordPath() {
        return serverRecordPath;
    }
    public void setServerRecordPath(String serverRecordPath) {
        this.serverRecordPath = serverRecordPath;
    }
    // In whole seconds
    public int getDuration() {
        return duration;
    }
    public void setDuration(int duration) {
        this.duration = duration;
    }
    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }
    public boolean getIsHighlighted() {
        return isHighlighted;
    }
    public void setIsHighlighted(boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
    }
    // Seen by the partner
    public boolean getSeen() {
        return seen;
    }
    public void setSeen(boolean seen) {
        this.seen = seen;
    }
    // Played by the partner
    public boolean getHeard() {
        return heard;
    }
    public void setHeard(boolean heard) {
        this.heard = heard;
    }
}

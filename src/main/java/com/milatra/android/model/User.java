/*
 * Value holder for a user profile, built from a server JSON object or filled through the setters.
 * The JSON constructor requires every key and throws JSONException if one is missing.
 * SplashActivity sets only id, nickname and picture path, so on such an instance the fields with
 * no setter stay null.
 */
package com.milatra.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private String id;
    private String email;
    private String nickname;
    private String firstName;
    private String lastName;
    private String profilePicturePath;
    private String country;
    private String facebookId;
    private String birthdayDate;
    /**
     * Kept as text, and setFollowersCount must be given text too, for example "13" after a new
     * follow.
     */
    private String followersCount;
    private boolean isFollowedByMe;

    // Filled field by field (local database, saved login)
    public User() {}

    public User(JSONObject user) throws JSONException {
        id = user.getString("id");
        email = user.getString("email");
        nickname = user.getString("nickname");
        firstName = user.getString("first_name");
        lastName = user.getString("last_name");
        // A path that the screens use to load the picture.
        profilePicturePath = user.getString("profile_picture_path");
        country = user.getString("country");
        facebookId = user.getString("facebook_id");
        birthdayDate = user.getString("birthday_date");
        followersCount = user.getString("followers_count");
        // Only the string "1" means the logged-in user follows this one.
        isFollowedByMe = user.getString("is_followed_by_me").equals("1");
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getEmail() {
        return email;
    }
    public String getNickname() {
        return nickname;
    }
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public String getFirstName() {
        return firstName;
    }
    public String getLastName() {
        return lastName;
    }
    public String getProfilePicturePath() {
        return profilePicturePath;
    }
    public void setProfilePicturePath(String profilePicturePath) {
        this.profilePicturePath = profilePicturePath;
    }
    public String getCountry() {
        return country;
    }
    public String getFacebookId() {
        return facebookId;
    }
    public String getBirthdayDate() {
        return birthdayDate;
    }
    // A number as text, e.g. "12"
    public String getFollowersCount() {
        return followersCount;
    }
    public void setFollowersCount(String followersCount) {
        this.followersCount = followersCount;
    }
    public boolean getIsFollowedByMe() {
        return isFollowedByMe;
    }
    public void setIsFollowedByMe(boolean isFollowedByMe) {
        this.isFollowedByMe = isFollowedByMe;
    }
}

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
    private String followersCount;
    private boolean isFollowedByMe;

    // Filled field by field (local database, saved login)
    public User() {}

    public User(JSONObject user) throws JSONException {
        setId(user.getString("id"));
        setEmail(user.getString("email"));
        setNickname(user.getString("nickname"));
        setFirstName(user.getString("first_name"));
        setLastName(user.getString("last_name"));
        setProfilePicturePath(user.getString("profile_picture_path"));
        setCountry(user.getString("country"));
        setFacebookId(user.getString("facebook_id"));
        setBirthdaDate(user.getString("birthday_date"));
        setFollowersCount(user.getString("followers_count"));
        // Only the string "1" means the logged-in user follows this one.
        setIsFollowedByMe(user.getString("is_followed_by_me").equals("1"));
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
    public void setEmail(String email) {
        this.email = email;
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
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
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
    public void setCountry(String country) {
        this.country = country;
    }
    public String getFacebookId() {
        return facebookId;
    }
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
    public String getBirthdaDate() {
        return birthdayDate;
    }
    public void setBirthdaDate(String birthdayDate) {
        this.birthdayDate = birthdayDate;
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

package com.sendbird.android;

/**
 * Chat stand-in: a chat user, named by the app's user id, with the nickname and photo it set.
 */
public class User {
    private final String userId;
    String nickname = "";
    /**
     * No getProfileUrl, unlike SendBird.
     */
    String profileUrl = "";
    String pushToken;

    User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }
}

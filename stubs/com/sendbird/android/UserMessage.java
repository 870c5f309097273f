package com.sendbird.android;

/**
 * Chat stand-in: a text message and who sent it.
 */
public class UserMessage {
    private final User sender;
    private final String message;

    UserMessage(User sender, String message) {
        this.sender = sender;
        this.message = message;
    }

    public User getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }
}

package com.sendbird.android;

/**
 * Chat stand-in: a failed chat call, with its error code.
 */
public class SendBirdException extends Exception {
    /**
     * No getCode, unlike SendBird.
     */
    private final int code;

    public SendBirdException(String message, int code) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "SendBirdException{code=" + code + ", message=" + getMessage() + "}";
    }
}

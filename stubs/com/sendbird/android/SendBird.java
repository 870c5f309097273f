package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SendBird chat service (its SDK only talks to SendBird's servers): a chat
 * service kept in this process. Users, channels and messages live in memory; every handler is
 * called on the main thread; a call before connect fails with a SendBirdException.
 */
public class SendBird {
    public enum PushTokenRegistrationStatus {SUCCESS, ERROR}

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface RegisterPushTokenWithStatusHandler {
        void onRegistered(PushTokenRegistrationStatus status, SendBirdException e);
    }

    public interface UserInfoUpdateHandler {
        void onUpdated(SendBirdException e);
    }

    /**
     * Held only in this process; SendBird keeps users on its servers.
     */
    static final Map<String, User> users = new HashMap<>();
    static User currentUser;
    private static String appId;

    /** A new app id starts a new service with nobody connected; the same one keeps the connection. */
    public static synchronized boolean init(String appId, Context context) {
        if (!appId.equals(SendBird.appId)) {
            SendBird.appId = appId;
            users.clear();
            GroupChannel.channels.clear();
            currentUser = null;
        }
        return true;
    }

    public static synchronized void connect(String userId, final ConnectHandler handler) {
        final SendBirdException e = appId == null ? new SendBirdException("SendBird is not initialized.", 800100) : null;
        if (e == null)
            currentUser = user(userId);
        final User user = currentUser;
        onMain(new Runnable() {
            @Override
            public void run() {
                handler.onConnected(user, e);
            }
        });
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static synchronized void registerPushTokenForCurrentUser(String token, final RegisterPushTokenWithStatusHandler handler) {
        SendBirdException error = checkConnected();
        if (error == null && token == null)
            error = new SendBirdException("No push token.", 800110);
        if (error == null)
            currentUser.pushToken = token;
        final SendBirdException e = error;
        onMain(new Runnable() {
            @Override
            public void run() {
                handler.onRegistered(e == null ? PushTokenRegistrationStatus.SUCCESS : PushTokenRegistrationStatus.ERROR, e);
            }
        });
    }

    public static synchronized void updateCurrentUserInfo(String nickname, String profileUrl, final UserInfoUpdateHandler handler) {
        final SendBirdException e = checkConnected();
        if (e == null) {
            currentUser.nickname = nickname;
            currentUser.profileUrl = profileUrl;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                handler.onUpdated(e);
            }
        });
    }

    static User user(String userId) {
        User user = users.get(userId);
        if (user == null) {
            user = new User(userId);
            users.put(userId, user);
        }
        return user;
    }

    static SendBirdException checkConnected() {
        return currentUser == null ? new SendBirdException("Connection must be made first.", 800101) : null;
    }

    static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

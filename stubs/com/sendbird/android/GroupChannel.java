package com.sendbird.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat stand-in: a channel between users, found by its URL, holding its messages oldest first.
 * Only its members can open it.
 */
public class GroupChannel {

    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    public interface GroupChannelGetHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    public interface SendUserMessageHandler {
        void onSent(UserMessage userMessage, SendBirdException e);
    }

    /**
     * Held only in this process and lost with it; SendBird keeps channels on its servers.
     */
    static final Map<String, GroupChannel> channels = new HashMap<>();
    private final String url;
    private final List<User> members = new ArrayList<>();
    final List<UserMessage> messages = new ArrayList<>();

    private GroupChannel(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** A distinct channel is the one that these users already share, if any. */
    public static void createChannelWithUserIds(List<String> userIds, boolean isDistinct, final GroupChannelCreateHandler handler) {
        GroupChannel channel = null;
        final SendBirdException e;
        synchronized (SendBird.class) {
            e = SendBird.checkConnected();
            if (e == null) {
                List<User> members = new ArrayList<>();
                for (String userId : userIds)
                    if (!members.contains(SendBird.user(userId)))
                        members.add(SendBird.user(userId));
                for (GroupChannel existing : channels.values())
                    if (isDistinct && existing.members.containsAll(members) && members.containsAll(existing.members))
                        channel = existing;
                if (channel == null) {
                    channel = new GroupChannel("sendbird_group_channel_" + (channels.size() + 1));
                    channel.members.addAll(members);
                    channels.put(channel.url, channel);
                }
            }
        }
        final GroupChannel created = channel;
        SendBird.onMain(new Runnable() {
            @Override
            public void run() {
                handler.onResult(created, e);
            }
        });
    }

    public static void getChannel(String channelUrl, final GroupChannelGetHandler handler) {
        final GroupChannel channel;
        final SendBirdException e;
        synchronized (SendBird.class) {
            GroupChannel found = channels.get(channelUrl);
            SendBirdException error = SendBird.checkConnected();
            if (error == null && (found == null || !found.members.contains(SendBird.currentUser)))
                error = new SendBirdException("Channel not found: " + channelUrl, 400201);
            e = error;
            channel = e == null ? found : null;
        }
        SendBird.onMain(new Runnable() {
            @Override
            public void run() {
                handler.onResult(channel, e);
            }
        });
    }

    public void sendUserMessage(String message, final SendUserMessageHandler handler) {
        final UserMessage sent;
        final SendBirdException e;
        synchronized (SendBird.class) {
            e = SendBird.checkConnected();
            sent = e == null ? new UserMessage(SendBird.currentUser, message) : null;
            if (sent != null)
                messages.add(sent);
        }
        SendBird.onMain(new Runnable() {
            @Override
            public void run() {
                handler.onSent(sent, e);
            }
        });
    }

    public PreviousMessageListQuery createPreviousMessageListQuery() {
        return new PreviousMessageListQuery(this);
    }
}

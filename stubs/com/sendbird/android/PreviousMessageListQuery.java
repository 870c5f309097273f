package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chat stand-in: pages through a channel's messages from the newest back; each page is oldest
 * first, or newest first when reverse.
 */
public class PreviousMessageListQuery {

    public interface MessageListQueryResult {
        void onResult(List<UserMessage> messages, SendBirdException e);
    }

    private final GroupChannel channel;
    private int loaded = 0;

    PreviousMessageListQuery(GroupChannel channel) {
        this.channel = channel;
    }

    public void load(int limit, boolean reverse, final MessageListQueryResult handler) {
        final List<UserMessage> page;
        synchronized (SendBird.class) {
            int to = channel.messages.size() - loaded;
            page = new ArrayList<>(channel.messages.subList(Math.max(0, to - limit), to));
            loaded += page.size();
        }
        if (reverse)
            Collections.reverse(page);
        SendBird.onMain(new Runnable() {
            @Override
            public void run() {
                handler.onResult(page, null);
            }
        });
    }
}

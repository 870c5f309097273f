package io.crea.okswiper.sendbird;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.UserMessage;

import io.crea.okswiper.OkSwiper;
import io.crea.okswiper.R;

import java.util.List;

/**
 * The chat of one group channel (extra "channel_url") with a match (extra "profile_id"): its
 * messages, oldest first, and a field whose text the send button posts.
 */
public class SendBirdGroupChatActivity extends AppCompatActivity {
    private GroupChannel channel;
    private ArrayAdapter<String> messages;
    private EditText input;
    public int profile_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_activity);

        final String channel_url = getIntent().getStringExtra("channel_url");
        profile_id = getIntent().getIntExtra("profile_id", 0);
        messages = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(messages);
        input = (EditText) findViewById(R.id.chat_input);

        int user_id = ((OkSwiper) getApplicationContext()).getCurrentUser().user_id;
        SendBird.init(getResources().getString(R.string.sendbird_app_id), this);
        SendBird.connect(Integer.toString(user_id), new SendBird.ConnectHandler() {
            @Override
            public void onConnected(com.sendbird.android.User user, SendBirdException e) {
                if (e != null) return;
                GroupChannel.getChannel(channel_url, new GroupChannel.GroupChannelGetHandler() {
                    @Override
                    public void onResult(GroupChannel groupChannel, SendBirdException e) {
                        if (e != null) return;
                        channel = groupChannel;
                        channel.createPreviousMessageListQuery().load(100, false, new com.sendbird.android.PreviousMessageListQuery.MessageListQueryResult() {
                            @Override
                            public void onResult(List<UserMessage> list, SendBirdException e) {
                                if (e != null) return;
                                for (UserMessage message : list)
                                    show(message);
                            }
                        });
                    }
                });
            }
        });

        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                if (channel == null || text.isEmpty()) return;
                channel.sendUserMessage(text, new GroupChannel.SendUserMessageHandler() {
                    @Override
                    public void onSent(UserMessage message, SendBirdException e) {
                        if (e != null) return;
                        input.setText("");
                        show(message);
                    }
                });
            }
        });
    }

    private void show(UserMessage message) {
        messages.add(message.getSender().getNickname() + ": " + message.getMessage());
    }
}

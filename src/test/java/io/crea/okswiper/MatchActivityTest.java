/*
 * Tests the match screen and the chat it opens. It checks the match text, sending messages with an
 * empty one dropped, and messages kept when the chat is reopened. It also checks leaving the
 * screen, finishing with a toast when no profile id is given, and going to the login screen for an
 * unknown profile.
 */
package io.crea.okswiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.crea.okswiper.sendbird.SendBirdGroupChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MatchActivityTest extends AppTest {

    private ListView messages(SendBirdGroupChatActivity chat) {
        return (ListView) chat.findViewById(R.id.chat_messages);
    }

    @Test
    public void aMatchOpensTheChatWhereMessagesStay() throws Exception {
        signIn();
        // Profile 2, with an empty one_signal_id extra.
        Intent match = new Intent(app, MatchActivity.class).putExtra("profile_id", 2).putExtra("one_signal_id", "");
        MatchActivity activity = Robolectric.buildActivity(MatchActivity.class, match).setup().get();
        TextView youAndUser = (TextView) activity.findViewById(R.id.you_and_user_txt);
        waitFor(() -> youAndUser.getText().length() > 0);
        assertEquals("You and Lucas M. liked each other", youAndUser.getText().toString());

        activity.findViewById(R.id.send_msg_btn).performClick();
        Intent chatIntent = waitForStart(SendBirdGroupChatActivity.class);
        assertEquals(2, chatIntent.getIntExtra("profile_id", 0));
        SendBirdGroupChatActivity chat = Robolectric.buildActivity(SendBirdGroupChatActivity.class, chatIntent).setup().get();
        EditText input = (EditText) chat.findViewById(R.id.chat_input);
        // Three sends with an empty text in the middle; only two messages appear, so empty input
        // is not sent.
        for (String text : new String[] {"Hello Lucas", "", "How are you?"}) {
            input.setText(text);
            chat.findViewById(R.id.chat_send).performClick();
            // Idling lets each send be posted before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, messages(chat).getCount());
        // Each item ends with ": " and the text, so the check ignores whatever comes before it.
        assertTrue(((String) messages(chat).getItemAtPosition(1)).endsWith(": How are you?"));

        // A second chat activity built from the same intent loads the earlier messages back, in
        // the order they were sent.
        SendBirdGroupChatActivity reopened = Robolectric.buildActivity(SendBirdGroupChatActivity.class, chatIntent).setup().get();
        waitFor(() -> messages(reopened).getCount() == 2);
        assertTrue(((String) messages(reopened).getItemAtPosition(0)).endsWith(": Hello Lucas"));

        activity.findViewById(R.id.continue_btn).performClick();
        // Continue finishes the match screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noProfileIdFinishesWithTheToast() {
        // Neither screen is given a profile id extra; each must finish at once and show the toast.
        for (Class<? extends android.app.Activity> screen : new Class[] {MatchActivity.class, ProfileActivity.class}) {
            android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(app.getString(R.string.user_not_exist_anymore), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aProfileTheServerDoesNotKnowSendsToTheLogin() throws Exception {
        signIn();
        // Profile 99 is unknown to the server, so the screen toasts and sends the user to
        // MainActivity.
        Robolectric.buildActivity(MatchActivity.class, new Intent(app, MatchActivity.class).putExtra("profile_id", 99)).setup();
        waitForStart(MainActivity.class);
        assertEquals(app.getString(R.string.user_not_exist_anymore), ShadowToast.getTextOfLatestToast());
    }
}

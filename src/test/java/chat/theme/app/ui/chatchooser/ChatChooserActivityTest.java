/*
 * Checks sharing text into a chat. A text ACTION_SEND opens ChatChooserActivity, tapping the first
 * chat in its list starts ChatActivity, and running that activity posts the shared text. The
 * server's comment list for the chat, fetched through bob, must then hold it as its second
 * comment.
 */
package chat.theme.app.ui.chatchooser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.ui.chatdetail.ChatActivity;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatChooserActivityTest extends AppTestCase {

    @Test
    public void sharedTextIsPostedToTheChosenChat() throws Exception {
        annAndBob();
        Activity chooser = Robolectric.buildActivity(ChatChooserActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See this")).setup().get();
        RecyclerView list = chooser.findViewById(R.id.list);
        // The first row is the chat prepared by annAndBob.
        list.getChildAt(0).performClick();

        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric does not start activities on its own, so the recorded intent is built and
        // set up by hand. Setting it up is what sends the shared text.
        Robolectric.buildActivity(ChatActivity.class, open).setup();
        waitFor("the shared comment", () -> {
            JsonArray comments = call(bob, "GET", "chat/" + chatId + "/comments/").getAsJsonArray();
            // The chat already holds one comment, so the shared text must arrive second.
            return comments.size() == 2 && comments.get(1).getAsJsonObject().get("text").getAsString().equals("See this");
        });
    }
}

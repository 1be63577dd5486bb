package chat.theme.app.ui.newchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.newbroadcast.NewBroadcastActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewChatActivityTest extends AppTestCase {

    /** Types a recipient into the chips field, as a user does: the text and a space. */
    private static void typeRecipient(Activity screen, String text) {
        ViewGroup chips = screen.findViewById(R.id.newchat_with);
        ((EditText) chips.getChildAt(1)).setText(text + " ");
    }

    private JsonObject bobsChat(String subject) throws Exception {
        for (com.google.gson.JsonElement chat : call(bob, "GET", "chat/").getAsJsonArray()) {
            if (chat.getAsJsonObject().get("subject").getAsString().equals(subject)) {
                return chat.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void aChatIsCreatedWithItsFirstComment() throws Exception {
        annAndBob();
        String carolName = newName("carol");
        String carol = carolIsAContact(carolName);
        Activity newChat = Robolectric.buildActivity(NewChatActivity.class).setup().get();
        // A typed recipient whose chip is removed again is not one of the chat's members.
        typeRecipient(newChat, "@" + carolName);
        ((ViewGroup) ((ViewGroup) newChat.findViewById(R.id.newchat_with)).getChildAt(0)).getChildAt(0).performClick();
        newChat.findViewById(R.id.newchat_send).performClick();
        waitFor("the refusal", () -> shows(newChat.findViewById(R.id.main_content), "Add at least one contact"));

        typeRecipient(newChat, "@" + bobName);
        EditText subject = newChat.findViewById(R.id.newchat_subject);
        newChat.findViewById(R.id.newchat_send).performClick();
        assertEquals("Enter a subject", subject.getError().toString());
        subject.setText("Dinner");
        ((EditText) newChat.findViewById(R.id.newchat_first_message)).setText("At eight?");
        newChat.findViewById(R.id.newchat_send).performClick();
        waitFor("the chat screen", newChat::isFinishing);

        JsonObject created = bobsChat("Dinner");
        assertEquals(false, created.get("cast").getAsBoolean());
        assertEquals(0, call(carol, "GET", "chat/").getAsJsonArray().size());
        Intent open = shadowOf(newChat).getNextStartedActivity();
        assertEquals(created.get("id_chat").getAsLong(), open.getLongExtra(ChatActivity.EXTRA_ID, -1));
        // The chat screen posts the first comment it is opened with.
        Robolectric.buildActivity(ChatActivity.class, open).setup();
        waitFor("the first comment", () -> {
            JsonArray comments = call(bob, "GET", "chat/" + created.get("id_chat").getAsLong() + "/comments/").getAsJsonArray();
            return comments.size() == 1 && comments.get(0).getAsJsonObject().get("text").getAsString().equals("At eight?");
        });
    }

    @Test
    public void aBroadcastIsCreatedForItsMembers() throws Exception {
        annAndBob();
        Activity newBroadcast = Robolectric.buildActivity(NewBroadcastActivity.class).setup().get();
        typeRecipient(newBroadcast, bobName);
        ((EditText) newBroadcast.findViewById(R.id.newchat_subject)).setText("Weekly news");
        newBroadcast.findViewById(R.id.newchat_send).performClick();
        waitFor("the chat screen", newBroadcast::isFinishing);

        JsonObject created = bobsChat("Weekly news");
        assertEquals(true, created.get("cast").getAsBoolean());
        assertEquals(annId, created.get("author").getAsLong());
    }
}

/*
 * Robolectric test of the chat members screen, opened by the chat's author on a newly created
 * chat. It checks that the author appears under the Administrator header and that tapping a
 * contact and confirming adds them. It also checks that tapping a member and confirming removes
 * them. Every result is checked through server calls made as the other users.
 */
package chat.theme.app.ui.chatmembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Contact;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatMembersActivityTest extends AppTestCase {

    /**
     * Clicks the parent of the row's contact_image, not the row view that row() returns, for the
     * row whose contact_name shows the given name.
     */
    private static void tap(Activity screen, String name) {
        ((View) row(screen.findViewById(R.id.list), R.id.contact_name, name).findViewById(R.id.contact_image).getParent()).performClick();
    }

    @Test
    public void theAuthorAddsAndRemovesMembers() throws Exception {
        annAndBob();
        String carol = carolIsAContact(newName("carol"));
        // Ann's own profile is stored as a Contact before the screen opens, and her row is then
        // expected to show You.
        store(call(ann, "GET", "profile/").getAsJsonObject(), Contact.class);
        // chatId is overwritten with the new Trip chat, so the screen below edits this chat and
        // not the fixtures' one.
        chatId = store(call(ann, "POST", "chat/", "shared_with", String.valueOf(bobId), "subject", "Trip", "cast", "false"), Chat.class).getChatId();

        Activity members = Robolectric.buildActivity(ChatMembersActivity.class,
                new Intent().putExtra(ChatMembersActivity.EXTRA_ID, chatId)).setup().get();
        // The author, here the user, is under the administrator's header.
        assertTrue(shows(row(members.findViewById(R.id.list), R.id.contact_subheader, "Administrator"), "You"));
        tap(members, "Carol Vee");
        press(DialogAction.POSITIVE);
        // Carol's chat count reaching one shows that her addition reached the server.
        waitFor("Carol in the chat", () -> call(carol, "GET", "chat/").getAsJsonArray().size() == 1);

        tap(members, "Bob Roe");
        press(DialogAction.POSITIVE);
        // Polled as Carol, who is now a member, until the users array holds only annId.
        waitFor("Bob out of the chat", () -> {
            JsonArray users = call(carol, "GET", "chat/" + chatId + "/").getAsJsonObject().getAsJsonArray("users");
            return users.size() == 1 && users.get(0).getAsLong() == annId;
        });
        // Bob keeps only the chat he started.
        assertEquals(1, call(bob, "GET", "chat/").getAsJsonArray().size());
    }
}

/*
 * Checks that the Gson built by ApplicationModule.provideGson reads Chat, Comment and Contact JSON
 * shaped as the server sends it, and leaves a contact's online state out of JSON in both
 * directions. The module is built directly, with no injection.
 */
package chat.theme.app.injection.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;

import com.google.gson.Gson;

import org.junit.Test;

public class ApplicationModuleTest {
    private final Gson gson = new ApplicationModule().provideGson();

    @Test
    public void readsAChatAndACommentAsTheServerSendsThem() {
        // The users array mixes the number 7 with the string "9". last_comment nests a comment
        // whose pack holds a further comment.
        Chat chat = gson.fromJson("{\"id_chat\":3,\"subject\":\"Lunch\",\"author\":7,\"users\":[7,\"9\"],"
                + "\"users_names\":\"Bob, Cy\",\"cast\":true,\"left\":false,\"badges\":2,\"edited\":\"2020-01-15 11:30:00\","
                + "\"last_comment\":{\"id_comment\":5,\"id_chat\":3,\"text\":\"Hi\",\"pack\":[{\"id_comment\":6,\"text\":\"Ok\"}]}}", Chat.class);
        assertEquals(3, chat.getChatId());
        // The string "9" becomes the numeric val 9, so both forms of a user id are accepted.
        assertEquals(9, chat.getUsers().get(1).getVal());
        // The edited time is read as Rome time: 2020-01-15 11:30 in Rome is 10:30 UTC,
        // 1579084200000 ms.
        assertEquals(1579084200000L, chat.getEdited().getTime());
        assertEquals("Ok", chat.getLast_comment().getPack().get(0).getText());
        // The chat has cast set to true and author 7, and isThemeCast(7) is true for it.
        assertEquals(true, chat.isThemeCast(7));

        Comment comment = gson.fromJson("{\"id_comment\":5,\"id_chat\":3,\"id_user\":7,\"author\":\"Bob\","
                + "\"attachment\":\"http://127.0.0.1/f.jpg\",\"attachment_thumb\":\"http://127.0.0.1/t.jpg\",\"read\":true,"
                + "\"created\":\"not a date\"}", Comment.class);
        assertEquals("http://127.0.0.1/t.jpg", comment.getAttachmentThumb());
        assertNull(comment.getId_file());
        // A created value that is not a date becomes null instead of failing the whole comment.
        assertNull(comment.getCreated());
    }

    @Test
    public void aContactsOnlineStateStaysOutOfJson() {
        Contact contact = gson.fromJson("{\"id_user\":7,\"online\":true}", Contact.class);
        // "online": true in the input is ignored, so the flag stays false after reading.
        assertFalse(contact.isOnline());
        contact.setOnline(true);
        // The flag was set to true by hand, and it still does not appear in the written JSON.
        assertFalse(gson.toJson(contact).contains("online"));
    }
}

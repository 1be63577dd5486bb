/*
 * Checks that NotificationAdapter reads a JSON array of notifications into Notification objects.
 * Keys other than object, action and id are skipped, and the id is always kept as a string,
 * whether the JSON holds a plain number or an object. Comment.parseNotificationCommentId then
 * reads the comment id from that string.
 */
package chat.theme.app.core.typeadapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Notification;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationAdapterTest {
    /**
     * The adapter is registered only for Notification, so Gson builds the List itself and calls
     * the adapter once per element.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Notification.class, new NotificationAdapter()).create();

    @Test
    public void readsPlainAndObjectIdsAndSkipsUnknownKeys() {
        // The first element has a numeric id and an unknown "extra" array that must be skipped.
        // The second element's id is an object whose id_comment is the string "34".
        List<Notification> list = gson.fromJson("[{\"object\":\"chat\",\"action\":\"delete\",\"id\":12,\"extra\":[1]},"
                + "{\"object\":\"comment\",\"action\":\"create\",\"id\":{\"id_comment\":\"34\",\"id_chat\":5}}]",
                new TypeToken<List<Notification>>() {}.getType());

        assertEquals("chat", list.get(0).getObject());
        assertEquals("delete", list.get(0).getAction());
        assertEquals("12", list.get(0).getId());
        // The id object is flattened to JSON text, from which the catch-up reads the comment id.
        assertEquals(34, Comment.parseNotificationCommentId(list.get(1).getId()));
        // Text with no id_comment key parses to 0.
        assertEquals(0, Comment.parseNotificationCommentId("{\"id_chat\":\"5\"}"));
    }
}

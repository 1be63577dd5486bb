package chat.theme.app.ui.chatlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.core.notifications.ThemeChatMessagingService;
import chat.theme.app.ui.home.HomeTabsActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatListFragmentTest extends AppTestCase {

    @Test
    public void aNewCommentRefreshesTheOpenChatListInsteadOfNotifying() throws Exception {
        annAndBob();
        Activity home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.list);
        waitFor("the chat row", () -> list.getChildCount() == 1);

        long commentId = call(bob, "POST", "chat/" + chatId + "/comments/", "comment", "Noon?", "id_pack", "0")
                .getAsJsonObject().get("id_comment").getAsLong();
        Map<String, String> push = new HashMap<>();
        push.put("id", String.valueOf(commentId));
        push.put("object", "comment");
        push.put("action", "create");
        Robolectric.setupService(ThemeChatMessagingService.class).onMessageReceived(new RemoteMessage(push));

        TextView lastComment = list.getChildAt(0).findViewById(R.id.chat_last_comment);
        waitFor("the refreshed row", () -> lastComment.getText().toString().equals("Bob Roe: Noon?"));
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}

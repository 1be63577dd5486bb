/*
 * Robolectric tests that drive the home screen's chat list against chats created through call(),
 * working from the fixtures that annAndBob() sets up. The first test posts a comment as Bob and
 * hands a matching push payload straight to the messaging service. It then checks that the open
 * list redraws the row and that no notification is posted. The second test checks several things
 * in turn: both chats load, the search filters them, a tap opens the chat, a query with no match
 * shows the empty state, and the fab and the settings item start their screens. The last test
 * refreshes the chat tab and leaves the screen while that refresh is pending.
 */
package chat.theme.app.ui.chatlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.TextView;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.core.notifications.ThemeChatMessagingService;
import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.newchat.NewChatActivity;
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
        // setup() takes the activity through create, start and resume, so the tabs and their list
        // exist before findViewById runs.
        Activity home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.list);
        // The list fills asynchronously, so the test polls until exactly one row, the fixtures'
        // chat, is laid out.
        waitFor("the chat row", () -> list.getChildCount() == 1);

        // Bob comments on the chat, and the answer's id_comment becomes the push payload's id,
        // which ties the push to this comment.
        long commentId = call(bob, "POST", "chat/" + chatId + "/comments/", "comment", "Noon?", "id_pack", "0")
                .getAsJsonObject().get("id_comment").getAsLong();
        Map<String, String> push = new HashMap<>();
        push.put("id", String.valueOf(commentId));
        push.put("object", "comment");
        push.put("action", "create");
        // The service is built by Robolectric and given the payload directly, as if a push had
        // been delivered.
        Robolectric.setupService(ThemeChatMessagingService.class).onMessageReceived(new RemoteMessage(push));

        TextView lastComment = list.getChildAt(0).findViewById(R.id.chat_last_comment);
        // The row is expected to read the author's full name and the text, as "Bob Roe: Noon?".
        // The view is looked up once, so the check counts on that same row view being rebound
        // rather than replaced.
        waitFor("the refreshed row", () -> lastComment.getText().toString().equals("Bob Roe: Noon?"));
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero notifications shows that the open list took in the push instead of the service
        // notifying the user.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void theChatListShowsSearchesAndOpensChats() throws Exception {
        annAndBob();
        // Ann starts a second chat with Bob, titled Trip, so the list must show two rows.
        call(ann, "POST", "chat/", "shared_with", String.valueOf(bobId), "subject", "Trip", "cast", "false");
        Activity home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.list);
        // The list fetches the chats it lacks.
        waitFor("both chats", () -> list.getChildCount() == 2);
        // The badge is checked only on the Lunch row, which row() finds by the text of its
        // chat_title.
        assertEquals("1", ((TextView) row(list, R.id.chat_title, "Lunch").findViewById(R.id.chat_badges)).getText().toString());

        Menu menu = shadowOf(home).getOptionsMenu();
        SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // The search item is expanded before the query is set. setQuery with submit false filters
        // the list the way typing does.
        menu.findItem(R.id.menu_search).expandActionView();
        search.setQuery("lun", false);
        // The query lun matches Lunch but not Trip, which leaves one row.
        waitFor("the match", () -> list.getChildCount() == 1);
        assertEquals("Lunch", ((TextView) list.getChildAt(0).findViewById(R.id.chat_title)).getText().toString());
        list.getChildAt(0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        // The chat id travels as ChatActivity.EXTRA_ID. The -1 default would fail the check if the
        // extra were missing.
        assertEquals(chatId, open.getLongExtra(ChatActivity.EXTRA_ID, -1));

        search.setQuery("nothing", false);
        // A query that matches no chat swaps in the empty view with its search-specific message.
        waitFor("the empty state", () -> shows(home.findViewById(R.id.empty), "No chat matches your search"));

        // Each getNextStartedActivity call consumes one started intent, so the fab and the
        // settings item are checked in the order they are clicked.
        home.findViewById(R.id.fab).performClick();
        assertEquals(NewChatActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        assertEquals(ContainerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheListWhileItRefreshes() throws Exception {
        annAndBob();
        HomeTabsActivity home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        // Waiting for the first calls means onRefresh starts a new load instead of overlapping the
        // initial one.
        waitForCalls();
        // The home screen holds several tab fragments, so the chat list is picked out by type.
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ChatListFragment) {
                ((ChatListFragment) tab).onRefresh();
            }
        }
        // No assertion follows: the test passes if leaving the screen with the refresh still
        // pending throws nothing.
        leave(home);
    }
}

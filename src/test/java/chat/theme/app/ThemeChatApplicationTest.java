/*
 * Tests ThemeChatApplication and its background parts against the stub server that AppTestCase
 * starts. The cases cover the start-up state, the catch-up feed applied through the app's own
 * Retrofit callback, and a push message turned into a stored comment and a notification. They also
 * cover the presence poll, the tray worker and the catch-up that a restart runs. State is built
 * either by server calls made as other users or by writing Realm objects directly. The test then
 * runs the main looper until the app's background work shows the expected result.
 */
package chat.theme.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import chat.theme.app.core.Utils;
import chat.theme.app.core.notifications.ThemeChatMessagingService;
import chat.theme.app.core.notifications.factory.ShowNotificationsWorkFactory;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.Notification;
import chat.theme.app.core.objects.RealmNotification;
import chat.theme.app.core.services.OnlineContactsChecker;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.work.WorkManager;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import retrofit2.Response;

public class ThemeChatApplicationTest extends AppTestCase {

    @Test
    public void startsWithItsApiDatabaseAndChannels() {
        assertNotNull(ThemeChatApplication.getApi());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("messages"));
        assertNotNull(manager.getNotificationChannel("relationship_requests"));
        assertNotNull(manager.getNotificationChannel("upload_attachments"));
        Realm realm = Realm.getDefaultInstance();
        // No chats exist at the start, so each test begins with an empty database.
        assertEquals(0, realm.where(Chat.class).count());
        realm.close();
    }

    @Test
    public void catchUpAppliesDeletesAndBlocks() {
        Gson gson = app().getGson();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Chats 1 and 3 each have one other user, while chat 2 has users 7 and 8. Comment 10 is in
        // chat 1, comment 11 is in chat 2, and contact 7 is Bob.
        realm.copyToRealmOrUpdate(gson.fromJson("{\"id_chat\":1,\"users\":[7],\"users_names\":\"Bob\"}", Chat.class));
        realm.copyToRealmOrUpdate(gson.fromJson("{\"id_chat\":2,\"users\":[7,8],\"users_names\":\"Bob, Cy\"}", Chat.class));
        realm.copyToRealmOrUpdate(gson.fromJson("{\"id_chat\":3,\"users\":[8],\"users_names\":\"Cy\"}", Chat.class));
        realm.copyToRealmOrUpdate(gson.fromJson("{\"id_comment\":10,\"id_chat\":1}", Comment.class));
        realm.copyToRealmOrUpdate(gson.fromJson("{\"id_comment\":11,\"id_chat\":2}", Comment.class));
        realm.copyToRealmOrUpdate(gson.fromJson("{\"id_user\":7,\"first_name\":\"Bob\"}", Contact.class));
        realm.commitTransaction();

        // Four entries: chat 3 deleted, comment 11 deleted, user 7 blocked, and a contact request
        // created, which the asserts below do not check.
        List<Notification> feed = gson.fromJson("[{\"object\":\"chat\",\"action\":\"delete\",\"id\":\"3\"},"
                + "{\"object\":\"comment\",\"action\":\"delete\",\"id\":\"11\"},"
                + "{\"object\":\"contact\",\"action\":\"blocked\",\"id\":\"7\"},"
                + "{\"object\":\"relationship-request\",\"action\":\"create\",\"id\":\"5\"}]",
                new TypeToken<List<Notification>>() {}.getType());
        // Calling the callback directly with a successful answer feeds the feed to the catch-up
        // handler without the network; the call argument is null.
        app().onResponse(null, Response.success(feed));

        // The one-to-one chat with the blocker goes with its comments; the group chat stays.
        assertNull(realm.where(Chat.class).equalTo("id_chat", 1L).findFirst());
        assertNull(realm.where(Comment.class).equalTo("id_comment", 10L).findFirst());
        assertNotNull(realm.where(Chat.class).equalTo("id_chat", 2L).findFirst());
        assertNull(realm.where(Chat.class).equalTo("id_chat", 3L).findFirst());
        assertNull(realm.where(Comment.class).equalTo("id_comment", 11L).findFirst());
        // Blocking also removes contact 7 from the local database.
        assertNull(realm.where(Contact.class).equalTo("id_user", 7L).findFirst());
        realm.close();
    }

    @Test
    public void pushStoresTheCommentAndShowsIt() throws Exception {
        String me = signUp(newName("ann"), "Ann", "Lee");
        String bob = signUp(newName("bob"), "Bob", "Roe");
        logInAs(me);
        long chatId = call(bob, "POST", "chat/", "shared_with", String.valueOf(userId(me)), "subject", "Lunch", "cast", "false")
                .getAsJsonObject().get("id_chat").getAsLong();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The chat is stored locally first, as a synced app would have it, so the pushed comment
        // has a chat whose badge count can rise.
        realm.copyToRealmOrUpdate(app().getGson().fromJson(call(me, "GET", "chat/" + chatId + "/").toString(), Chat.class));
        realm.commitTransaction();
        long commentId = call(bob, "POST", "chat/" + chatId + "/comments/", "comment", "At noon?", "id_pack", "0")
                .getAsJsonObject().get("id_comment").getAsLong();

        Map<String, String> data = new HashMap<>();
        data.put("id", String.valueOf(commentId));
        data.put("object", "comment");
        data.put("action", "create");
        // The message carries only id, object and action, so the stored "At noon?" text below
        // shows that the comment was fetched from the server by its id.
        Robolectric.setupService(ThemeChatMessagingService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, and after it the chat's badge count is 1.
        waitFor("the notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Comment stored = realm.where(Comment.class).equalTo("id_comment", commentId).findFirst();
        assertEquals("At noon?", stored.getText());
        assertEquals(1, realm.where(Chat.class).equalTo("id_chat", chatId).findFirst().getBadges());
        realm.close();
    }

    @Test
    public void presenceMarksTheContactsWhoAreOnline() throws Exception {
        annAndBob();
        // Bob makes a request before the poll starts; the wait below expects the poll to report
        // him online.
        call(bob, "GET", "profile/");
        OnlineContactsChecker checker = new OnlineContactsChecker(app());
        checker.startChecking();
        Realm realm = Realm.getDefaultInstance();
        waitFor("Bob online", () -> realm.where(Contact.class).equalTo("id_user", bobId).findFirst().isOnline());
        checker.stopChecking();

        // The app's own checking starts again after a stop, as when the app comes back from the
        // background.
        checker = app().getOnlineChecker();
        // The app's checker is stopped and its calls drained before Bob's flag is cleared.
        // Otherwise a late answer could set him online again and let the next wait pass without a
        // new check.
        checker.stopChecking();
        waitForCalls();
        realm.beginTransaction();
        realm.where(Contact.class).equalTo("id_user", bobId).findFirst().setOnline(false);
        realm.commitTransaction();
        // The same checker is started again after the stop and must mark Bob online again.
        checker.startChecking();
        waitFor("Bob online again", () -> realm.where(Contact.class).equalTo("id_user", bobId).findFirst().isOnline());
        realm.close();
        checker.stopChecking();
    }

    @Test
    public void aChatAndARequestWithTheSameIdEachKeepATrayEntry() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmNotification comment = realm.createObject(RealmNotification.class);
        // Both entries use 5, one as a chat id and one as a relationship id; waiting for two
        // notifications checks that neither replaces the other.
        comment.setId_chat(5);
        comment.setImageId(R.mipmap.ic_launcher);
        comment.setTitle("Bob");
        comment.setMessage("Hi");
        comment.setTime(new Date());
        RealmNotification request = realm.createObject(RealmNotification.class);
        request.setId_relationship(5);
        request.setTitle("New contact request");
        request.setMessage("Cy wants to add you as a contact");
        request.setTime(new Date());
        realm.commitTransaction();
        realm.close();

        // The worker is enqueued through WorkManager, and the wait below idles the main looper
        // until both entries are in the tray.
        WorkManager.getInstance().enqueue(new ShowNotificationsWorkFactory().make());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("both entries", () -> shadowOf(manager).getAllNotifications().size() == 2);
    }

    @Test
    public void aStartCatchesUpWithWhatChangedWhileAwayUnlessOffline() throws Exception {
        annAndBob();
        SharedPreferences preferences = app().getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
        // A mark two seconds in the past is stored in the server's date format, so Bob's deletion
        // of "Hi" and his new chat "Trip" both come after it.
        String mark = Utils.getServerDateTimeFormat().format(new Date(System.currentTimeMillis() - 2000));
        preferences.edit().putString("last_notification_request", mark).commit();
        long hi = call(bob, "GET", "chat/" + chatId + "/comments/").getAsJsonArray().get(0).getAsJsonObject().get("id_comment").getAsLong();
        call(bob, "DELETE", "chat/" + chatId + "/comments/" + hi + "/");
        long trip = call(bob, "POST", "chat/", "shared_with", String.valueOf(annId), "subject", "Trip", "cast", "false")
                .getAsJsonObject().get("id_chat").getAsLong();

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without an active network, a fresh start, made with resetProcessState and onCreate, must
        // leave the mark unchanged, which shows that no catch-up ran.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        resetProcessState();
        app().onCreate();
        waitFor("idle", () -> true);
        assertEquals(mark, preferences.getString("last_notification_request", null));

        // With the network restored, the next start must add "Trip", remove "Hi" and move the mark
        // forward.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        resetProcessState();
        app().onCreate();
        Realm realm = Realm.getDefaultInstance();
        waitFor("the catch-up", () -> realm.where(Chat.class).equalTo("id_chat", trip).count() == 1
                && realm.where(Comment.class).equalTo("id_comment", hi).count() == 0);
        realm.close();
        assertNotEquals(mark, preferences.getString("last_notification_request", null));
    }
}

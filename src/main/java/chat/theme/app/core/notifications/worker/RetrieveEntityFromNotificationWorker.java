/*
 * Fetches the entity named by a push message from the server, stores it in Realm where needed and
 * announces it with an ordered broadcast. doWork reads id, object and action from the work input,
 * and handleNotification picks a handler by object. On create or update a handler fetches the
 * entity by id, and a non-null result goes into a broadcast built by IntentBroadcastFactory.
 * Comments and chats are saved locally, and a new comment also raises its chat's badge, while
 * relationship requests are only broadcast.
 */
package chat.theme.app.core.notifications.worker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;

import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.factory.IntentBroadcastFactory;
import chat.theme.app.core.notifications.receiver.NewChatNotificationReceiver;
import chat.theme.app.core.notifications.receiver.NewCommentNotificationReceiver;
import chat.theme.app.core.notifications.receiver.NewRelationshipRequestNotificationReceiver;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Notification;
import chat.theme.app.core.objects.RelationshipRequest;
import chat.theme.app.core.services.ThemeChatApi;

import com.google.gson.Gson;

import io.realm.Realm;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class RetrieveEntityFromNotificationWorker extends Worker {

    private static final String TAG = "RetrieveEntityFromNotificationWorker";

    private ThemeChatApi api;
    /**
     * Built by setupIntentBroadcastFactory with the application's Gson. It must be set before any
     * send method runs.
     */
    private IntentBroadcastFactory intentBroadcastFactory;

    @NonNull
    @Override
    public Worker.Result doWork() {
        Data data = getInputData();

        api = ThemeChatApplication.getApi();
        if (api == null) {
            return Worker.Result.FAILURE;
        }

        setupIntentBroadcastFactory();

        Notification notification = new Notification();
        // All three values come straight from the input, and a missing key gives null.
        notification.setId(data.getString("id", null));
        notification.setObject(data.getString("object", null));
        notification.setAction(data.getString("action", null));

        handleNotification(notification);

        // SUCCESS is returned whether or not the fetch found anything, so WorkManager does not
        // retry a failed download.
        return Worker.Result.SUCCESS;
    }

    private void handleNotification(Notification notification) {
        String object = notification.getObject();
        switch (object) {
            case "comment":
                handleCommentNotification(notification);
                break;
            case "chat":
                handleChatNotification(notification);
                break;
            case "relationship-request":
                handleRelationshipRequestNotification(notification);
                break;
            default:
                // An unrecognised object type is logged and otherwise ignored.
                Log.wtf(TAG, "Notitication object not found... Maybe app needs update?");
                break;
        }
    }

    private void handleCommentNotification(Notification notification) {
        // Comment.parseNotificationCommentId reduces the id string to a number, and a result of 0
        // stops handling.
        long id = Comment.parseNotificationCommentId(notification.getId());
        if (id == 0) {
            return;
        }
        String action = notification.getAction();
        switch (action) {
            // Create and update both fetch the latest copy and store it; delete does nothing here.
            case "create":
            case "update":
                Comment comment = retrieveAndStoreComment(id);
                if (comment != null) {
                    sendCommentBroadcast(comment);
                }
                break;
            case "delete":
                break;
        }
    }

    private void handleChatNotification(Notification notification) {
        long id = Long.parseLong(notification.getId());
        String action = notification.getAction();
        switch (action) {
            case "create":
            case "update":
                Chat chat = retrieveAndStoreChat(id);
                if (chat != null) {
                    sendChatBroadcast(chat);
                }
                break;
            case "delete":
                break;
        }
    }

    private void handleRelationshipRequestNotification(Notification notification) {
        long id = Long.parseLong(notification.getId());
        String action = notification.getAction();
        switch (action) {
            case "create":
                RelationshipRequest request = retrieveRelationshipRequest(id);
                if (request != null) {
                    sendRelationshipRequestBroadcast(request);
                }
            case "accepted":

                break;
        }
    }

    @Nullable
    private Comment retrieveAndStoreComment(long id) {
        // The call runs synchronously on the worker thread. A non-successful response or an
        // IOException leaves the comment null, so nothing is stored or broadcast.
        Comment comment = null;
        try {
            Call<Comment> call = api.retrieveComment(id);
            Response<Comment> response = call.execute();
            if (response.isSuccessful()) {
                comment = response.body();
            }
        } catch (IOException ignored) {}

        if (comment == null) {
            return null;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Checked before copyToRealmOrUpdate, because afterwards the comment would always be found
        // and the badge never raised.
        boolean known = realm.where(Comment.class).equalTo("id_comment", comment.getId_comment()).count() > 0;
        realm.copyToRealmOrUpdate(comment);

        Chat chat = realm.where(Chat.class).equalTo("id_chat", comment.getId_chat()).findFirst();
        // The badge is raised only for a comment not stored before, so an edit adds no unread
        // comment. A comment whose chat is not stored locally is saved without raising any badge.
        if (chat != null && !known) {
            chat.setBadges(chat.getBadges() + 1);
        }
        realm.commitTransaction();
        realm.close();

        // Returns the response object rather than the managed copy, so it stays readable after the
        // Realm is closed.
        return comment;
    }

    @Nullable
    private Chat retrieveAndStoreChat(long id) {
        Chat chat = null;
        try {
            Call<Chat> call = api.retrieveChat(id);
            Response<Chat> response = call.execute();
            if (response.isSuccessful()) {
                chat = response.body();
            }
        } catch (IOException ignored) {}

        if (chat == null) {
            return null;
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // copyToRealmOrUpdate inserts a new chat or overwrites the stored one with the same
        // primary key. Storing a chat leaves its badge count alone.
        realm.copyToRealmOrUpdate(chat);

        realm.commitTransaction();
        realm.close();

        return chat;
    }

    @Nullable
    private RelationshipRequest retrieveRelationshipRequest(long id) {
        // The request is fetched but not stored; only the broadcast carries it on.
        RelationshipRequest request = null;
        try {
            Call<RelationshipRequest> call = api.retrieveRelationshipRequest(id);
            Response<RelationshipRequest> response = call.execute();
            if (response.isSuccessful()) {
                request = response.body();
            }
        } catch (IOException ignored) {

        }

        return request;
    }

    private void setupIntentBroadcastFactory() {
        Context context = getApplicationContext();
        Gson gson = ThemeChatApplication.get(context).getGson();
        intentBroadcastFactory = new IntentBroadcastFactory(gson);
    }

    private void sendChatBroadcast(@NonNull Chat chat) {
        Intent intent = intentBroadcastFactory.makeChatBroadcast(chat);
        BroadcastReceiver newChatBroadcastReceiver = new NewChatNotificationReceiver();
        sendBroadcast(intent, newChatBroadcastReceiver);
    }

    private void sendCommentBroadcast(@NonNull Comment comment) {
        Intent intent = intentBroadcastFactory.makeCommentBroadcast(comment);
        BroadcastReceiver newCommentBroadcastReceiver = new NewCommentNotificationReceiver();
        sendBroadcast(intent, newCommentBroadcastReceiver);
    }

    private void sendRelationshipRequestBroadcast(@NonNull RelationshipRequest request) {
        Intent intent = intentBroadcastFactory.makeRelationshipRequestBroadcast(request);
        BroadcastReceiver newRequestBroadcastReceiver = new NewRelationshipRequestNotificationReceiver();
        sendBroadcast(intent, newRequestBroadcastReceiver);
    }

    /**
     * Sent as an ordered broadcast with no permission, the given receiver as final result receiver
     * and RESULT_OK as the initial code. The given receiver therefore runs last, after any
     * registered receivers, and sees the result they leave.
     */
    private void sendBroadcast(@NonNull Intent intent, @NonNull BroadcastReceiver broadcastReceiver) {
        Context context = getApplicationContext();
        context.sendOrderedBroadcast(intent, null,
                broadcastReceiver,
                null, Activity.RESULT_OK, null, null);
    }
}

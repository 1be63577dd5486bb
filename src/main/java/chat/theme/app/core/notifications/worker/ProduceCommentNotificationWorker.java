/*
 * Turns a comment received as JSON in the work input into a stored RealmNotification row for later
 * display. The comment is parsed with the application's Gson, and its chat and author are looked
 * up in Realm. One transaction then writes a row titled with the chat subject, whose message
 * combines the author's name and the comment text. The chat must be stored locally, while the
 * author may be missing.
 */
package chat.theme.app.core.notifications.worker;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.Worker;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.RealmNotification;

import com.google.gson.Gson;

import io.realm.Realm;

import java.util.Date;

public class ProduceCommentNotificationWorker extends Worker {

    @NonNull
    @Override
    public Worker.Result doWork() {
        Data data = getInputData();
        String serializedComment = data.getString("comment", null);

        if (serializedComment == null) {
            return Worker.Result.FAILURE;
        }

        Comment comment = deserializeComment(serializedComment);
        if (comment == null) {
            return Worker.Result.FAILURE;
        }

        Realm realm = Realm.getDefaultInstance();

        Chat chat = findChatById(realm, comment.getId_chat());
        // Both lookups happen before the transaction. A missing chat fails the work after closing
        // Realm, since the title needs its subject; a missing contact only changes the name in the
        // message.
        Contact contact = findContactById(realm, comment.getId_user());

        if (chat == null) {
            realm.close();
            return Worker.Result.FAILURE;
        }

        realm.beginTransaction();
        RealmNotification notification = realm.createObject(RealmNotification.class);
        // id_chat groups this row with the chat's other rows, so several comments on one chat show
        // as a single inbox-style tray entry.
        notification.setId_chat(comment.getId_chat());
        notification.setId_contact(comment.getId_user());
        notification.setTime(new Date());
        notification.setImageId(R.drawable.theme_chat);
        notification.setTitle(getTitleForNotification(chat));
        notification.setMessage(getMessageForNotification(chat, contact, comment));

        realm.commitTransaction();
        realm.close();

        return Worker.Result.SUCCESS;
    }

    private Comment deserializeComment(String serializedComment) {
        Context context = getApplicationContext();
        ThemeChatApplication app = ThemeChatApplication.get(context);
        Gson gson = app.getGson();
        return gson.fromJson(serializedComment, Comment.class);
    }

    private Chat findChatById(Realm realm, long chatId) {
        return realm.where(Chat.class).equalTo("id_chat", chatId).findFirst();
    }

    private Contact findContactById(Realm realm, long contactId) {
        return realm.where(Contact.class).equalTo("id_user", contactId).findFirst();
    }

    private String getTitleForNotification(Chat chat) {
        return chat.getSubject();
    }

    private String getMessageForNotification(Chat chat, Contact contact, Comment comment) {
        Context appContext = getApplicationContext();
        // The notification_comment_text format receives the author's name, or the someone
        // placeholder when the author is unknown, followed by the comment text.
        if (contact == null) {
            return String.format(appContext.getString(R.string.notification_comment_text),
                    appContext.getString(R.string.notification_placeholder_someone),
                    comment.getText());
        } else {
            return String.format(appContext.getString(R.string.notification_comment_text),
                    contact.getContactName(appContext.getResources()),
                    comment.getText());
        }
    }
}

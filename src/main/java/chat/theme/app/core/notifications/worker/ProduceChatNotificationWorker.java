/*
 * Turns a new chat received as JSON in the work input into a stored RealmNotification row, which a
 * later display pass posts to the tray. The chat is parsed with the application's Gson and its
 * author is looked up as a local contact. The row is then written in one Realm transaction, with
 * the author's name in the title and the chat subject in the message.
 */
package chat.theme.app.core.notifications.worker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import androidx.work.Data;
import androidx.work.Worker;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.RealmNotification;

import com.google.gson.Gson;

import io.realm.Realm;

import java.util.Date;

public class ProduceChatNotificationWorker extends Worker {

    @NonNull
    @Override
    public Worker.Result doWork() {
        Data data = getInputData();
        String serializedChat = data.getString("chat", null);

        // Missing input, or JSON that parses to null, fails the work before Realm is opened.
        if (serializedChat == null) {
            return Worker.Result.FAILURE;
        }

        Chat chat = deserializeChat(serializedChat);
        if (chat == null) {
            return Worker.Result.FAILURE;
        }

        Realm realm = Realm.getDefaultInstance();

        // The author may not be stored locally. A null contact makes the title use the
        // notification_placeholder_someone string instead of a name.
        Contact admin = findAdminForChat(realm, chat);

        realm.beginTransaction();
        RealmNotification notification = realm.createObject(RealmNotification.class);
        notification.setId_chat(chat.getChatId());
        // The author is stored as id_contact, so the display pass can prefer this row's title when
        // the chat has several rows.
        notification.setId_contact(chat.getAuthor());
        notification.setTime(new Date());
        // No image URL is set, so the display pass draws this drawable as the large icon.
        notification.setImageId(R.drawable.theme_chat);
        notification.setTitle(getTitleForNotification(admin));
        notification.setMessage(getMessageForNotification(chat));

        realm.commitTransaction();
        realm.close();

        return Worker.Result.SUCCESS;
    }

    private Chat deserializeChat(String serializedChat) {
        Context context = getApplicationContext();
        ThemeChatApplication app = ThemeChatApplication.get(context);
        Gson gson = app.getGson();
        return gson.fromJson(serializedChat, Chat.class);
    }

    @Nullable
    private Contact findAdminForChat(Realm realm, Chat chat) {
        return realm.where(Contact.class).equalTo("id_user", chat.getAuthor()).findFirst();
    }

    private String getTitleForNotification(Contact contact) {
        Context appContext = getApplicationContext();
        if (contact == null) {
            return String.format(appContext.getString(R.string.notification_chat_title),
                    appContext.getString(R.string.notification_placeholder_someone));
        } else {
            return String.format(appContext.getString(R.string.notification_chat_title),
                    contact.getContactName(appContext.getResources()));
        }
    }

    private String getMessageForNotification(@NonNull Chat chat) {
        Context appContext = getApplicationContext();
        return String.format(appContext.getString(R.string.notification_chat_text), chat.getSubject());
    }
}

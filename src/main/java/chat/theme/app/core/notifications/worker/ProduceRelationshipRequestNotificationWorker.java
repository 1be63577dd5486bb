/*
 * Turns a relationship request received as JSON in the work input into a stored RealmNotification
 * row for later display. The request is parsed with the application's Gson and must carry its
 * sender. The row is written in one Realm transaction, with a fixed title and a message naming the
 * sender.
 */
package chat.theme.app.core.notifications.worker;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Data;
import androidx.work.Worker;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.RealmNotification;
import chat.theme.app.core.objects.RelationshipRequest;

import com.google.gson.Gson;

import io.realm.Realm;

import java.util.Date;

public class ProduceRelationshipRequestNotificationWorker extends Worker {

    @NonNull
    @Override
    public Worker.Result doWork() {
        Data data = getInputData();
        String serializedRequest = data.getString("relationship_request", null);

        if (serializedRequest == null) {
            return Worker.Result.FAILURE;
        }

        RelationshipRequest request = deserializeRelationshipRequest(serializedRequest);
        if (request == null) {
            return Worker.Result.FAILURE;
        }

        // Without a sender there is no name or image, so the work fails before Realm is opened.
        Contact from = request.getFromUser();
        if (from == null) {
            return Worker.Result.FAILURE;
        }

        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        RealmNotification notification = realm.createObject(RealmNotification.class);
        // Only id_relationship is set, not id_chat, so the display pass treats this row as a
        // relationship notification and posts it on its own.
        notification.setId_relationship(request.getIdRelationship());
        notification.setTime(new Date());
        // The sender's image is stored as a URL, which the display pass loads and crops to a
        // circle.
        notification.setImage(from.getImage());
        notification.setTitle(getTitleForNotification());
        notification.setMessage(getMessageForNotification(from));

        realm.commitTransaction();
        realm.close();

        return Worker.Result.SUCCESS;
    }

    private RelationshipRequest deserializeRelationshipRequest(String serializedRequest) {
        Context context = getApplicationContext();
        ThemeChatApplication app = ThemeChatApplication.get(context);
        Gson gson = app.getGson();
        return gson.fromJson(serializedRequest, RelationshipRequest.class);
    }

    private String getTitleForNotification() {
        Context appContext = getApplicationContext();
        return appContext.getString(R.string.notification_relationship_title);
    }

    private String getMessageForNotification(@NonNull Contact contact) {
        Context appContext = getApplicationContext();
        String name = contact.getContactName(appContext.getResources());
        return String.format(appContext.getString(R.string.notification_relationship_text), name);
    }
}

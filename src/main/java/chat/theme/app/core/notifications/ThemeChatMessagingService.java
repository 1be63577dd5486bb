/*
 * Turns each incoming push into one background job that fetches and stores the changed entity.
 */
package chat.theme.app.core.notifications;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import chat.theme.app.core.notifications.worker.RetrieveEntityFromNotificationWorker;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives a push ({id, object, action}) and has the changed entity fetched and stored.
 */
public class ThemeChatMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A key absent from the payload is stored as a null string in the work input.
        Map<String, String> payload = message.getData();
        Data data = new Data.Builder()
                .putString("id", payload.get("id"))
                .putString("object", payload.get("object"))
                .putString("action", payload.get("action"))
                .build();
        // Each message enqueues its own request with no uniqueness, so repeated pushes for the
        // same entity each run a fetch.
        WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(RetrieveEntityFromNotificationWorker.class)
                .setInputData(data)
                .build());
    }
}

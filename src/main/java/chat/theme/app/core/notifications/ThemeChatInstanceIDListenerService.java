/*
 * Firebase instance ID service that reacts to a refreshed token by enqueuing a one-time
 * WorkManager request built by SendTokenToServerWorkFactory. The callback only schedules that work
 * and leaves the rest to the request the factory builds.
 */
package chat.theme.app.core.notifications;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import chat.theme.app.core.notifications.factory.SendTokenToServerWorkFactory;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class ThemeChatInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        sendFirebaseTokenToServer();
    }

    private void sendFirebaseTokenToServer() {
        SendTokenToServerWorkFactory factory = new SendTokenToServerWorkFactory();
        OneTimeWorkRequest workRequest = factory.make();

        // Each refresh enqueues a fresh request.
        WorkManager.getInstance().enqueue(workRequest);
    }
}

package chat.theme.app.core.notifications.factory;

import androidx.work.OneTimeWorkRequest;

import chat.theme.app.core.notifications.worker.SendTokenToServerWorker;

/**
 * A request that sends this install's push token to the server.
 */
public class SendTokenToServerWorkFactory {

    public OneTimeWorkRequest make() {
        return new OneTimeWorkRequest.Builder(SendTokenToServerWorker.class).build();
    }
}

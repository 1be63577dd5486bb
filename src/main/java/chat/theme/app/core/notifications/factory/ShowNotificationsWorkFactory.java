package chat.theme.app.core.notifications.factory;

import androidx.work.OneTimeWorkRequest;

import chat.theme.app.core.notifications.worker.DisplayNotificationsWorker;

/**
 * A request that shows the stored notifications in the tray.
 */
public class ShowNotificationsWorkFactory {

    public OneTimeWorkRequest make() {
        return new OneTimeWorkRequest.Builder(DisplayNotificationsWorker.class).build();
    }
}

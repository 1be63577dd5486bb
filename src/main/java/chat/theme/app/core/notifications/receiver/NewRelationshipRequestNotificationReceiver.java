/*
 * Broadcast receiver that turns a "relationship_request" string extra into a two-step WorkManager
 * chain. ProduceRelationshipRequestNotificationWorker gets the string as input data, then the
 * request from ShowNotificationsWorkFactory runs after it. Broadcasts without the extra are
 * ignored, and unlike the comment receiver no result code is checked. The factory is created once
 * per receiver instance.
 */
package chat.theme.app.core.notifications.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import chat.theme.app.core.notifications.factory.ShowNotificationsWorkFactory;
import chat.theme.app.core.notifications.worker.ProduceRelationshipRequestNotificationWorker;

public class NewRelationshipRequestNotificationReceiver extends BroadcastReceiver {

    private ShowNotificationsWorkFactory showNotificationsWorkFactory;

    public NewRelationshipRequestNotificationReceiver() {
        this.showNotificationsWorkFactory = new ShowNotificationsWorkFactory();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String relationshipRequestData = intent.getStringExtra("relationship_request");
        // A missing extra ends handling with nothing enqueued.
        if(relationshipRequestData == null) {
            return;
        }

        // The string is forwarded unchanged under the same "relationship_request" key.
        Data workData = new Data.Builder()
                .putString("relationship_request", relationshipRequestData)
                .build();

        OneTimeWorkRequest mergeRelationshipRequestOneTimeWorkRequest = new OneTimeWorkRequest.Builder(ProduceRelationshipRequestNotificationWorker.class)
                .setInputData(workData)
                .build();
        OneTimeWorkRequest showNotificationOneTimeWorkRequest = this.showNotificationsWorkFactory.make();

        // Chaining with then() means the show-notifications request starts only after the
        // relationship request worker succeeds.
        WorkManager.getInstance()
                .beginWith(mergeRelationshipRequestOneTimeWorkRequest)
                .then(showNotificationOneTimeWorkRequest)
                .enqueue();

    }
}

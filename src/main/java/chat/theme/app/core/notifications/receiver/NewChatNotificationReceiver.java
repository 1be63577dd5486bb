/*
 * Broadcast receiver that turns a "chat" string extra into a two-step WorkManager chain.
 * ProduceChatNotificationWorker gets the string as input data, and the request from
 * ShowNotificationsWorkFactory runs after it. Broadcasts without the extra are dropped before any
 * work is built. The factory is created once per receiver instance and reused for each broadcast.
 */
package chat.theme.app.core.notifications.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import chat.theme.app.core.notifications.factory.ShowNotificationsWorkFactory;
import chat.theme.app.core.notifications.worker.ProduceChatNotificationWorker;

public class NewChatNotificationReceiver extends BroadcastReceiver {

    private ShowNotificationsWorkFactory showNotificationsWorkFactory;

    public NewChatNotificationReceiver() {
        this.showNotificationsWorkFactory = new ShowNotificationsWorkFactory();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String chatData = intent.getStringExtra("chat");
        // Without the extra there is nothing to hand the worker, so no work is enqueued.
        if(chatData == null) {
            return;
        }

        // The string is passed on unchanged under the same "chat" key.
        Data workData = new Data.Builder()
                .putString("chat", chatData)
                .build();

        OneTimeWorkRequest mergeChatOneTimeWorkRequest = new OneTimeWorkRequest.Builder(ProduceChatNotificationWorker.class)
                .setInputData(workData)
                .build();
        OneTimeWorkRequest showNotificationOneTimeWorkRequest = this.showNotificationsWorkFactory.make();

        // then() makes the show-notifications request wait for the chat worker to finish
        // successfully; if that worker fails, the dependent request does not run.
        WorkManager.getInstance()
                .beginWith(mergeChatOneTimeWorkRequest)
                .then(showNotificationOneTimeWorkRequest)
                .enqueue();

    }
}

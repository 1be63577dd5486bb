/*
 * Broadcast receiver that turns a "comment" string extra into a two-step WorkManager chain.
 * ProduceCommentNotificationWorker gets the string as input data, then the request from
 * ShowNotificationsWorkFactory runs after it. Handling stops before any work is built when the
 * broadcast result code is RESULT_CANCELED or the extra is missing. The factory is created once
 * per receiver instance.
 */
package chat.theme.app.core.notifications.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import chat.theme.app.core.notifications.factory.ShowNotificationsWorkFactory;
import chat.theme.app.core.notifications.worker.ProduceCommentNotificationWorker;

public class NewCommentNotificationReceiver extends BroadcastReceiver {

    private ShowNotificationsWorkFactory showNotificationsWorkFactory;

    public NewCommentNotificationReceiver() {
        this.showNotificationsWorkFactory = new ShowNotificationsWorkFactory();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A RESULT_CANCELED result code left by an earlier receiver in an ordered broadcast stops
        // handling; the other receivers make no such check.
        if (this.getResultCode() == Activity.RESULT_CANCELED) {
            return;
        }

        String commentData = intent.getStringExtra("comment");
        // A broadcast without the comment extra enqueues nothing.
        if(commentData == null) {
            return;
        }

        // The comment string is passed on unchanged under the same "comment" key.
        Data workData = new Data.Builder()
                .putString("comment", commentData)
                .build();

        OneTimeWorkRequest mergeCommentOneTimeWorkRequest = new OneTimeWorkRequest.Builder(ProduceCommentNotificationWorker.class)
                .setInputData(workData)
                .build();
        OneTimeWorkRequest showNotificationOneTimeWorkRequest = this.showNotificationsWorkFactory.make();

        // The show-notifications request runs only after the comment worker succeeds; a failed
        // first step keeps the second from running.
        WorkManager.getInstance()
                .beginWith(mergeCommentOneTimeWorkRequest)
                .then(showNotificationOneTimeWorkRequest)
                .enqueue();
    }
}

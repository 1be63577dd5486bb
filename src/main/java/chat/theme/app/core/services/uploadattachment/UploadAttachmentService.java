/*
 * Background IntentService that uploads one file plus text as a new chat comment. For each intent,
 * onHandleIntent shows a foreground notification and a toast, then builds the API and broadcast
 * factory and parses a CommentCreationRequest. It posts the request as a synchronous multipart
 * call. On success it saves the returned Comment in the default Realm and sends an ordered
 * broadcast describing it. An unparsable intent ends handling silently, a failed call shows a
 * network-error toast, and onDestroy removes the foreground notification.
 */
package chat.theme.app.core.services.uploadattachment;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.factory.IntentBroadcastFactory;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.services.ThemeChatApi;

import com.google.gson.Gson;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

public class UploadAttachmentService extends IntentService {

    /**
     * Lets callers choose the foreground notification id; a null intent or absent extra falls back
     * to 100.
     */
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    private static final int DEFAULT_NOTIFICATION_ID = 100;

    private ThemeChatApi api;
    private IntentBroadcastFactory intentBroadcastFactory;

    public UploadAttachmentService() {
        super("UploadAttachment");
    }

    private int getNotificationId(@Nullable Intent intent) {
        if (intent == null) {
            return DEFAULT_NOTIFICATION_ID;
        }

        return intent.getIntExtra(EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID);
    }

    private void showToast() {
        Toast.makeText(getApplicationContext(), R.string.notification_upload_attachment_text, Toast.LENGTH_LONG).show();
    }

    private void showForegroundNotification(int notificationId) {
        String title = getString(R.string.app_name);
        String content = getString(R.string.notification_upload_attachment_text);
        // Uses the "upload_attachments" channel id, with indeterminate progress (max 0, progress
        // 0, indeterminate true), no sound and low priority.
        Notification uploadingNotification = new NotificationCompat.Builder(this, "upload_attachments")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(content)
                .setProgress(0, 0, true)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // Promotes the service to the foreground while the blocking upload runs on the
        // IntentService worker thread.
        startForeground(notificationId, uploadingNotification);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Runs before parsing, so even an intent that parseFromIntent rejects briefly shows the
        // notification and toast.
        showForegroundNotification(getNotificationId(intent));
        showToast();

        // Must precede requestCommentCreation and notifyCommentCreation, which read the api and
        // intentBroadcastFactory fields set here.
        setupDependencies();

        CommentCreationRequest commentCreationRequest = CommentCreationRequest.parseFromIntent(intent);
        if(commentCreationRequest == null) {
            return;
        }

        Comment comment = requestCommentCreation(commentCreationRequest);
        // Null covers both an IOException and a non-successful HTTP response.
        if (comment == null) {
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_LONG).show();
            return;
        }

        storeComment(comment);
        notifyCommentCreation(comment);
    }

    private void setupDependencies() {
        api = ThemeChatApplication.getApi();

        Gson gson = ThemeChatApplication.get(getApplicationContext()).getGson();

        intentBroadcastFactory = new IntentBroadcastFactory(gson);
    }

    @Nullable
    private Comment requestCommentCreation(CommentCreationRequest commentCreationRequest) {
        long chatId = commentCreationRequest.getChatId();
        String fullFilePath = commentCreationRequest.getFullFilePath();
        long replyToPackId = commentCreationRequest.getReplyToPackId();
        String commentText = commentCreationRequest.getCommentText();

        File file = new File(fullFilePath);
        // The file is sent as the multipart part named "file", using the file's own name as the
        // part filename.
        RequestBody reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), reqFile);
        // The text goes in a separate request body; when the intent had no text this is an empty
        // string.
        RequestBody content = RequestBody.create(MediaType.parse("multipart/form-data"), commentText);

        Comment comment = null;
        try {
            // execute() blocks the worker thread until the server answers or an IOException is
            // thrown.
            Response<Comment> commentResponse = api.createComment(chatId, content, replyToPackId, body).execute();
            if(commentResponse.isSuccessful()) {
                comment = commentResponse.body();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return comment;
    }

    private void storeComment(Comment comment) {
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        // copyToRealmOrUpdate replaces any stored object with the same primary key instead of
        // failing on a duplicate.
        realm.copyToRealmOrUpdate(comment);
        realm.commitTransaction();
        realm.close();
    }

    private void notifyCommentCreation(Comment comment) {
        Intent intent = intentBroadcastFactory.makeCommentBroadcast(comment);
        // Ordered delivery with no receiver permission: receivers run one at a time in priority
        // order.
        sendOrderedBroadcast(intent, null);
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification shown by startForeground.
        stopForeground(true);
        super.onDestroy();
    }
}

/*
 * Builds Intents that start UploadAttachmentService for a file to attach in a chat. The
 * five-argument overload builds on the three-argument one and adds comment text and a notification
 * id.
 */
package chat.theme.app.core.factory;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import chat.theme.app.core.services.uploadattachment.UploadAttachmentService;

import javax.inject.Inject;

public class IntentServiceFactory {

    private Context context;

    @Inject
    public IntentServiceFactory(Context context) {
        this.context = context;
    }

    public Intent makeUploadAttachment(long chatId, long replyToPackId, String filePath) {
        Intent intent = new Intent(context, UploadAttachmentService.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("file_path", filePath);
        intent.putExtra("reply_to_pack_id", replyToPackId);
        return intent;
    }

    @NonNull
    public Intent makeUploadAttachment(long chatId, long replyToPackId, String filePath, String comment, int notificationId) {
        Intent intent = makeUploadAttachment(chatId, replyToPackId, filePath);
        intent.putExtra("comment_text", comment);
        intent.putExtra("notification_id", notificationId);
        return intent;
    }
}

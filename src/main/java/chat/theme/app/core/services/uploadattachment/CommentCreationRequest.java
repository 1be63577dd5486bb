/*
 * Carries the inputs for creating a chat comment with an attached file, read from Intent extras
 * stored under the four key constants. parseFromIntent returns null when the intent is missing,
 * when the chat id is absent or 0, or when the file path is absent. A missing reply id becomes 0
 * and missing text becomes an empty string, so the getters never return null text for parsed
 * requests.
 */
package chat.theme.app.core.services.uploadattachment;

import android.content.Intent;
import android.support.annotation.Nullable;

public class CommentCreationRequest {

    public static final String EXTRA_CHAT_ID = "chat_id";
    public static final String EXTRA_FULL_FILE_PATH = "file_path";
    public static final String EXTRA_REPLY_TO_PACK_ID = "reply_to_pack_id";
    public static final String EXTRA_COMMENT_TEXT = "comment_text";
    
    private long chatId;
    private String fullFilePath;
    private long replyToPackId;
    private String commentText;

    @Nullable
    public static CommentCreationRequest parseFromIntent(@Nullable Intent intent) {
        if(intent == null) {
            return null;
        }

        // 0 is both the default and the rejection value, so a chat id of 0 cannot be sent through
        // an intent.
        long chatId = intent.getLongExtra(EXTRA_CHAT_ID, 0);
        if(chatId == 0) {
            return null;
        }

        String fullFilePath = intent.getStringExtra(EXTRA_FULL_FILE_PATH);
        if(fullFilePath == null) {
            return null;
        }

        // Not validated: 0 here means no reply target and is passed through unchanged.
        long replyToPackId = intent.getLongExtra(EXTRA_REPLY_TO_PACK_ID, 0);

        String commentText = intent.getStringExtra(EXTRA_COMMENT_TEXT);
        if (commentText == null) {
            commentText = "";
        }

        return new CommentCreationRequest(chatId, fullFilePath, replyToPackId, commentText);
    }

    public CommentCreationRequest(long chatId, String fullFilePath, long replyToPackId, String commentText) {
        this.chatId = chatId;
        this.fullFilePath = fullFilePath;
        this.replyToPackId = replyToPackId;
        this.commentText = commentText;
    }

    public long getChatId() {
        return chatId;
    }

    public String getFullFilePath() {
        return fullFilePath;
    }

    public long getReplyToPackId() {
        return replyToPackId;
    }

    public String getCommentText() {
        return commentText;
    }
}

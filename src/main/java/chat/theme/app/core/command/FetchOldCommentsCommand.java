/*
 * Requests the comments of one chat relative to a formatted date, using FromDateOrder.old and the
 * constant 50 as the last argument, and hands the asynchronous result to the caller's Retrofit
 * callback.
 */
package chat.theme.app.core.command;

import android.support.annotation.NonNull;

import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.FromDateOrder;
import chat.theme.app.core.services.ThemeChatApi;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;

public class FetchOldCommentsCommand {

    private ThemeChatApi api;
    private long chatId;
    private String fromDateFormatted;
    private Callback<List<Comment>> listener;

    public FetchOldCommentsCommand(ThemeChatApi themeChatApi, long chatId, String dateFormatted, @NonNull Callback<List<Comment>> listener) {
        this.api = themeChatApi;
        this.chatId = chatId;
        this.fromDateFormatted = dateFormatted;
        this.listener = listener;
    }

    public void execute() {
        Call<List<Comment>> comments = api.listComment(
                chatId,
                fromDateFormatted,
                FromDateOrder.old,
                50);

        // enqueue sends the request off the calling thread and later delivers the response or
        // failure to listener; each execute() call builds and sends a new request.
        comments.enqueue(listener);
    }
}

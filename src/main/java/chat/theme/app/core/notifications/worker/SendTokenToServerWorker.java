/*
 * Registers this install's push token with the API for the logged-in user.
 */
package chat.theme.app.core.notifications.worker;

import android.content.Context;
import android.support.annotation.NonNull;

import androidx.work.Worker;

import chat.theme.app.ThemeChatApplication;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Sends the push token to the server. Without a session there is nothing to send it for.
 */
public class SendTokenToServerWorker extends Worker {

    @NonNull
    @Override
    public Worker.Result doWork() {
        // With no access token there is no session, so the work ends as a success and is not
        // repeated.
        if (getApplicationContext().getSharedPreferences("internal_preferences", Context.MODE_PRIVATE).getString("at", null) == null) {
            return Worker.Result.SUCCESS;
        }
        String token = FirebaseInstanceId.getInstance().getToken();
        // A missing token or API client gives FAILURE, not RETRY, so WorkManager does not run this
        // request again.
        if (token == null || ThemeChatApplication.getApi() == null) {
            return Worker.Result.FAILURE;
        }
        try {
            // The call runs synchronously on the worker thread. Any non-2xx answer is a failure.
            return ThemeChatApplication.getApi().registerFcm(token, "android").execute().isSuccessful()
                    ? Worker.Result.SUCCESS : Worker.Result.FAILURE;
        } catch (IOException e) {
            return Worker.Result.FAILURE;
        }
    }
}

/*
 * Base Retrofit callback for token requests: a successful response's Token is written to the
 * "internal_preferences" store and then onTokenRefreshed runs. Transport failures and some HTTP
 * error codes go to onSystemError, and others go to Utils.logOut.
 */
package chat.theme.app.core.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import chat.theme.app.core.Utils;
import chat.theme.app.core.objects.Token;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class TokenCallback implements Callback<Token> {

    private static final String TAG = "TokenCallback";

    private Context context;

    public TokenCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Call<Token> call, Response<Token> response) {
        if (!response.isSuccessful()) {
            // 500 and 401 lead to Utils.logOut with no hook called, and 400 and 405 are logged and
            // reported through onSystemError. Any other non-success code returns without calling
            // either hook.
            if (response.code() == 500 ||
                    response.code() == 401) {
                Utils.logOut(context);
            } else if (response.code() == 400) {
                Log.wtf(TAG, "Bad request");
                onSystemError();
            } else if (response.code() == 405) {
                Log.wtf(TAG, "Method not allowed");
                onSystemError();
            }
            return;
        }

        Token token = response.body();
        saveToken(token);
        onTokenRefreshed();
    }

    private void saveToken(Token token) {
        final SharedPreferences preferences = context.getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("at", token.getAccessToken());
        editor.putString("tt", token.getTokenType());
        editor.putString("rt", token.getRefreshToken());
        editor.putString("te", token.getExpiresIn());
        // commit() writes synchronously, so the new values are stored before onTokenRefreshed
        // runs, and a subclass reading the preferences there sees them.
        editor.commit();
    }

    @Override
    public void onFailure(Call<Token> call, Throwable t) {
        // Reached when no HTTP response arrives, such as on a network or parsing error.
        onSystemError();
    }

    public abstract void onSystemError();

    public abstract void onTokenRefreshed();
}

/*
 * Adds the Authorization header from the stored tokens to each request. On a 401 it refreshes the
 * token through the token API and resends the request once. The tokens live in
 * "internal_preferences" and are read again at each step, so a refresh is seen by every later
 * request.
 */
package chat.theme.app.core.oauth;

import android.content.Context;
import android.content.SharedPreferences;

import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.callbacks.TokenCallback;
import chat.theme.app.core.objects.Token;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;

/**
 * Signs each API request with the stored token ("at", of type "tt"). When the server answers 401,
 * the token is refreshed once with "rt" and the request is sent again.
 */
public class OauthInterceptor implements Interceptor {

    /**
     * Used only to open the preferences.
     */
    private final Context context;

    public OauthInterceptor(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
    }

    private Request sign(Request request) {
        SharedPreferences preferences = preferences();
        String accessToken = preferences.getString("at", null);
        if (accessToken == null) {
            // With no session, the request goes out unsigned.
            return request;
        }
        return request.newBuilder()
                .header("Authorization", preferences.getString("tt", "Bearer") + " " + accessToken)
                .build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The token in use before sending, kept so refresh can tell whether another thread has
        // replaced it.
        String usedToken = preferences().getString("at", null);
        Response response = chain.proceed(sign(chain.request()));
        // Only a 401 on a signed request is retried. A second 401 on the retry is returned as is,
        // so there is no loop.
        if (response.code() != 401 || usedToken == null) {
            return response;
        }
        if (refresh(usedToken)) {
            // The first response must be closed before the chain proceeds again.
            response.close();
            // sign reads the preferences again, so the retry carries the new token.
            return chain.proceed(sign(chain.request()));
        }
        return response;
    }

    /**
     * Refreshes the token unless another request already did. True when a new token is stored.
     */
    private synchronized boolean refresh(String usedToken) {
        // Synchronized, so concurrent 401s refresh only once. Two requests sent with token A both
        // fail: the first thread stores B, then the second finds B, not A, and retries without
        // refreshing.
        String current = preferences().getString("at", null);
        if (current != null && !current.equals(usedToken)) {
            return true;
        }
        String refreshToken = preferences().getString("rt", null);
        if (refreshToken == null) {
            return false;
        }
        // A one-element array lets the anonymous callback set a result, since captured locals must
        // be effectively final.
        final boolean[] refreshed = {false};
        TokenCallback callback = new TokenCallback(context) {
            // Does nothing here, so a failed refresh reaches the caller only as false.
            @Override
            public void onSystemError() {
            }

            @Override
            public void onTokenRefreshed() {
                refreshed[0] = true;
            }
        };
        Call<Token> call = ThemeChatApplication.getTokenApi().refreshToken("refresh_token", refreshToken, "YOUR_CLIENT_SECRET");
        try {
            // The request is synchronous, and the result is handed to the callback as Retrofit
            // would.
            callback.onResponse(call, call.execute());
        } catch (IOException e) {
            callback.onFailure(call, e);
        }
        // True only if the callback called onTokenRefreshed during the call above.
        return refreshed[0];
    }
}

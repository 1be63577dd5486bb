package chat.theme.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ChatServer;

/**
 * Starts the replacement server once and points the app at it before the app starts; helpers to
 * act as other users on the server and to wait for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static ChatServer server;
    private static int users;
    private static final OkHttpClient http = new OkHttpClient();

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = ChatServer.start(0);
            System.setProperty("themechat.api.url", server.baseUrl());
            System.setProperty("themechat.token.url", server.baseUrl());
        }
    }

    /** Picasso takes its singleton once per process; each test starts the app again. */
    @After
    public void forgetPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    protected ThemeChatApplication app() {
        return (ThemeChatApplication) RuntimeEnvironment.getApplication();
    }

    /** A username no other test has used. */
    protected static String newName(String prefix) {
        return prefix + (++users) + "x" + System.nanoTime() % 100000;
    }

    /** Signs a user up on the server and returns their access token. */
    protected static String signUp(String username, String firstName, String lastName) throws IOException {
        return call(null, "POST", "register/", "username", username, "password", "pw-" + username,
                "email", username + "@example.com", "first_name", firstName, "last_name", lastName)
                .getAsJsonObject().get("access_token").getAsString();
    }

    /** Calls the server as the token's user, with form fields as name, value pairs. */
    protected static JsonElement call(String token, String method, String path, String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        RequestBody requestBody = method.equals("GET") ? null : body.build();
        Request.Builder request = new Request.Builder().url(server.baseUrl() + path).method(method, requestBody);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        try (Response response = http.newCall(request.build()).execute()) {
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(method + " " + path + ": " + response.code() + " " + text);
            }
            return new JsonParser().parse(text);
        }
    }

    protected static long userId(String token) throws IOException {
        return call(token, "GET", "profile/").getAsJsonObject().get("id_user").getAsLong();
    }

    /** Stores a session as the login screen does, so the app acts as this user. */
    protected void logInAs(String token) throws IOException {
        SharedPreferences.Editor editor = app().getSharedPreferences("internal_preferences", Context.MODE_PRIVATE).edit();
        editor.putString("at", token).putString("tt", "Bearer").putLong("uid", userId(token)).commit();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }
}

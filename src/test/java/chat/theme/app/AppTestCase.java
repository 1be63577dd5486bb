package chat.theme.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.services.UserInformationsFetcher;

import butterknife.internal.DebouncingOnClickListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.squareup.otto.Bus;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;

import stubserver.ChatServer;

/**
 * Starts the replacement server once and points the app at it before the app starts; helpers to
 * act as other users on the server and to wait for background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static ChatServer server;
    protected String ann, bob, bobName;
    protected long annId, bobId, chatId;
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

    private final List<Activity> started = new ArrayList<>();
    private final List<Activity> resumed = new ArrayList<>();
    private final List<Activity> alive = new ArrayList<>();

    /** Keeps track of the screens a test opens, so that they can be closed after it. */
    @Before
    public void trackScreens() {
        app().registerActivityLifecycleCallbacks(new ScreenTracker());
    }

    /**
     * Ends what the test started, as the end of a process would: its screens and the presence
     * poll, then what a process keeps and each test starts again: Picasso takes its singleton once,
     * Otto's bus is static, ButterKnife re-enables clicks from a message that a new test's looper
     * no longer holds, and FileProvider keeps the folders of the test's own files.
     */
    @After
    public void resetProcessState() throws Exception {
        try {
            closeScreens();
        } finally {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field handlers = Bus.class.getDeclaredField("handlersByType");
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(ThemeChatApplication.getBus())).clear();
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(null, true);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        }
    }

    private void closeScreens() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity activity : new ArrayList<>(resumed)) {
            instrumentation.callActivityOnPause(activity);
        }
        if (app().getOnlineChecker() != null) {
            app().getOnlineChecker().stopChecking();
        }
        // The answers still on their way reach their screens before these close.
        waitForCalls();
        for (Activity activity : new ArrayList<>(alive)) {
            try {
                if (started.contains(activity)) {
                    instrumentation.callActivityOnStop(activity);
                }
                instrumentation.callActivityOnDestroy(activity);
            } catch (RuntimeException ignored) {
                // A screen that can't close cleanly is left to the garbage collector.
            }
        }
        alive.clear();
    }

    private class ScreenTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            alive.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            started.add(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumed.add(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumed.remove(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            started.remove(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            alive.remove(activity);
        }
    }

    /**
     * Leaves the screen at once, as a user does while its calls are in flight, then lets their
     * answers in.
     */
    protected void leave(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        waitForCalls();
        waitFor("idle", () -> true);
    }

    /**
     * Waits until the app's calls to the server have all been answered, without running the main
     * looper: their answers wait there, in the order they came.
     */
    protected void waitForAnswersQueued() throws InterruptedException {
        okhttp3.Dispatcher calls = ((OkHttpClient) app().retrofit.callFactory()).dispatcher();
        long end = System.currentTimeMillis() + 15000;
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits until the app's calls to the server have all been answered. */
    protected void waitForCalls() {
        okhttp3.Dispatcher calls = ((OkHttpClient) app().retrofit.callFactory()).dispatcher();
        waitFor("the calls in flight", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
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

    /**
     * Ann and Bob are contacts; Bob opened the chat "Lunch" with Ann and wrote "Hi". Ann is logged
     * in here, and the app has run the sync that follows a login.
     */
    protected void annAndBob() throws IOException {
        ann = signUp(newName("ann"), "Ann", "Lee");
        bobName = newName("bob");
        bob = signUp(bobName, "Bob", "Roe");
        annId = userId(ann);
        bobId = userId(bob);
        call(bob, "POST", "contact/", "id_user", String.valueOf(annId));
        acceptFirstRequest(ann);
        chatId = call(bob, "POST", "chat/", "shared_with", String.valueOf(annId), "subject", "Lunch", "cast", "false")
                .getAsJsonObject().get("id_chat").getAsLong();
        call(bob, "POST", "chat/" + chatId + "/comments/", "comment", "Hi", "id_pack", "0");
        logInAs(ann);
        new UserInformationsFetcher(app()).run();
        waitFor("the sync", () -> {
            Realm realm = Realm.getDefaultInstance();
            boolean done = realm.where(Comment.class).equalTo("id_chat", chatId).count() == 1
                    && realm.where(Contact.class).equalTo("id_user", bobId).count() == 1
                    && app().getSharedPreferences("internal_preferences", Context.MODE_PRIVATE).getString("uemail", null) != null;
            realm.close();
            return done;
        });
    }

    /** Stores what the server answered as the app stores it. */
    protected <T> T store(JsonElement json, Class<T> type) {
        T object = app().getGson().fromJson(json.toString(), type);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.insertOrUpdate((io.realm.RealmModel) object);
        realm.commitTransaction();
        realm.close();
        return object;
    }

    /** Posts a comment with a file, as the app's upload does. */
    protected static JsonElement postFile(String token, long chat, String text, String fileName) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("comment", text).addFormDataPart("id_pack", "0")
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3}))
                .build();
        Request request = new Request.Builder().url(server.baseUrl() + "chat/" + chat + "/comments/").post(body)
                .header("Authorization", "Bearer " + token).build();
        try (Response response = http.newCall(request).execute()) {
            return new JsonParser().parse(response.body().string());
        }
    }

    /** The row of the list whose view textId shows the text, scrolling the list to find it. */
    protected static View row(RecyclerView list, int textId, String text) {
        View[] found = new View[1];
        waitFor("the row of " + text, () -> {
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                list.scrollToPosition(position);
                shadowOf(Looper.getMainLooper()).idle();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
                if (holder != null && shows(holder.itemView.findViewById(textId), text)) {
                    found[0] = holder.itemView;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The first view of this type under the view. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog shown last. */
    protected static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(DialogAction button) {
        dialog().getActionButton(button).performClick();
        waitFor("idle", () -> true);
    }

    /** Whether a visible text view under this view shows the text, as a snackbar does. */
    protected static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The token's user accepts the first contact request addressed to them. */
    protected static void acceptFirstRequest(String token) throws IOException {
        long request = call(token, "GET", "relationship-request/").getAsJsonArray().get(0).getAsJsonObject().get("id_relationship").getAsLong();
        call(token, "PUT", "relationship-request/" + request + "/");
    }

    /** A camera app is installed, to take the photos that the app asks for. */
    protected void aCameraIsInstalled() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Carol signs up and asks Ann to be her contact; Ann accepts, and the app stores Carol. */
    protected String carolIsAContact(String carolName) throws IOException {
        String carol = signUp(carolName, "Carol", "Vee");
        call(carol, "POST", "contact/", "id_user", String.valueOf(annId));
        acceptFirstRequest(ann);
        store(call(carol, "GET", "profile/"), Contact.class);
        return carol;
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

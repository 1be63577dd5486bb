/*
 * Starts the app process: dependencies are injected, the Realm database is configured and
 * migrated, the injected Picasso becomes the global instance, and the static API client is built
 * from the injected Retrofit. If the network is up and a previous sync time is stored, it asks the
 * server for notifications since that time. In onResponse, each notification is applied to Realm:
 * created or updated chats and comments are fetched and saved, deleted ones are removed, and a
 * blocked contact loses its one-to-one chats. Fetched objects are also posted on the shared static
 * Otto bus. Startup then launches the online-contact checker, queues the token upload and
 * registers the notification channels.
 */
package chat.theme.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import chat.theme.app.core.Utils;
import chat.theme.app.core.migrations.RealmMigration;
import chat.theme.app.core.notifications.factory.SendTokenToServerWorkFactory;
import chat.theme.app.core.oauth.TokenApi;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.Notification;
import chat.theme.app.core.services.OnlineContactsChecker;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.injection.DaggerApplicationComponent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.squareup.picasso.Picasso;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ThemeChatApplication extends Application implements Callback<List<Notification>>, HasActivityInjector {
    /**
     * ThreadEnforcer.ANY lets events be posted from any thread without Otto's main-thread check;
     * the bus is static, so every component in the process shares one instance.
     */
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);
    /**
     * Stays null until onCreate assigns it, so getApi returns null before the application has been
     * created.
     */
    private static ThemeChatApi api;
    /**
     * Holds the time at which the current notification sync was sent; onResponse saves it only
     * after a successful response and then clears it.
     */
    private String notificationRequestTime = null;
    private OnlineContactsChecker onlineChecker;
    private Tracker tracker;

    @Inject Retrofit retrofit;
    @Inject Gson gson;
    @Inject SharedPreferences preferences;
    @Inject DispatchingAndroidInjector<Activity> activityDispatchingAndroidInjector;
    @Inject Picasso picasso;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run first: retrofit, preferences and picasso are null until injection, and every
        // later step uses one of them.
        setupDagger();
        setupDatabase();
        // Needs the default configuration set by setupDatabase, so the two calls cannot swap.
        migrateDatabaseSchemaIfNeeded();
        setupPicasso();

        api = retrofit.create(ThemeChatApi.class);

        if (Utils.isNetworkAvailable(this)) {
            String lastNotificationRequest = preferences.getString("last_notification_request", null);
            if (lastNotificationRequest != null) {
                // The time is taken before the request is sent, so the next sync covers everything
                // from the moment this one was asked for, not from when its reply arrived.
                notificationRequestTime = Utils.getServerDateTimeFormat().format(new Date());
                // This object is the callback, so the reply is handled in onResponse or onFailure
                // below.
                api.listNotification(lastNotificationRequest).enqueue(this);
            }
        }

        // The checker is stored so other code can reach it through
        // get(context).getOnlineChecker().
        setOnlineChecker(new OnlineContactsChecker(this));
        getOnlineChecker().startChecking();

        sendFirebaseTokenToServer();
        createNotificationChannels();
    }

    private void setupDatabase() {
        Realm.init(this);

        // Raising the schema version requires the migration passed here to handle the step from
        // the old version; the name fixes the database file on disk.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
            .name("themechat.realm")
            .schemaVersion(19)
            .migration(new RealmMigration())
            .build();

        Realm.setDefaultConfiguration(realmConfiguration);
    }

    /**
     * Try to open our database; close it at once.
     * This will run the "migrate" code and load the Realm in memory
     */
    private void migrateDatabaseSchemaIfNeeded() {
        Realm.getDefaultInstance().close();
    }

    /**
     * Works with any Context from this app, because the application context is always this class.
     */
    public static ThemeChatApplication get(@NonNull Context context) {
        return (ThemeChatApplication) context.getApplicationContext();
    }

    public Gson getGson() {
        return gson;
    }

    public static Bus getBus() {
        return bus;
    }

    public static ThemeChatApi getApi() {
        return api;
    }

    /**
     * Every call builds a new OkHttp client and Retrofit instance, separate from the injected
     * retrofit, so nothing is shared between callers.
     */
    public static TokenApi getTokenApi() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // bodies carry tokens, so only request lines and status codes are logged
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                // The system property points the app at another token server.
                .baseUrl(System.getProperty("themechat.token.url", "https://api.messaging.example/1.3/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        return retrofit.create(TokenApi.class);
    }

    /**
     * Synchronized lazy creation, so concurrent first callers all get the same tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // dry run: hits are not sent to Analytics
            analytics.setDryRun(true);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
        }
        return tracker;
    }

    public void setOnlineChecker(OnlineContactsChecker checker) {
        this.onlineChecker = checker;
    }

    public OnlineContactsChecker getOnlineChecker() {
        return onlineChecker;
    }

    private void sendFirebaseTokenToServer() {
        OneTimeWorkRequest workRequest = new SendTokenToServerWorkFactory().make();
        WorkManager workManager = WorkManager.getInstance();
        workManager.enqueue(workRequest);
    }

    @Override
    public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
        // Only a successful reply advances the stored time; after a failure the old time stays,
        // and the same window is asked for again on the next launch.
        if (response.isSuccessful()) {
            if (notificationRequestTime != null) {
                preferences.edit().putString("last_notification_request", notificationRequestTime).apply();
                notificationRequestTime = null;
            }

            // Each notification is dispatched first on its object type, then on its action; types
            // and actions not listed are ignored.
            for (Notification notification : response.body()) {
                switch (notification.getObject()) {
                    case "chat": {
                        // A chat id that is not numeric makes Long.parseLong throw
                        // NumberFormatException, which ends the loop.
                        long chatId = Long.parseLong(notification.getId());
                        switch (notification.getAction()) {
                            case "create":
                            case "update":
                                // Create and update both fetch the full chat again instead of
                                // using data from the notification.
                                loadChatNotification(chatId);
                                break;

                            case "delete":
                                // Runs in its own transaction; if no chat has that id, the
                                // transaction commits with no change.
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();
                                Chat chat = realm.where(Chat.class).equalTo("id_chat", chatId).findFirst();
                                if (chat != null) {
                                    chat.deleteFromRealm();
                                }
                                realm.commitTransaction();
                                realm.close();
                                break;
                        }
                        break;
                    }

                    case "comment": {
                        // Comment ids are parsed by the Comment helper, and a result of 0 means
                        // the notification is skipped entirely.
                        long commentId = Comment.parseNotificationCommentId(notification.getId());
                        if (commentId != 0) {
                            switch (notification.getAction()) {
                                case "create":
                                case "update":
                                    loadCommentNotification(commentId);
                                    break;

                                case "delete":
                                    Realm realm = Realm.getDefaultInstance();
                                    realm.beginTransaction();
                                    Comment comment = realm.where(Comment.class).equalTo("id_comment", commentId).findFirst();
                                    if (comment != null) {
                                        comment.deleteFromRealm();
                                    }
                                    realm.commitTransaction();
                                    realm.close();
                                    break;
                            }
                        }
                        break;
                    }

                    case "contact": {
                        long contactId = Long.parseLong(notification.getId());
                        switch (notification.getAction()) {
                            case "blocked":
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();
                                // Finds every chat whose users list contains the contact. A chat
                                // with exactly one user is treated as a direct chat, so its
                                // comments are deleted by id_chat before the chat itself; group
                                // chats are kept. The contact row is removed in the same
                                // transaction.
                                RealmResults<Chat> chats = realm.where(Chat.class).equalTo("users.val", contactId).findAll();
                                for (Chat chat : chats) {
                                    if (chat.getUsers().size() == 1) {
                                        RealmResults<Comment> comments = realm.where(Comment.class).equalTo("id_chat", chat.getChatId()).findAll();
                                        comments.deleteAllFromRealm();
                                        chat.deleteFromRealm();
                                    }
                                }
                                Contact contact = realm.where(Contact.class).equalTo("id_user", contactId).findFirst();
                                if (contact != null) {
                                    contact.deleteFromRealm();
                                }
                                realm.commitTransaction();
                                realm.close();
                                break;
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * A failed sync is not retried here, and the stored request time is not changed.
     */
    @Override
    public void onFailure(Call<List<Notification>> call, Throwable t) {

    }

    /**
     * Fetches one comment, upserts it by primary key into Realm, then posts the same object on the
     * bus; network failures are ignored.
     */
    private void loadCommentNotification(long commentId) {
        api.retrieveComment(commentId).enqueue(new Callback<Comment>() {
            @Override
            public void onFailure(Call<Comment> call, Throwable t) {

            }

            @Override
            public void onResponse(Call<Comment> call, Response<Comment> response) {
                if (response.isSuccessful()) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // insertOrUpdate leaves the response object unmanaged, so it stays usable
                    // after realm.close() when it is posted to subscribers.
                    realm.insertOrUpdate(response.body());
                    realm.commitTransaction();
                    realm.close();

                    // notify bus subscribers
                    bus.post(response.body());
                }
            }
        });
    }

    /**
     * Same flow as loadCommentNotification, but for a single chat.
     */
    private void loadChatNotification(long chatId) {
        api.retrieveChat(chatId).enqueue(new Callback<Chat>() {
            @Override
            public void onFailure(Call<Chat> call, Throwable t) {

            }

            @Override
            public void onResponse(Call<Chat> call, Response<Chat> response) {
                if (response.isSuccessful()) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.insertOrUpdate(response.body());
                    realm.commitTransaction();
                    realm.close();
                    // notify bus subscribers
                    bus.post(response.body());
                }
            }
        });
    }

    private void createNotificationChannels() {
        // Notification channels exist only from Android O on, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Running this on every launch does no harm, because re-creating a channel with an
        // existing id only updates its name and description.
        manager.createNotificationChannel(makeMessagesChannel());
        manager.createNotificationChannel(makeRelationshipRequestsChannel());
        manager.createNotificationChannel(makeUploadAttachmentChannel());
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel makeMessagesChannel() {
        CharSequence channelName = getString(R.string.channel_messages_name);
        String channelDescription = getString(R.string.channel_messages_description);
        // Message notifications get high importance, so they can pop up; notifications reach this
        // channel through the id "messages".
        int channelImportance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(
            "messages",
            channelName,
            channelImportance
        );
        channel.setDescription(channelDescription);
        return channel;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel makeRelationshipRequestsChannel() {
        CharSequence channelName = getString(R.string.channel_relationship_requests_name);
        String channelDescription = getString(R.string.channel_relationship_requests_description);
        // Default importance: sound without heads-up display for the "relationship_requests"
        // channel.
        int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(
            "relationship_requests",
            channelName,
            channelImportance
        );
        channel.setDescription(channelDescription);
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel makeUploadAttachmentChannel() {
        CharSequence channelName = getString(R.string.channel_upload_attachment_name);
        String channelDescription = getString(R.string.channel_upload_attachment_description);
        // Low importance keeps upload progress silent in the "upload_attachments" channel.
        int channelImportance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(
            "upload_attachments",
            channelName,
            channelImportance
        );
        channel.setDescription(channelDescription);
        return channel;
    }

    private void setupDagger() {
        // Builds the component with this application and fills the @Inject fields; nothing that
        // reads them may run earlier.
        DaggerApplicationComponent.builder()
            .application(this)
            .build()
            .inject(this);
    }

    @Override
    public AndroidInjector<Activity> activityInjector() {
        // Returning the injected dispatcher lets activities get their dependencies through
        // dagger.android.
        return activityDispatchingAndroidInjector;
    }

    private void setupPicasso() {
        // Picasso throws if a singleton already exists, so this must run before any image loading
        // sets one up.
        Picasso.setSingletonInstance(picasso);
    }

}

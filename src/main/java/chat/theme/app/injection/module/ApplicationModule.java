/*
 * Supplies the app-wide networking, JSON, image-loading and preference objects. The Application is
 * exposed as the qualified Context, which feeds the HTTP client, the preference store and the
 * image downloader. The Gson instance and the HTTP client combine into Retrofit, which in turn
 * yields the API interface. Picasso is built on its own downloader, separate from the HTTP client
 * used for API calls. Every provider carries the @PerApplication scope annotation.
 */
package chat.theme.app.injection.module;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import chat.theme.app.core.Utils;
import chat.theme.app.core.oauth.OauthInterceptor;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.Notification;
import chat.theme.app.core.objects.RealmLong;
import chat.theme.app.core.objects.RealmString;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.core.typeadapters.NotificationAdapter;
import chat.theme.app.core.typeadapters.TimestampAdapter;
import chat.theme.app.injection.qualifiers.ApplicationContext;
import chat.theme.app.injection.scopes.PerApplication;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import dagger.Provides;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@dagger.Module
public class ApplicationModule {

    @PerApplication
    @Provides
    public Picasso providePicasso(@ApplicationContext Context context, OkHttp3Downloader downloader) {
        // Routes Picasso's fetches through the injected downloader instead of its default one, so
        // image requests use that downloader's disk cache.
        return new Picasso.Builder(context).downloader(downloader).build();
    }

    @PerApplication
    @Provides
    @NonNull
    public OkHttp3Downloader providePicassoDownloader(@ApplicationContext Context context) {
        // The disk cache limit in bytes is 50 * 1024 * 1024 = 52,428,800. The long literal matches
        // the constructor's long size parameter.
        return new OkHttp3Downloader(context, 50L * 1024 * 1024);
    }

    @PerApplication
    @Provides
    public ThemeChatApi provideApi(Retrofit retrofit) {
        // Retrofit builds a runtime implementation of the ThemeChatApi interface whose calls go
        // through the client and converter configured in provideRetrofit.
        return retrofit.create(ThemeChatApi.class);
    }

    @PerApplication
    @Provides
    public Retrofit provideRetrofit(Gson gson, OkHttpClient client) {
        // Retrofit requires the base URL to end in "/". Relative endpoint paths resolve under the
        // version segment. The system property points the app at another server.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("themechat.api.url", "https://api.messenger.example/1.3/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    @PerApplication
    @Provides
    public Gson provideGson() {

        // The captured generic types make the adapters below bind to exactly RealmList<RealmLong>
        // and RealmList<RealmString>; a raw RealmList or one with another element type does not
        // use them.
        final Type realmLongList = new TypeToken<RealmList<RealmLong>>() {
        }.getType();

        final Type realmStrList = new TypeToken<RealmList<RealmString>>() {
        }.getType();

        return new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Skips fields declared by RealmObject itself and Contact's online field
                        // in both directions, so neither is read from JSON nor written to it.
                        return f.getDeclaringClass().equals(RealmObject.class)
                                || (f.getDeclaringClass().equals(Contact.class)
                                && f.getName().equals("online"));
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }

                })
                .registerTypeAdapter(realmStrList, new TypeAdapter<RealmList<RealmString>>() {
                    @Override
                    public void write(JsonWriter out, RealmList<RealmString> values) throws IOException {
                        // Flattens the list into a plain JSON array of strings; for example,
                        // wrappers holding "a" and "b" become ["a","b"].
                        out.beginArray();
                        for (RealmString rs : values)
                            out.value(rs.getVal());
                        out.endArray();
                    }

                    @Override
                    public RealmList<RealmString> read(JsonReader in) throws IOException {
                        // Reads the reverse shape: each array element becomes a new RealmString,
                        // so ["a","b"] yields a two-item list and [] an empty one.
                        RealmList<RealmString> list = new RealmList<>();

                        in.beginArray();
                        while (in.hasNext())
                            list.add(new RealmString(in.nextString()));
                        in.endArray();

                        return list;
                    }
                })
                .registerTypeAdapter(realmLongList, new TypeAdapter<RealmList<RealmLong>>() {
                    @Override
                    public void write(JsonWriter out, RealmList<RealmLong> values) throws IOException {
                        out.beginArray();
                        for (RealmLong rl : values)
                            out.value(rl.getVal());
                        out.endArray();
                    }

                    @Override
                    public RealmList<RealmLong> read(JsonReader in) throws IOException {
                        // Same mapping for numbers: [3,7] becomes RealmLong(3) and RealmLong(7).
                        // nextLong throws on a value it cannot read as a long.
                        RealmList<RealmLong> list = new RealmList<>();

                        in.beginArray();
                        while (in.hasNext())
                            list.add(new RealmLong(in.nextLong()));
                        in.endArray();

                        return list;
                    }
                })
                .registerTypeAdapter(Notification.class, new NotificationAdapter())
                .registerTypeAdapter(Date.class, new TimestampAdapter())
                .create();
    }

    @PerApplication
    @Provides
    public OkHttpClient provideOkHttpClient(@ApplicationContext Context context) {
        // HTTP responses are cached in the app's cache directory, capped at 10 * 1024 * 1024 =
        // 10,485,760 bytes.
        File httpCacheDir = context.getCacheDir();

        int cacheSize = 10 * 1024 * 1024;

        Cache cache = new Cache(httpCacheDir, cacheSize);

        // Online: allow cached responses for 1 minute; offline: serve only from cache, up to 1 week stale
        Interceptor cacheInterceptor = chain -> {
            Request request = chain.request();
            int maxAge = 60;
            int maxStale = 60 * 60 * 24 * 7;
            // Connectivity is checked on each request, not once when the client is built. For
            // example, offline, a response cached 3 days ago is still served because 259,200 s is
            // under the 604,800 s limit, while a request with no cached entry gets OkHttp's 504
            // response.
            return chain.proceed(Utils.isNetworkAvailable(context)
                    ? request.newBuilder().header("Cache-Control", "public, max-age=" + maxAge).build()
                    : request.newBuilder().header("Cache-Control", "public, only-if-cached, max-stale=" + maxStale).build());
        };

        OauthInterceptor oauthInterceptor = new OauthInterceptor(context);

        // The cache interceptor is added first, so it runs before the OAuth interceptor and its
        // Cache-Control header is already set when that interceptor sees the request. Both run
        // ahead of the cache lookup.
        return new OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(cacheInterceptor)
                .addInterceptor(oauthInterceptor)
                .build();
    }

    @PerApplication
    @Provides
    public SharedPreferences providePrivatePreferences(@ApplicationContext Context context) {
        // Private mode limits the file to this app, and the same name returns the same store on
        // every call.
        return context.getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
    }

    @PerApplication
    @Provides
    @ApplicationContext
    public Context provideContext(Application application) {
        // The Application doubles as the qualified context, so objects holding it never keep a
        // reference to a shorter-lived activity.
        return application;
    }
}

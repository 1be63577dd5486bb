/*
 * Refreshes the local copies of the user's data. It fires five independent asynchronous requests,
 * for chats, contacts, the profile, groups and blocked contacts, and each callback saves its own
 * result. Lists go into Realm, each through a short-lived instance, while the profile goes to
 * SharedPreferences through SharedPreferencesLoggedUserRepository. Only the chat request goes
 * further: for each chat it fetches comments and records when that fetch was sent. The five
 * callbacks can arrive in any order, and nothing here waits for all of them.
 */
package chat.theme.app.core.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.events.ChatSyncCompletedEvent;
import chat.theme.app.core.factory.LastCommentRequestKeyFactory;
import chat.theme.app.core.objects.BlockedContact;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.Group;
import chat.theme.app.core.repositories.SharedPreferencesLoggedUserRepository;

import com.squareup.otto.Bus;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInformationsFetcher implements Runnable {
    /**
     * Sent as the limit query parameter of each per-chat comment request.
     */
    private static final int LIMIT_OF_COMMENTS_FETCHED = 50;
    private LastCommentRequestKeyFactory lastCommentRequestKeyFactory = new LastCommentRequestKeyFactory();
    private Bus bus;
    private Context context;
    private ThemeChatApi api;

    private DateFormat serverDateFormat;
    private SharedPreferences chatPreferences;

    public UserInformationsFetcher(ThemeChatApplication application) {
        this.api = ThemeChatApplication.getApi();
        this.context = application.getApplicationContext();
        this.bus = ThemeChatApplication.getBus();

        // Holds the time of the last comment fetch for each chat, under keys built by
        // lastCommentRequestKeyFactory.
        this.chatPreferences = context.getSharedPreferences("chat_pref", Context.MODE_PRIVATE);
        this.serverDateFormat = Utils.getServerDateTimeFormat();
    }

    @Override
    public void run() {
        Call<List<Chat>> listChatCall = this.api.listChat();
        listChatCall.enqueue(new Callback<List<Chat>>() {
            @Override
            public void onResponse(@NonNull Call<List<Chat>> call, @NonNull Response<List<Chat>> response) {
                if (response.isSuccessful()) {
                    List<Chat> chatList = response.body();
                    // A null body ends the callback without posting ChatSyncCompletedEvent, unlike
                    // every other outcome below.
                    if (chatList == null) return;

                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    // copyToRealmOrUpdate inserts new objects and overwrites stored ones with the
                    // same primary key, so repeated syncs refresh rows rather than duplicate them.
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();
                    realm.close();

                    // Comments are requested only after the chats are committed. Each request is
                    // enqueued, so the completion event below does not wait for any of them.
                    for (Chat chat : chatList) {
                        fetchChatComments(chat.getChatId());
                    }

                    bus.post(new ChatSyncCompletedEvent());
                } else {
                    // Completion is also posted on a server error and on a network failure, so it
                    // tells listeners that the attempt ended, not that it succeeded.
                    bus.post(new ChatSyncCompletedEvent());
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Chat>> call, @NonNull Throwable t) {
                bus.post(new ChatSyncCompletedEvent());
            }
        });

        Call<List<Contact>> listContactCall = this.api.listContact();
        listContactCall.enqueue(new Callback<List<Contact>>() {
            @Override
            public void onResponse(@NonNull Call<List<Contact>> call, @NonNull Response<List<Contact>> response) {
                if (response.isSuccessful()) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();
                    realm.close();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Contact>> call, @NonNull Throwable t) {

            }
        });

        Call<Contact> retrieveProfile = this.api.retrieveProfile();
        retrieveProfile.enqueue(new Callback<Contact>() {
            @Override
            public void onResponse(@NonNull Call<Contact> call, @NonNull Response<Contact> response) {
                if(response.isSuccessful()) {
                    Contact contact = response.body();
                    SharedPreferences preferences = context.getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
                    // Every field of the returned Contact overwrites the stored logged-in user in
                    // "internal_preferences".
                    new SharedPreferencesLoggedUserRepository(preferences).storeLoggedUser(contact);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Contact> call, @NonNull Throwable t) {

            }
        });

        Call<List<Group>> listGroupCall = this.api.listGroup();
        listGroupCall.enqueue(new Callback<List<Group>>() {
            @Override
            public void onResponse(@NonNull Call<List<Group>> call, @NonNull Response<List<Group>> response) {
                if (response.isSuccessful()) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();
                    realm.close();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Group>> call, @NonNull Throwable t) {

            }
        });

        Call<List<BlockedContact>> listBlockedContactCall = this.api.listBlockedContact();
        listBlockedContactCall.enqueue(new Callback<List<BlockedContact>>() {
            @Override
            public void onResponse(@NonNull Call<List<BlockedContact>> call, @NonNull Response<List<BlockedContact>> response) {
                if (response.isSuccessful()) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();
                    realm.close();
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<BlockedContact>> call, @NonNull Throwable t) {

            }
        });

    }

    private void fetchChatComments(long chatId) {
        // The key is built from the chat id, so each chat keeps its own last-request time.
        final String lastCommentRequestKey = this.lastCommentRequestKeyFactory.make(chatId);
        // The time is taken when the request is prepared, not when the answer arrives, and it is
        // formatted in the server's date format.
        final String requestDatetime = this.serverDateFormat.format(new Date());

        Call<List<Comment>> listCommentCall = this.api.listComment(chatId, LIMIT_OF_COMMENTS_FETCHED);

        listCommentCall.enqueue(new Callback<List<Comment>>() {
            @Override
            public void onResponse(@NonNull Call<List<Comment>> call, @NonNull Response<List<Comment>> response) {
                if (response.isSuccessful()) {
                    storeCommentsInRealm(response.body());
                    // The time is saved only after the comments are stored, so a failed or
                    // rejected request leaves the previous value unchanged.
                    storeLastCommentRequest(lastCommentRequestKey, requestDatetime);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Comment>> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Opens and closes its own Realm instance around one transaction, as every Realm save in this
     * class does.
     */
    final void storeCommentsInRealm(List<Comment> comments) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(comments);
        realm.commitTransaction();
        realm.close();
    }

    final void storeLastCommentRequest(String lastCommentRequestKey, String requestDatetime) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        this.chatPreferences.edit().putString(lastCommentRequestKey, requestDatetime).apply();
    }


}

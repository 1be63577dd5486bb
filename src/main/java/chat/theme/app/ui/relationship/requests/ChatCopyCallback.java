/*
 * Stores a chat returned by the server in a ContactRequestListFragment's Realm, copying or
 * updating it in one transaction. Failed calls and unsuccessful responses change nothing.
 */
package chat.theme.app.ui.relationship.requests;

import chat.theme.app.core.objects.Chat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ChatCopyCallback implements Callback<Chat> {
    final ContactRequestListFragment fragment;

    ChatCopyCallback(ContactRequestListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call<Chat> call, Response<Chat> response) {
        // An answer after the fragment closed its Realm has nowhere to go.
        if (response.isSuccessful() && !fragment.realm.isClosed()) {
            // copyToRealmOrUpdate replaces a stored chat with the same primary key instead of
            // failing on a duplicate.
            fragment.realm.beginTransaction();
            fragment.realm.copyToRealmOrUpdate(response.body());
            fragment.realm.commitTransaction();
        }
    }

    @Override
    public void onFailure(Call<Chat> call, Throwable t) {
    }
}

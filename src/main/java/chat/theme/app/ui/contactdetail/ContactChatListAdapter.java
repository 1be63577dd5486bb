/*
 * Supplies the contact screen's RecyclerView with the chats that include one contact and have not
 * been left, with the most recently edited first. Every result set is built from baseQuery and
 * sort, so search and resetSearch differ only in the extra filter. Each of them swaps in a new
 * RealmResults and calls notifyDataSetChanged. Rows are bound by the shared ThemeChatBinder.
 */
package chat.theme.app.ui.contactdetail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import chat.theme.app.R;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.ui.chatlist.ChatViewHolder;
import chat.theme.app.ui.chatlist.ThemeChatBinder;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

@SuppressWarnings("ConstantConditions")
class ContactChatListAdapter extends RecyclerView.Adapter<ChatViewHolder> {
    private final long contactId;
    private final Realm realm;
    private final ThemeChatBinder binder;
    private final AdapterView.OnItemClickListener itemClickListener;

    private RealmResults<Chat> results;

    ContactChatListAdapter(long contactId, Realm realm, ThemeChatBinder binder, AdapterView.OnItemClickListener itemClickListener) {
        this.contactId = contactId;
        this.realm = realm;
        this.binder = binder;
        this.itemClickListener = itemClickListener;

        setupDataSource();
    }

    private void setupDataSource() {
        RealmQuery<Chat> base = baseQuery();
        this.results = sort(base).findAll();
    }

    @Override
    @NonNull
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_chat_list_item, parent, false);
        return new ChatViewHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        Chat chat;
        try {
            // A position past the end of results yields no chat, and the row is left as it was
            // instead of throwing.
            chat = results.get(position);
        } catch (IndexOutOfBoundsException e) {
            chat = null;
        }
        if (chat == null) { return; }
        binder.bind(chat, holder);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public long getItemId(int position) {
        Chat chat = results.get(position);
        if (chat == null) { return RecyclerView.NO_ID; }
        // The chat id is the stable id that ContactActivity enables through setHasStableIds.
        return chat.getChatId();
    }

    public RealmResults<Chat> getResults() {
        return results;
    }

    private RealmQuery<Chat> baseQuery() {
        // users.val matches chats whose users list holds contactId, and chats flagged as left are
        // excluded.
        return realm.where(Chat.class)
                .equalTo("users.val", contactId)
                .equalTo("left", false);
    }

    private RealmQuery<Chat> sort(RealmQuery<Chat> baseQuery) {
        return baseQuery.sort("edited", Sort.DESCENDING);
    }

    public void search(String query) {
        // An empty query restores the full list instead of running it through the filter.
        if (query.equals("")) {
            resetSearch();
            return;
        }

        RealmQuery<Chat> baseQuery = baseQuery();

        // The subject must start with the query or users_names must contain it, both ignoring
        // case. For example, the query "an" matches the subject "Annual plan" and the users_names
        // "Dan, Eve". The group keeps this OR inside the base conditions.
        this.results = sort(
                baseQuery.beginGroup()
                        .beginsWith("subject", query, Case.INSENSITIVE)
                        .or().contains("users_names", query, Case.INSENSITIVE)
                        .endGroup())
                .findAll();
        notifyDataSetChanged();
    }

    public void resetSearch() {
        RealmQuery<Chat> baseQuery = baseQuery();

        this.results = sort(baseQuery).findAll();
        notifyDataSetChanged();
    }
}

/*
 * RecyclerView adapter for chats whose left field is false, ordered by the edited field from
 * newest to oldest. Each row inflates the chat list item layout and is filled by ThemeChatBinder.
 * The Realm results are replaced whenever search or resetSearch runs, and getItemCount, getItemId
 * and binding all read that current field. Row ids come from chat ids, and click handling goes to
 * the listener passed in at construction.
 */
package chat.theme.app.ui.chatchooser;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import chat.theme.app.R;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.ui.chatlist.ChatViewHolder;
import chat.theme.app.ui.chatlist.ThemeChatBinder;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

public class ChatAdapter extends RecyclerView.Adapter<ChatViewHolder> {
    private Realm realm;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Realm query results, swapped out by search and resetSearch; getResults hands out whichever
     * set is current.
     */
    private RealmResults<Chat> results;
    private ThemeChatBinder themeChatBinder;

    ChatAdapter(
            Realm realm,
            ThemeChatBinder themeChatBinder,
            AdapterView.OnItemClickListener itemClickListener
    ) {
        this.realm = realm;
        this.itemClickListener = itemClickListener;
        this.themeChatBinder = themeChatBinder;

        // Stable ids must be enabled before an observer is attached, so this happens in the
        // constructor; getItemId supplies them from chatId.
        setHasStableIds(true);
        setupDataSource();
    }

    private void setupDataSource() {
        results = sort(baseQuery()).findAll();
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_chat_list_item, parent, false);

        return new ChatViewHolder(view, this.itemClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        Chat chat = null;

        // A position past the end of results shows a toast and leaves the row unbound instead of
        // crashing.
        try {
            chat = this.results.get(position);
        } catch (IndexOutOfBoundsException e) {
            Context context = holder.itemView.getContext();
            Toast.makeText(context, R.string.chat_list_error_index, Toast.LENGTH_SHORT).show();
        }

        if (chat == null) {
            return;
        }

        this.themeChatBinder.bind(chat, holder);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public long getItemId(int position) {
        Chat chat = results.get(position);

        // A null entry maps to NO_ID; otherwise the chat id is the stable id, which the chooser
        // also reads back on click.
        return chat == null ? RecyclerView.NO_ID : chat.getChatId();
    }

    public RealmResults<Chat> getResults() {
        return this.results;
    }

    private RealmQuery<Chat> baseQuery() {
        return realm
                .where(Chat.class)
                .equalTo("left", false);
    }

    private RealmQuery<Chat> sort(RealmQuery<Chat> query) {
        return query.sort("edited", Sort.DESCENDING);
    }

    public void search(String searchTerm) {
        // An empty term restores the full list; a null term throws here since equals is called on
        // it.
        if (searchTerm.equals("")) {
            resetSearch();
            return;
        }

        // Example: the term "ann" matches a subject "Annual review" by prefix or a users_names
        // value "Joanna, Mark" by substring, case ignored either way; the left filter and edited
        // order still apply.
        results = sort(baseQuery().beginGroup().beginsWith("subject", searchTerm, Case.INSENSITIVE)
                .or().contains("users_names", searchTerm, Case.INSENSITIVE).endGroup()).findAll();
        // The whole result set changed, so every row is refreshed rather than individual
        // positions.
        notifyDataSetChanged();
    }

    public void resetSearch() {
        results = sort(baseQuery()).findAll();
        notifyDataSetChanged();
    }
}

/*
 * Keeps a live RealmResults of the chats with left set to false, sorted by edited with the newest
 * first, and redraws the whole list whenever those results change. search swaps in a narrower
 * query and resetSearch restores the full one; each swap runs the query again and refreshes the
 * list. The empty-state listener is driven from getItemCount, which the RecyclerView calls during
 * layout.
 */
package chat.theme.app.ui.chatlist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import chat.theme.app.core.objects.Chat;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * The chats not left, newest activity first, optionally narrowed by a search. Tells its listener
 * when the list becomes empty or stops being empty.
 */
public class ThemeChatListAdapter extends RecyclerView.Adapter<ChatViewHolder> {

    public interface OnEmptyStateChangeListener {
        void onEmptyStateShow();

        void onEmptyStateHide();
    }

    private final ChatViewHolderFactory factory;
    private final Realm realm;
    private final ThemeChatBinder binder;
    private final OnEmptyStateChangeListener emptyStateListener;
    private RealmResults<Chat> results;
    /**
     * Boxed so it starts as null, which makes the first getItemCount report whichever state
     * applies.
     */
    private Boolean empty;

    public ThemeChatListAdapter(ChatViewHolderFactory factory, Realm realm, ThemeChatBinder binder,
                                OnEmptyStateChangeListener emptyStateListener) {
        this.factory = factory;
        this.realm = realm;
        this.binder = binder;
        this.emptyStateListener = emptyStateListener;
        // Runs the first query in the constructor, so results is never null once the adapter
        // exists.
        resetSearch();
    }

    private RealmQuery<Chat> baseQuery() {
        return realm.where(Chat.class).equalTo("left", false);
    }

    private void show(RealmQuery<Chat> query) {
        results = query.sort("edited", Sort.DESCENDING).findAll();
        // Any insert, delete or edit of a matching chat refreshes every row, because no finer
        // change set is used.
        results.addChangeListener(changed -> notifyDataSetChanged());
        notifyDataSetChanged();
    }

    public void search(String term) {
        // Matches chats whose subject starts with the term or whose users_names contains it,
        // ignoring case; for example, "an" finds the subject "Announcements" and a chat that lists
        // "Dan".
        show(baseQuery().beginGroup().beginsWith("subject", term, Case.INSENSITIVE)
                .or().contains("users_names", term, Case.INSENSITIVE).endGroup());
    }

    public void resetSearch() {
        show(baseQuery());
    }

    public RealmResults<Chat> getResults() {
        return results;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return factory.make(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        // Positions index the current results directly, so they shift when search replaces the
        // results.
        binder.bind(results.get(position), holder);
    }

    @Override
    public long getItemId(int position) {
        return results.get(position).getChatId();
    }

    @Override
    public int getItemCount() {
        int count = results.size();
        boolean nowEmpty = count == 0;
        // Fires only on a change: counts 3 then 5 call nothing, 5 then 0 call onEmptyStateShow,
        // and 0 then 2 call onEmptyStateHide.
        if (empty == null || empty != nowEmpty) {
            empty = nowEmpty;
            if (nowEmpty) {
                emptyStateListener.onEmptyStateShow();
            } else {
                emptyStateListener.onEmptyStateHide();
            }
        }
        return count;
    }
}

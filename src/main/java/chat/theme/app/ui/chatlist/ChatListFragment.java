/*
 * Shows the user's chat threads in a RecyclerView backed by Realm and keeps them in sync with the
 * server. onCreateView binds views, opens the Realm, builds the adapter through makeAdapter and
 * calls onRefresh when online. onRefresh fetches chats changed since the stored last_request mark,
 * writes them in one Realm transaction, updates the launcher badge and then advances the mark.
 * onResume and onPause pair bus registration and broadcast receivers, and each broadcast also
 * triggers a refresh. Search callbacks filter the adapter and swap the empty-state text, while the
 * adapter reports emptiness back through onEmptyStateShow and onEmptyStateHide.
 */
package chat.theme.app.ui.chatlist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.downloader.UserAvatarDownloader;
import chat.theme.app.core.events.OnlineContactsEvent;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.contactadd.ContactAddActivity;
import chat.theme.app.ui.home.HomeTabsActivity;
import chat.theme.app.ui.newbroadcast.NewBroadcastActivity;
import chat.theme.app.ui.newchat.NewChatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * <p>Show list of message threads
 */

public class ChatListFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        View.OnClickListener, MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        ThemeChatListAdapter.OnEmptyStateChangeListener {

    private static final String TAG = "ThemeChatList";
    /**
     * Avatar edge length in dp handed to UserAvatarDownloader for the rows.
     */
    public static final int AVATAR_SIZE_IN_DP = 48;

    @BindView(R.id.pullToRefresh) protected SwipeRefreshLayout refreshLayout;
    @BindView(R.id.list) protected RecyclerView list;
    @BindView(R.id.empty) protected LinearLayout emptyLayout;
    @BindView(R.id.empty_title) protected TextView emptyTitle;
    @BindView(R.id.empty_description) protected TextView emptyDescription;
    /**
     * The fab and main_content layout belong to the host activity rather than this fragment's
     * layout, so they are fetched from the host instead of being bound.
     */
    private FloatingActionButton fab;
    private CoordinatorLayout mainLayout;

    /**
     * Adapter, API client, preferences and Realm are set in onCreateView; the adapter and binder
     * read from this same Realm instance.
     */
    private ThemeChatListAdapter adapter;
    private ThemeChatApi api;
    private SharedPreferences chatPreferences;
    private Realm realm;

    /**
     * Otto bus, registered in onResume and unregistered in onPause, so presence events arrive only
     * while resumed.
     */
    private Bus bus;

    /**
     * Application context, kept so the response callback can update the launcher badge without
     * needing the activity.
     */
    private Context context;

    /**
     * Reloads chats and refreshes the host's navigation counters whenever a chat or comment
     * broadcast arrives.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // The host must be a HomeTabsActivity; its navigation counters are refreshed before
            // the chat list reloads.
            if (getActivity() != null) {
                ((HomeTabsActivity) getActivity()).updateNavigationCounters();
            }
            onRefresh();
            // Sets the result code of an ordered broadcast; receivers after this one see
            // RESULT_CANCELED.
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_list, container, false);
        ButterKnife.bind(this, rootView);

        // Have an options menu
        setHasOptionsMenu(true);

        // Without a host the view is returned unconfigured: no adapter, API client or Realm is set
        // up.
        HomeTabsActivity host = (HomeTabsActivity) getActivity();
        if (host == null) return rootView;

        mainLayout = host.findViewById(R.id.main_content);

        fab = host.getFab();

        // The empty state here shows only a title and description, with no action button.
        rootView.findViewById(R.id.empty_button).setVisibility(View.GONE);

        api = ThemeChatApplication.getApi();
        // chat_pref stores last_request, the sync mark read and written by onRefresh.
        chatPreferences = host.getSharedPreferences("chat_pref", Context.MODE_PRIVATE);

        // This must be opened before makeAdapter, which hands this instance to the binder and the
        // adapter. A re-created view keeps the same instance, which is closed in onDestroy.
        if (realm == null) realm = Realm.getDefaultInstance();

        adapter = makeAdapter(host);
        context = host.getApplicationContext();
        bus = ThemeChatApplication.getBus();

        // Must come before setAdapter, because RecyclerView refuses to change stable-id mode once
        // the adapter has observers; stable ids also give the row holders a meaningful getItemId.
        adapter.setHasStableIds(true);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        refreshLayout.setOnRefreshListener(this);

        // Disable change animations
        RecyclerView.ItemAnimator animator = list.getItemAnimator();
        // Only DefaultItemAnimator offers this switch; turning off change animations stops rows
        // from fading each time a refresh or presence event rebinds them.
        if (animator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Default empty-state text; expanding the search swaps it for the filtering variant.
        setEmptyStateContent();

        // Load chats right away when online
        if (Utils.isNetworkAvailable(host)) {
            onRefresh();
        }

        Utils.enableHideFabOnScroll(list, fab);

        return rootView;
    }

    /**
     * Creates an adapter that will show the elements in the given realm Database.
     */
    private ThemeChatListAdapter makeAdapter(Activity activity) {
        // uid is -1 when internal_preferences has no stored user id, and the binder receives it as
        // is.
        SharedPreferences preferences =
                activity.getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);

        long uid = preferences.getLong("uid", -1);

        // This fragment is both click and long-click listener, so row taps land in onItemClick and
        // onItemLongClick.
        ChatViewHolderFactory factory = new ChatViewHolderFactory(this, this);

        CircleTransform avatarTransformation = new CircleTransform();
        Picasso picasso = Picasso.with(getContext());

        UserAvatarDownloader downloader = new UserAvatarDownloader(
                picasso, avatarTransformation, AVATAR_SIZE_IN_DP);

        ThemeChatBinder binder = new ThemeChatBinder(uid, realm, getResources(), downloader);

        // The fragment also listens for empty-state changes and toggles emptyLayout in
        // onEmptyStateShow and onEmptyStateHide.
        return new ThemeChatListAdapter(factory, realm, binder, this);
    }

    @Override public void onResume() {
        super.onResume();
        bus.register(this);
        // onShow does its work here only if the fragment is also the visible tab.
        onShow();

        if (adapter != null) {
            // Rebinds all rows so that changes written to Realm while paused are shown.
            adapter.notifyDataSetChanged();
        }

        if (getActivity() != null) {
            // Set high priority for the notification broadcasts
            IntentFilter commentFilter = new IntentFilter("chat.theme.app.BROADCAST_COMMENT");
            // High priority lets this receiver see the ordered chat and comment broadcasts ahead
            // of lower-priority receivers, which then get the RESULT_CANCELED code set in
            // onReceive.
            commentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

            IntentFilter chatFilter = new IntentFilter("chat.theme.app.BROADCAST_CHAT");
            chatFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            getActivity().registerReceiver(notificationReceiver, chatFilter);
            getActivity().registerReceiver(notificationReceiver, commentFilter);
        }
    }

    @Override public void onPause() {
        super.onPause();
        bus.unregister(this);

        if (getActivity() != null) {
            // The same receiver was registered under two filters, and one unregisterReceiver call
            // removes both.
            getActivity().unregisterReceiver(notificationReceiver);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Pending API callbacks check realm.isClosed and drop their results once this has run.
        realm.close();
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Called here as well as from onResume because either event can come last; onShow acts
        // only once both conditions hold.
        onShow();
    }

    /**
     * Steps to do when fragment is currently shown. Like setting screen names for analytics.
     */
    private void onShow() {
        // A fragment can be resumed while not being the visible tab, so both checks are needed
        // before taking over the shared fab and logging a screen view.
        if (getUserVisibleHint() && this.isResumed()) {
            if (fab != null) {
                fab.setImageResource(R.drawable.ic_edit);
                // The fab is shared with the host's other screens, so its icon and click target
                // are pointed back at this fragment each time it is shown.
                fab.setOnClickListener(this);
                if (!fab.isShown()) {
                    fab.show();
                }
            }

            // GA
            Tracker tracker = ((ThemeChatApplication) getActivity().getApplication()).getDefaultTracker();
            tracker.setScreenName("ThemeChatList");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_tab_theme, menu);

        MenuItem item = menu.findItem(R.id.menu_search);
        // The search item's action view is a SearchView; query, close and expand or collapse
        // events all come back to this fragment.
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        item.setOnActionExpandListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_contact_add:
                Intent contactAddIntent = new Intent(getContext(), ContactAddActivity.class);
                startActivity(contactAddIntent);
                return true;
            case R.id.menu_broadcast:
                Intent newBroadcastIntent = new Intent(getContext(), NewBroadcastActivity.class);
                startActivity(newBroadcastIntent);
                return true;
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(getActivity(), ContainerActivity.class);
                settingsIntent.putExtra("extra_fragment", ContainerActivity.ChildFragment.settings);
                startActivity(settingsIntent);
                return true;
        }

        // Ids not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Incremental sync: it asks for chats since the stored last_request mark, upserts them into
     * Realm, refreshes the list and badge, and advances the mark only then. A failed or rejected
     * request is therefore retried from the same point next time.
     */
    @Override public void onRefresh() {
        String lastRequest = chatPreferences.getString("last_request", null);

        // If request for the first time, then last_request will be null
        Call<List<Chat>> call = api.listChat(lastRequest);
        // Taken before the request goes out, so chats changed while it is in flight fall after
        // the next mark.
        DateFormat dateFormat = Utils.getServerDateTimeFormat();
        String requestTime = dateFormat.format(new Date());

        // Asynchronously execute HTTP request
        call.enqueue(new Callback<List<Chat>>() {
            @Override
            public void onResponse(@NonNull Call<List<Chat>> call,
                                   @NonNull Response<List<Chat>> response) {
                // An answer after onDestroy closed the Realm has no screen left to update.
                if (realm.isClosed()) return;
                if (response.isSuccessful()) {
                    realm.beginTransaction();

                    // Insert or update received chats
                    realm.copyToRealmOrUpdate(response.body());

                    for (Chat chatObj : response.body()) {
                        // Look up each received chat
                        realm.where(Chat.class).equalTo("id_chat",
                                chatObj.getChatId()).findFirst();
                    }

                    realm.commitTransaction();

                    // Notified after the commit, so the adapter reads the rows just written.
                    adapter.notifyDataSetChanged();

                    // Sum all badges to update application icon
                    int notificationCount = realm.where(Chat.class).equalTo("left", false)
                            .greaterThan("badges", 0).findAll().sum("badges").intValue();
                    ShortcutBadger.applyCount(context, notificationCount);

                    // Store the request's time in preference
                    SharedPreferences.Editor editor = chatPreferences.edit();
                    // Stored only on success and after the commit, so the mark never moves past
                    // chats that were not saved.
                    editor.putString("last_request", requestTime);
                    editor.apply();

                } else {
                    // Other error codes are ignored apart from stopping the spinner below.
                    if (response.code() == 405) {
                        Log.wtf(TAG, "Method not allowed");
                    }
                }

                // Runs for both successful and error responses.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<List<Chat>> call,
                                  @NonNull Throwable throwable) {

                Log.w(TAG, throwable.getMessage());
                // The error is shown on the host's main_content layout; the last_request mark
                // stays unchanged, so the next refresh asks from the same point.
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();

                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The position comes from the row holder, and the results can change between binding and
     * tapping, so an out-of-range index is caught and reported.
     */
    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        try {
            // Get id_chat
            Chat chat = adapter.getResults().get(position);
            if (chat == null) {
                // Something went wrong
                return;
            }

            Intent intent = new Intent(getContext(), ChatActivity.class);
            // The chat is handed to ChatActivity by its id under the id_chat extra.
            intent.putExtra("id_chat", chat.getChatId());

            startActivity(intent);
        } catch (IndexOutOfBoundsException exception) {
            // That position is not in the adapter.
            Snackbar.make(mainLayout, R.string.chat_list_error_index, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    @Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Long presses are not handled, so returning false leaves the event unconsumed.
        return false;
    }

    @Override public void onClick(View v) {
        // Only the fab is wired to this listener, in onShow.
        startComposeChatActivity();
    }

    /**
     * This fragment's fab was tapped. Opens the screen for composing a new chat.
     */
    private void startComposeChatActivity() {
        Intent chatIntent = new Intent(getContext(), NewChatActivity.class);
        startActivity(chatIntent);
    }

    // Re-render data on main thread when we receive notification from presence event.
    @Subscribe
    public void onOnlineContacts(OnlineContactsEvent event) {
        // The event may be posted from any thread, but adapter notifications must run on the main
        // thread, so off it the call is posted through the activity.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Rebinds every row in place, refreshing online indicators without changing which
            // items are shown.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        } else {
            getActivity().runOnUiThread(() ->
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount()));
        }
    }

    @Override public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit to SearchView's default handling, since filtering already
        // happens on each text change.
        return false;
    }

    @Override public boolean onQueryTextChange(String s) {
        adapter.search(s);
        return true;
    }

    @Override public boolean onClose() {
        // Closing the search view restores the unfiltered list.
        adapter.resetSearch();
        return true;
    }

    @Override public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // While search is open an empty list means no matches, so the empty-state text says so.
        setEmptyStateFilteringContent();
        return true;
    }

    @Override public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Collapsing undoes both the empty-state text and the filter.
        setEmptyStateContent();
        adapter.resetSearch();
        return true;
    }

    /**
     * Set and display empty state with default information.
     */
    public void setEmptyStateContent() {
        emptyTitle.setText(R.string.chat_list_empty_title);
        emptyDescription.setText(R.string.chat_list_empty_description);
    }

    /**
     * Set and display empty state with information about filtering.
     */
    public void setEmptyStateFilteringContent() {
        emptyTitle.setText(R.string.chat_list_search_empty_title);
        emptyDescription.setText(R.string.chat_list_search_empty_description);
    }

    @Override public void onEmptyStateShow() {
        // Visibility is set only when it actually changes.
        if (emptyLayout.getVisibility() != View.VISIBLE) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override public void onEmptyStateHide() {
        if (emptyLayout.getVisibility() != View.GONE) {
            emptyLayout.setVisibility(View.GONE);
        }
    }
}

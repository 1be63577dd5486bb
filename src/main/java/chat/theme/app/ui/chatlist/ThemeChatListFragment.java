/*
 * Shows the user's chats from a local Realm in a RecyclerView and keeps them in step with the
 * server. onCreateView binds the views and builds the adapter chain (view holder factory, avatar
 * downloader, binder) around one Realm instance, then refreshes if the network is up. onRefresh
 * asks the API only for chats changed since the stored "last_request" mark, writes them into
 * Realm, updates the launcher badge and advances the mark. It runs on pull-to-refresh, on
 * creation, and from chat or comment broadcasts received between onResume and onPause. Search menu
 * callbacks send the query text to the adapter and swap the empty-state text, and the adapter's
 * empty-state callbacks show or hide the empty layout.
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
 * Tab fragment listing the user's chats
 */
public class ThemeChatListFragment extends Fragment
        implements ThemeChatListAdapter.OnEmptyStateChangeListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, MenuItem.OnActionExpandListener {

    /**
     * Size handed to UserAvatarDownloader for every row's avatar.
     */
    public final static int AVATAR_SIZE_IN_DP = 48;

    /**
     * Used both as the log tag and as the analytics screen name sent in onShow.
     */
    private static final String TAG = "ThemeChatList";
    @BindView(R.id.list)
    protected RecyclerView list;
    @BindView(R.id.empty_title)
    protected TextView emptyTitle;
    @BindView(R.id.empty_description)
    protected TextView emptyDescription;
    @BindView(R.id.empty)
    protected LinearLayout emptyLayout;
    @BindView(R.id.pullToRefresh)
    protected SwipeRefreshLayout refreshLayout;
    /**
     * Set only in onCreateView once an activity is attached; onResume null-checks it, but the
     * search, click and bus handlers expect it to exist.
     */
    private ThemeChatListAdapter adapter;
    /**
     * Shared with the binder and adapter built in makeAdapter; onRefresh checks isClosed before
     * writing because onDestroy closes it.
     */
    private Realm realm;
    private Bus bus;
    /**
     * Application context, so the badge update in onRefresh does not hold on to the activity.
     */
    private Context context;
    /**
     * Registered in onResume for both chat and comment broadcasts, so a new message updates the
     * home navigation counters and starts an incremental refresh.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getActivity is null once the fragment is detached; the cast assumes the host is
            // HomeTabsActivity.
            if (getActivity() != null) {
                ((HomeTabsActivity) getActivity()).updateNavigationCounters();
            }
            onRefresh();
            // For an ordered broadcast this result code is what later, lower-priority receivers
            // see; the filters in onResume give this receiver a high priority.
            setResultCode(Activity.RESULT_CANCELED);
        }
    };
    private ThemeChatApi api;
    private CoordinatorLayout mainLayout;
    private FloatingActionButton fab;
    /**
     * Holds the "last_request" mark used by onRefresh.
     */
    private SharedPreferences chatPreferences;


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chat_list, container, false);
        ButterKnife.bind(this, root);

        // Without this, onCreateOptionsMenu is never called and the search item gets no listeners.
        setHasOptionsMenu(true);

        HomeTabsActivity activity = (HomeTabsActivity) getActivity();
        // Without a host the bare view is returned and fields such as adapter, api and
        // chatPreferences stay null.
        if (activity == null) {
            return root;
        }
        mainLayout = activity.findViewById(R.id.main_content);
        fab = activity.getFab();
        // Only the empty title and description are used here; the action button stays hidden.
        root.findViewById(R.id.empty_button).setVisibility(View.GONE);
        api = ThemeChatApplication.getApi();

        chatPreferences = activity.getSharedPreferences("chat_pref", Context.MODE_PRIVATE);

        // A re-created view keeps the same instance, which is closed in onDestroy.
        if (realm == null) realm = Realm.getDefaultInstance();

        this.adapter = makeAdapter(activity);
        this.context = activity.getApplicationContext();
        bus = ThemeChatApplication.getBus();
        // With stable ids, notifyDataSetChanged lets RecyclerView keep matching rows to items
        // instead of treating every row as new.
        adapter.setHasStableIds(true);
        list.setAdapter(this.adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        refreshLayout.setOnRefreshListener(this);

        // Turning off change animations stops rows from cross-fading each time onOnlineContacts
        // rebinds the whole range.
        RecyclerView.ItemAnimator animator = list.getItemAnimator();
        if (animator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // Starts with the normal empty text; the search variant is swapped in only while the
        // search item is expanded.
        setEmptyStateContent();
        // When offline, the list shows only what Realm already holds.
        if (Utils.isNetworkAvailable(activity)) {
            onRefresh();
        }

        Utils.enableHideFabOnScroll(list, fab);
        return root;
    }

    /**
     * Reads the signed-in user id and wires the fragment itself into both the view holder factory
     * and the adapter.
     */
    private ThemeChatListAdapter makeAdapter(Activity activity) {
        SharedPreferences internalApplicationPreferences = activity.getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
        // -1 is the value when no "uid" entry has been stored.
        long userId = internalApplicationPreferences.getLong("uid", -1);

        ChatViewHolderFactory chatViewHolderFactory = new ChatViewHolderFactory(this, this);
        CircleTransform circleTransform = new CircleTransform();
        Picasso picasso = Picasso.with(getContext());
        UserAvatarDownloader avatarDownloader = new UserAvatarDownloader(picasso, circleTransform, AVATAR_SIZE_IN_DP);
        ThemeChatBinder chatBinder = new ThemeChatBinder(userId, realm, getResources(), avatarDownloader);
        return new ThemeChatListAdapter(chatViewHolderFactory, realm, chatBinder, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so bus events reach the fragment only while it is
        // resumed.
        bus.register(this);
        onShow();
        if (adapter != null) {
            // Redraws rows so Realm changes made while paused show up.
            adapter.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            // Receivers are registered here and unregistered in onPause, so broadcasts only
            // trigger refreshes while the screen is in the foreground.
            IntentFilter filterComment = new IntentFilter("chat.theme.app.BROADCAST_COMMENT");
            filterComment.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            IntentFilter filterChat = new IntentFilter("chat.theme.app.BROADCAST_CHAT");
            filterChat.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            getActivity().registerReceiver(notificationReceiver, filterChat);
            getActivity().registerReceiver(notificationReceiver, filterComment);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
        if (getActivity() != null) {
            getActivity().unregisterReceiver(notificationReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Tab switches call this even when the fragment is not resumed; onShow filters that case
        // out.
        onShow();
    }

    /**
     * Runs from both onResume and setUserVisibleHint, but acts only when the tab is visible and
     * resumed, so the shared FAB gets this tab's icon and click handler and one screen hit is sent
     * for each appearance.
     */
    private void onShow() {
        if (getUserVisibleHint() && isResumed()) {
            if (fab != null) {
                fab.setImageResource(R.drawable.ic_edit);
                fab.setOnClickListener(this);
                if (!fab.isShown()) {
                    fab.show();
                }
            }
            ThemeChatApplication application = (ThemeChatApplication) getActivity().getApplication();
            Tracker analytics = application.getDefaultTracker();
            analytics.setScreenName(TAG);
            analytics.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item's SearchView reports text, close and expand/collapse events back to this
        // fragment.
        inflater.inflate(R.menu.activity_tab_theme, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        item.setOnActionExpandListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returning true marks the item as handled; unknown ids fall through to the default
            // handling.
            case R.id.menu_settings:
                Intent intentSettings = new Intent(getActivity(), ContainerActivity.class);
                intentSettings.putExtra("extra_fragment", ContainerActivity.ChildFragment.settings);
                startActivity(intentSettings);
                return true;
            case R.id.menu_broadcast:
                startActivity(new Intent(getContext(), NewBroadcastActivity.class));
                return true;
            case R.id.menu_contact_add:
                startActivity(new Intent(getContext(), ContactAddActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        // Null on the first run, and then passed to listChat as is.
        String lastDateRequest = chatPreferences.getString("last_request", null);
        // Taken before the request goes out, so chats changed while it is in flight fall after
        // the next mark.
        DateFormat format = Utils.getServerDateTimeFormat();
        String requestTime = format.format(new Date());

        api.listChat(lastDateRequest).enqueue(new Callback<List<Chat>>() {
            @Override
            public void onResponse(@NonNull Call<List<Chat>> call, @NonNull Response<List<Chat>> response) {
                // An answer after onDestroy closed the Realm has no screen left to update.
                if (realm.isClosed()) return;
                if (response.isSuccessful()) {
                    // copyToRealmOrUpdate inserts new chats and overwrites stored ones that have
                    // the same primary key, so a partial list merges into the existing data.
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(response.body());
                    for (Chat chat : response.body()) {
                        realm.where(Chat.class).equalTo("id_chat", chat.getChatId()).findFirst();
                    }
                    realm.commitTransaction();
                    adapter.notifyDataSetChanged();

                    // Adds up unread badges over chats not left; for example chats with badges 2,
                    // 0 and 5 plus a left chat with 4 give 7 on the launcher icon.
                    int sum = realm.where(Chat.class).equalTo("left", false).greaterThan("badges", 0).findAll().sum("badges").intValue();
                    ShortcutBadger.applyCount(context, sum);

                    SharedPreferences.Editor editor = chatPreferences.edit();
                    // Stores the time taken before the request. The next refresh asks only for
                    // chats changed since then.
                    editor.putString("last_request", requestTime);
                    editor.apply();

                } else if (response.code() == 405) {
                    Log.wtf(TAG, "Method not allowed");
                }
                // Reached for both success and error responses, so the pull-to-refresh spinner
                // stops either way.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<List<Chat>> call, @NonNull Throwable t) {
                // A network failure keeps the old mark and tells the user through a snackbar on
                // the activity's main layout.
                Log.w(TAG, t.getMessage());
                refreshLayout.setRefreshing(false);
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Position indexes the adapter's current results, which can change between layout and
            // click, for example after a refresh or a search.
            Chat chat = adapter.getResults().get(position);
            if (chat == null) {
                return;
            }

            // ChatActivity receives the chat by its id under the "id_chat" extra.
            startActivity(new Intent(getContext(), ChatActivity.class)
                    .putExtra("id_chat", chat.getChatId()));
        } catch (IndexOutOfBoundsException ex) {
            // A position past the end of the results shows a snackbar instead of crashing.
            Snackbar.make(mainLayout, R.string.chat_list_error_index, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Set as the FAB's handler in onShow, so tapping the FAB opens the new-chat screen.
        startComposeChatActivity();
    }

    private void startComposeChatActivity() {
        Intent intent = new Intent(getContext(), NewChatActivity.class);
        startActivity(intent);
    }

    @Subscribe
    public void onOnlineContacts(final OnlineContactsEvent event) {
        // The bus can post from any thread, and adapter notifications have to happen on the main
        // thread, so off-main calls are handed to runOnUiThread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Rebinds every row so online markers update; with 10 chats that is the range 0 to 10.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        } else {
            getActivity().runOnUiThread(() -> adapter.notifyItemRangeChanged(0, adapter.getItemCount()));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // False leaves the long press unconsumed.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False lets SearchView handle the submit its own way; filtering already happens as the
        // user types.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke; true marks the change as handled.
        adapter.search(newText);
        return true;
    }

    @Override
    public boolean onClose() {
        // Clears the filter when the SearchView's close button is used.
        adapter.resetSearch();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // While searching, an empty list means no match, so the empty text changes to say so.
        setEmptyStateFilteringContent();
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Restores the normal empty text and clears the filter when search is left.
        setEmptyStateContent();
        adapter.resetSearch();
        return true;
    }

    public void setEmptyStateContent() {
        emptyTitle.setText(R.string.chat_list_empty_title);
        emptyDescription.setText(R.string.chat_list_empty_description);
    }

    public void setEmptyStateFilteringContent() {
        emptyTitle.setText(R.string.chat_list_search_empty_title);
        emptyDescription.setText(R.string.chat_list_search_empty_description);
    }

    @Override
    public void onEmptyStateShow() {
        // The check skips redundant visibility changes when the adapter reports the same state
        // again.
        if (emptyLayout.getVisibility() != View.VISIBLE) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEmptyStateHide() {
        // Same guard as in onEmptyStateShow, for hiding.
        if (emptyLayout.getVisibility() != View.GONE) {
            emptyLayout.setVisibility(View.GONE);
        }
    }

}

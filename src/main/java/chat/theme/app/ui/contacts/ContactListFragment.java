/*
 * Shows the signed-in user's contacts from the local Realm database in a list, keeps them in step
 * with the server and opens a chat detail, invitation or search from them. The inner adapter wraps
 * a live Realm query sorted with favorites first, and a search swaps that query for a filtered
 * one. onRefresh downloads the full list, upserts it into Realm and turns the new order into move
 * and insert notifications. The first time the tab is both visible and resumed, onShow asks for
 * READ_CONTACTS and starts a background contact sync. A SyncContactEvent then triggers another
 * refresh. Favorite taps call the API first, then write to Realm asynchronously and animate the
 * row's move. The Realm instance is opened in onCreateView and closed in onDestroy, so network
 * callbacks check whether it is closed before touching it.
 */
package chat.theme.app.ui.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.downloader.UserAvatarDownloader;
import chat.theme.app.core.events.OnlineContactsEvent;
import chat.theme.app.core.events.SyncContactEvent;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.services.SyncContacts;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.contactadd.ContactAddActivity;
import chat.theme.app.ui.contactdetail.ContactActivity;
import chat.theme.app.ui.home.HomeTabsActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance serves as the pull-to-refresh, row-click, FAB-click, search-text, search-close and
 * action-expand listener, so all of these callbacks share the fields below.
 */
public class ContactListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        MenuItem.OnActionExpandListener {
    /**
     * Used both as the log tag and as the analytics screen name sent from onShow.
     */
    private static final String TAG = "ContactList";
    /**
     * Belongs to the host activity, not to this fragment's view; it is the anchor for every
     * Snackbar shown here.
     */
    CoordinatorLayout mainLayout;
    RecyclerView list;
    SwipeRefreshLayout refreshLayout;
    /**
     * The host activity owns the FAB, so onShow sets its icon and click listener again each time
     * this tab is shown.
     */
    FloatingActionButton fab;
    ContactAdapter adapter;
    ThemeChatApi api;
    /**
     * One instance for the fragment's lifetime. The adapter's queries, the badge lookups during
     * binding and the network callbacks all use it.
     */
    private Realm realm;
    private Bus bus;

    /**
     * Stays null until onCreateOptionsMenu runs. The item is kept hidden except while a search
     * started from the FAB is open.
     */
    private MenuItem searchMenuItem;

    /**
     * Never reset, so the permission prompt and sync start happen at most once per fragment
     * instance, even if the user denies the permission.
     */
    private boolean syncContactRequested;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contact_list, container, false);
        setHasOptionsMenu(true);
        // Looked up in the activity rather than in root, because the Snackbar anchor lives outside
        // this fragment's layout.
        mainLayout = getActivity().findViewById(R.id.main_content);
        list = root.findViewById(R.id.list);
        refreshLayout = root.findViewById(R.id.pullToRefresh);
        // The cast assumes the host is HomeTabsActivity; any other host throws ClassCastException
        // here.
        fab = ((HomeTabsActivity) getActivity()).getFab();

        api = ThemeChatApplication.getApi();
        // A re-created view keeps the same instance, which is closed in onDestroy.
        if (realm == null) realm = Realm.getDefaultInstance();
        // Must come after the Realm is opened, because the adapter's constructor runs its first
        // query right away.
        adapter = new ContactAdapter(this);
        bus = ThemeChatApplication.getBus();
        // Item ids are id_user values, so RecyclerView can match rows across the move and insert
        // notifications sent by onRefresh and onFavoriteClick.
        adapter.setHasStableIds(true);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        refreshLayout.setOnRefreshListener(this);
        // Avoid a little blink when notifying changes
        RecyclerView.ItemAnimator animator = list.getItemAnimator();
        if (animator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        Utils.enableHideFabOnScroll(list, fab);
        // Without a network, the list shows only what Realm already holds until the user pulls to
        // refresh.
        if (Utils.isNetworkAvailable(getContext())) {
            onRefresh();
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row so that badge counts and online dots, which are read during binding,
        // reflect changes made while the fragment was paused.
        adapter.notifyDataSetChanged();
        onShow();
        // Registered only between onResume and onPause, so bus events posted while paused never
        // reach this fragment.
        bus.register(this);
    }

    /**
     * The pager can call this before the view exists; onShow does nothing until the fragment is
     * also resumed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onShow();
    }

    /**
     * Called from both onResume and setUserVisibleHint, and it works only when both conditions
     * hold, so whichever of the two arrives last does the work. Each time it passes the guard, it
     * sets up the shared FAB and sends an analytics screen view. The permission or sync step runs
     * only once.
     */
    private void onShow() {
        if (getUserVisibleHint() && isResumed()) {
            if (fab != null) {
                fab.setImageResource(R.drawable.ic_search);
                fab.setOnClickListener(this);
                if (!fab.isShown()) {
                    fab.show();
                }
            }
            if (!syncContactRequested) {
                // Below Android M, permissions are granted at install time, so the sync starts
                // without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // If the user declined before, an explanation dialog is shown first, and
                        // the request is made only when they confirm.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                            new MaterialDialog.Builder(getContext())
                                    .title(R.string.permission_read_contact_explained_title)
                                    .content(R.string.permission_read_contact_explained_content)
                                    .positiveText(R.string.working_gotit)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The request code 555 must match the check in
                                            // onRequestPermissionsResult for the sync to start
                                            // once the permission is granted.
                                            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 555);
                                        }
                                    }).show();
                        } else {
                            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 555);
                        }
                    } else {
                        adapter.startSyncContacts();
                    }
                } else {
                    adapter.startSyncContacts();
                }
                // Set right after the request is issued, not when it succeeds, so a pending or
                // refused request is not asked for again on later visits.
                syncContactRequested = true;
            }
            Tracker tracker = ((ThemeChatApplication) getActivity().getApplication()).getDefaultTracker();
            tracker.setScreenName(TAG);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume; Otto requires every register to be matched by
        // an unregister.
        bus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Retrofit callbacks can still arrive after this point, which is why they check
        // realm.isClosed() first.
        realm.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_tab_contact, menu);
        // The search item starts hidden; onClick reveals and expands it, and collapsing it hides
        // it again.
        searchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchMenuItem.setOnActionExpandListener(this);
        searchMenuItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_contact_add:
                startActivity(new Intent(getContext(), ContactAddActivity.class));
                return true;
            case R.id.menu_settings:
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                // ContainerActivity reads this extra to choose the settings fragment.
                intent.putExtra("extra_fragment", ContainerActivity.ChildFragment.settings);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called on pull-to-refresh, from onCreateView when the network is available, and after a
     * contact sync. The whole server list is upserted into Realm. The change is then reported to
     * the adapter as moves and inserts rather than as a full reset, so rows animate into place.
     */
    @Override
    public void onRefresh() {
        api.listContact().enqueue(new Callback<List<Contact>>() {
            @Override
            public void onResponse(Call<List<Contact>> call, Response<List<Contact>> response) {
                // An answer after onDestroy closed the Realm has no screen left to update.
                if (realm.isClosed()) return;
                // Because copyToRealmOrUpdate only inserts or updates rows, the loop below only
                // has to handle moves and inserts.
                if (response.isSuccessful()) {
                    List<Long> shownOrder = new ArrayList<>();
                    // Snapshot the rows' order by id_user before the write. After the commit the
                    // live results hold the new order: each id found here is moved from the row
                    // the notifications before it left it in, and an id not found here becomes an
                    // insert.
                    long contactsSize = adapter.getResults().size();
                    // adapter.getResults() is the live RealmResults itself, so reading it after
                    // the commit already gives the new order; that is why the old order must be
                    // copied here first.
                    for (int i = 0; i < contactsSize; i++) {
                        shownOrder.add(adapter.getResults().get(i).getId_user());
                    }
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();

                    int listSize = adapter.getResults().size();
                    for (int i = 0; i < listSize; i++) {
                        long id = adapter.getResults().get(i).getId_user();
                        // from is an int, so remove(from) removes by position rather than by
                        // value. Example: old order [A,B], new order [C,B,A]: C is inserted at 0,
                        // giving [C,A,B]; B moves from 2 to 1, giving [C,B,A]; A moves from 2 to
                        // 2.
                        int from = shownOrder.indexOf(id);
                        if (from != -1) {
                            adapter.notifyItemMoved(from, i);
                            shownOrder.remove(from);
                        } else {
                            adapter.notifyItemInserted(i);
                        }
                        // Keeps shownOrder equal to what the adapter has been told so far, so the
                        // next indexOf returns a position that is current after the earlier
                        // notifications.
                        shownOrder.add(i, id);
                    }
                    // Rebind every row last, because copyToRealmOrUpdate may have changed fields
                    // of contacts whose position stayed the same.
                    adapter.notifyItemRangeChanged(0, listSize);
                } else {
                    // Only 405 gets its own log message; every other failing status goes to the
                    // same line, and neither case touches Realm.
                    switch (response.code()) {
                        case 405:
                            Log.wtf(TAG, "Method not allowed");
                            break;
                        default:
                            Log.wtf(TAG, "Unknown error");
                            break;
                    }
                }
                // Reached on both success and HTTP error, so the spinner always stops when an
                // answer arrives.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<Contact>> call, Throwable t) {
                Log.d(TAG, t.getMessage());
                // A failed call leaves Realm and the list unchanged and shows a network error.
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The FAB click is the only thing that reveals the search item; searchMenuItem must
        // already be set by onCreateOptionsMenu.
        searchMenuItem.setVisible(true);
        searchMenuItem.expandActionView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.getItemViewType(position) == ContactAdapter.TYPE_THEMEUSER) {
            Contact contact = adapter.getResults().get(position);
            Intent intent = new Intent(getContext(), ContactActivity.class);
            // The detail screen gets id_user under the key contact_id.
            intent.putExtra("contact_id", contact.getId_user());
            startActivity(intent);
        } else {
            final Contact finalContact = adapter.getInviteContacts().get(position - adapter.getResults().size());
            // A phone number is preferred and opens an SMS app with a prefilled invitation. An
            // email address goes through a confirmation dialog and then the invite API. A contact
            // with neither gets no action.
            if (finalContact.getPhone() != null) {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:" + finalContact.getPhone()));
                smsIntent.putExtra("sms_body", getString(R.string.contact_list_invite_sms));
                startActivity(smsIntent);
            } else if (finalContact.getEmail() != null) {
                new MaterialDialog.Builder(getContext())
                        .title(R.string.contact_list_invite_title)
                        .content(String.format(getString(R.string.contact_list_invite_content), finalContact.getEmail()))
                        .positiveText(R.string.contact_list_invite_positive)
                        .negativeText(android.R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                api.inviteContact(finalContact.getEmail()).enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (response.isSuccessful()) {
                                            // The toast is the only feedback; the list is not
                                            // changed by an invitation.
                                            Toast.makeText(getContext(), R.string.contact_list_invite_success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getContext(), R.string.contact_list_invite_error, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 555 is the code passed to requestPermissions in onShow. An empty grantResults means the
        // request was interrupted, and it is treated as not granted.
        if (requestCode == 555) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                adapter.startSyncContacts();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Rows are the Realm contacts in results followed by the contacts in inviteContacts. The
     * adapter listens for changes on its current Realm query.
     */
    private class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements RealmChangeListener<RealmResults<Contact>> {
        private static final int AVATAR_SIZE_IN_DP = 48;
        public static final int TYPE_THEMEUSER = 0;
        public static final int TYPE_EXTUSER = 1;

        /**
         * results is the same object as dbResults, because sortResults returns it unchanged, so it
         * changes as soon as a Realm write commits, before any notification is sent.
         */
        private RealmResults<Contact> dbResults;
        private List<Contact> results, inviteContacts;
        private AdapterView.OnItemClickListener itemClickListener;
        private UserAvatarDownloader avatarDownloader;
        /**
         * Read from the "uid" preference, defaulting to -1. baseQuery excludes this id so the
         * signed-in user never appears in their own list.
         */
        private long user_id;

        public ContactAdapter(AdapterView.OnItemClickListener itemClickListener) {
            user_id = getContext().getSharedPreferences("internal_preferences", Context.MODE_PRIVATE)
                    .getLong("uid", -1);
            // Sorting favorite descending puts favorites first; each group is then ordered by
            // first name, then last name. Example: favorites Zoe and Adam and non-favorite Bob are
            // ordered Adam, Zoe, Bob.
            dbResults = baseQuery().sort(new String[]{"favorite", "first_name", "last_name"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING}).findAll();
            dbResults.addChangeListener(this);
            results = sortResults();
            this.itemClickListener = itemClickListener;
            avatarDownloader = new UserAvatarDownloader(Picasso.with(getContext()), new CircleTransform(), AVATAR_SIZE_IN_DP);
            inviteContacts = new ArrayList<>();
        }

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type picks between the Realm-contact layout and the external-contact
            // layout.
            View view = viewType == TYPE_THEMEUSER ?
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contact_list_item, parent, false) :
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contact_list_item_ext, parent, false);
            return new ContactHolder(view, itemClickListener);
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            try {
                Contact contact;
                if (position >= results.size()) {
                    contact = inviteContacts.get(position - results.size());
                } else {
                    contact = results.get(position);
                    if (contact.isFavorite()) {
                        holder.favorite.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_favorites));
                    } else {
                        holder.favorite.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_not_favorite));
                    }
                    // The alpha is applied to both icons, so favorite and non-favorite icons are
                    // drawn equally dimmed.
                    holder.favorite.setAlpha(0.54f);
                    if (contact.isOnline()) {
                        holder.online.setVisibility(View.VISIBLE);
                        holder.online.setImageResource(R.drawable.badge_online);
                    } else {
                        holder.online.setVisibility(View.GONE);
                    }
                    if (position == 0) {
                        holder.subheaderLayout.setVisibility(View.VISIBLE);
                        if (contact.isFavorite()) {
                            holder.subheader.setText(R.string.contact_list_subheader_favorite);
                        } else {
                            holder.subheader.setText(R.string.contact_list_subheader_contacts);
                        }
                    } else {
                        // A subheader depends on the previous row, which is why favorite changes
                        // rebind the whole range rather than just the moved row.
                        Contact previousContact = results.get(position - 1);
                        if (previousContact.isFavorite() && !contact.isFavorite()) {
                            holder.subheaderLayout.setVisibility(View.VISIBLE);
                            holder.subheader.setText(R.string.contact_list_subheader_contacts);
                        } else {
                            holder.subheaderLayout.setVisibility(View.GONE);
                        }
                    }
                }
                // The second line shows the formatted username if there is one, otherwise the
                // phone number, otherwise the email.
                holder.name.setText(contact.getContactName(getResources()));
                if (contact.getUsername() != null) {
                    holder.username.setText(Contact.usernameFormat(getResources(), contact.getUsername()));
                } else if (contact.getPhone() != null) {
                    holder.username.setText(contact.getPhone());
                } else {
                    holder.username.setText(contact.getEmail());
                }
                avatarDownloader.downloadIntoView(contact, holder.image);
                // Adds up the unread counts of every chat that has this user as a member and has
                // not been left. This runs on the main thread for each bind.
                int badges = realm.where(Chat.class).equalTo("users.val", contact.getId_user())
                        .equalTo("left", false).sum("badges").intValue();
                if (badges > 0) {
                    // Counts above 99 are shown as 99.
                    if (badges > 99) {
                        holder.badges.setText(String.valueOf(99));
                    } else {
                        holder.badges.setText(String.valueOf(badges));
                    }
                    holder.badges.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the badge's space, so the row layout does
                    // not shift.
                    holder.badges.setVisibility(View.INVISIBLE);
                }
            } catch (IndexOutOfBoundsException e) {
                Snackbar.make(mainLayout, R.string.chat_list_error_index, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public void onChange(RealmResults<Contact> element) {
            results = sortResults();
        }

        @Override
        public int getItemCount() {
            return results.size() + inviteContacts.size();
        }

        @Override
        public long getItemId(int position) {
            if (position < results.size()) {
                return results.get(position).getId_user();
            } else {
                return inviteContacts.get(position - results.size()).getId_user();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_THEMEUSER;
        }

        public List<Contact> getResults() {
            return results;
        }

        public List<Contact> getInviteContacts() {
            return inviteContacts;
        }

        public void startSyncContacts() {
            // Each call starts a new thread running SyncContacts. onSyncFinished refreshes from
            // the server when a SyncContactEvent arrives.
            Thread thread = new Thread(new SyncContacts(getActivity().getApplicationContext(), getActivity(),
                    ((ThemeChatApplication) getActivity().getApplication()).getGson()));
            thread.start();
        }

        private RealmQuery<Contact> baseQuery() {
            // This is the starting query for the initial, searched and reset lists, so the
            // signed-in user is excluded from all of them.
            return realm.where(Contact.class).not().equalTo("id_user", user_id);
        }

        private List<Contact> sortResults() {
            // Returns the live results unchanged; the order comes entirely from the query's sort.
            return dbResults;
        }

        /**
         * An empty text falls back to the full list. Otherwise rows match when the first or last
         * name starts with the text, ignoring case. Example: "jo" matches John Smith and Ann
         * Jones. The result keeps the same favorite-then-name order.
         */
        public void search(String text) {
            if (text.equals("")) {
                resetSearch();
                return;
            }
            dbResults = baseQuery().beginGroup().beginsWith("first_name", text, Case.INSENSITIVE).or()
                    .beginsWith("last_name", text, Case.INSENSITIVE).endGroup()
                    .sort(new String[]{"favorite", "first_name", "last_name"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING}).findAll();
            dbResults.addChangeListener(this);
            results = sortResults();
            // The whole query is replaced, so there are no per-row changes to report and the full
            // list is rebound.
            notifyDataSetChanged();
        }

        public void resetSearch() {
            // Builds the same unfiltered, sorted query as the constructor and rebinds the whole
            // list.
            dbResults = baseQuery().sort(new String[]{"favorite", "first_name", "last_name"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING}).findAll();
            dbResults.addChangeListener(this);
            results = sortResults();
            notifyDataSetChanged();
        }
    }

    /**
     * Shared by both row layouts. The invite and favorite views are null-checked because a layout
     * may lack them. The whole row and the invite button both report to the fragment's
     * onItemClick.
     */
    private class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView username;
        ImageView image;
        Button invite;
        ImageView favorite;
        ImageView online;
        RelativeLayout subheaderLayout;
        TextView subheader, badges;
        AdapterView.OnItemClickListener listener;

        public ContactHolder(View itemView, AdapterView.OnItemClickListener listener) {
            super(itemView);
            name = itemView.findViewById(R.id.contact_name);
            username = itemView.findViewById(R.id.contact_username);
            image = itemView.findViewById(R.id.contact_image);
            invite = itemView.findViewById(R.id.contact_invite);
            favorite = itemView.findViewById(R.id.contact_favorite);
            online = itemView.findViewById(R.id.contact_online);

            subheaderLayout = itemView.findViewById(R.id.contact_subheader_layout);
            subheader = itemView.findViewById(R.id.contact_subheader);
            badges = itemView.findViewById(R.id.contact_badges);
            this.listener = listener;
            itemView.setOnClickListener(this);

            // Sets capitalized-words, no-suggestion text input on the name view.
            name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            if (invite != null) {
                invite.setOnClickListener(this);
            }

            if (favorite != null) {
                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the holder's current adapter position, which can be NO_POSITION
                        // while the row is being rebuilt.
                        onFavoriteClick(getAdapterPosition());
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            // Passes a null parent and the row's stable id to the fragment's onItemClick.
            if (listener != null) {
                listener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
            }
        }
    }

    /**
     * Toggles a favorite by calling the server first and changing the Realm row only after a
     * successful answer. The list is then told that the row moved from the tapped position to its
     * new sorted index. A failed or unsuccessful call leaves everything as it was.
     */
    private void onFavoriteClick(final int position) {
        // A row being rebuilt has no position yet, and the tap is dropped.
        if (position == RecyclerView.NO_POSITION) return;
        // The position is captured now, while the callbacks below run later and report the move
        // from this old position.
        final Contact contact = adapter.getResults().get(position);
        if (!contact.isFavorite()) {
            api.addFavoriteContact(contact.getId_user()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (realm.isClosed()) return;
                    if (response.isSuccessful()) {
                        // The contact tapped is the one updated, wherever the list has moved it
                        // since.
                        final long id =  contact.getId_user();
                        // The transaction runs on a background thread with its own Realm; since
                        // Realm objects cannot cross threads, it gets only the id and looks the
                        // row up again.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Contact dbContact = realm.where(Contact.class).equalTo("id_user", id).findFirst();
                                dbContact.setFavorite(true);

                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // By now the live results are re-sorted, so indexOf gives the new
                                // position. Example: in [A(fav), B, C], favoriting C gives [C, A,
                                // B] and a move from 2 to 0. Every row is then rebound because
                                // subheaders and favorite icons change.
                                int newPosition = adapter.getResults().indexOf(contact);
                                adapter.notifyItemMoved(position, newPosition);
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Ignored
                }
            });
        } else {
            api.removeFavoriteContact(contact.getId_user()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (realm.isClosed()) return;
                    if (response.isSuccessful()) {
                        final long id =  contact.getId_user();
                        // Same steps as the add branch, setting favorite to false instead.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Contact dbContact = realm.where(Contact.class).equalTo("id_user", id).findFirst();
                                dbContact.setFavorite(false);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                int newPosition = adapter.getResults().indexOf(contact);
                                // Example: in [A(fav), B(fav), C], unfavoriting A gives [B, A, C]
                                // and a move from 0 to 1.
                                adapter.notifyItemMoved(position, newPosition);
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Ignored
                }
            });
        }
    }

    @Subscribe
    public void onOnlineContacts(OnlineContactsEvent event) {
        // The event may arrive on a background thread, and adapter notifications must run on the
        // main thread, so the handler hops there when needed. Rebinding every row re-reads each
        // contact's online flag.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }
            });
        }
    }

    @Subscribe
    public void onSyncFinished(SyncContactEvent event) {
        // Runs after a device-contact sync so the contacts the sync produced are fetched from the
        // server and shown.
        onRefresh();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView; filtering already happens as the
        // text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke runs a new Realm query and rebinds the whole list.
        adapter.search(newText);
        return  true;
    }

    @Override
    public boolean onClose() {
        adapter.resetSearch();
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing clears the filter and hides the item again, so the FAB is once more the only
        // way into search.
        adapter.resetSearch();
        searchMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true allows the search item to expand.
        return true;
    }
}

/*
 * Shows the signed-in user's contacts from the local Realm database in a RecyclerView, with
 * favorites first, and keeps them in step with the server. ContactAdapter wraps a live, sorted
 * RealmResults query that leaves out the current user. onRefresh downloads the contact list,
 * writes it into Realm and turns the change from the old row order to the new one into move and
 * insert notifications. When the tab is both visible and resumed, onShow turns the shared floating
 * button into a search trigger and, once per instance, asks for the contacts permission and starts
 * a device contact sync; a SyncContactEvent on the bus then triggers another refresh. The Realm
 * instance lives from onCreateView to onDestroy, and favorite toggles are written to Realm only
 * after the server accepts them.
 */
package chat.theme.app.ui.contactlist;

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
import android.widget.AdapterView.OnItemClickListener;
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
 * List of contacts of the user taken from the local database
 */
public class ContactListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, View.OnClickListener,
        SearchView.OnQueryTextListener, SearchView.OnCloseListener, MenuItem.OnActionExpandListener {
    /**
     * Used both as the log tag and as the screen name sent to the analytics tracker.
     */
    private final static String TAG = "ContactList";
    private ThemeChatApi api;
    /**
     * Opened in onCreateView and closed in onDestroy; the adapter's live results and every Realm
     * read in the callbacks need it open.
     */
    private Realm realm;
    private RecyclerView list;
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton fab;
    private CoordinatorLayout mainLayout;
    /**
     * Set in onCreateOptionsMenu; hidden until the floating button is tapped, and hidden again
     * when its search view collapses.
     */
    private MenuItem searchMenuItem;
    private ContactAdapter adapter;

    private Bus bus;
    /**
     * Set by the first onShow that starts the sync or the permission request, so neither repeats
     * while this fragment instance lives, even if the permission is then refused.
     */
    private boolean syncContactRequested;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_list, container, false);
        setHasOptionsMenu(true);
        // main_content is looked up in the host activity rather than in this fragment's view, so
        // snackbars attach to the activity's layout.
        mainLayout = getActivity().findViewById(R.id.main_content);
        list = v.findViewById(R.id.list);
        refreshLayout = v.findViewById(R.id.pullToRefresh);
        // The cast requires the host to be HomeTabsActivity; the button is shared, which is why
        // onShow sets its icon and listener each time this tab shows.
        fab = ((HomeTabsActivity) getActivity()).getFab();

        api = ThemeChatApplication.getApi();
        // A re-created view keeps the same instance, which is closed in onDestroy.
        if (realm == null) realm = Realm.getDefaultInstance();
        // The adapter's constructor runs a Realm query, so realm must already be open at this
        // point.
        adapter = new ContactAdapter(this);
        bus = ThemeChatApplication.getBus();

        // getItemId returns id_user for each row, which lets the RecyclerView keep views matched
        // to contacts across moves.
        adapter.setHasStableIds(true);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        refreshLayout.setOnRefreshListener(this);
        // Refreshes mark every row as changed; with change animations on, each redraw would
        // crossfade the whole list.
        RecyclerView.ItemAnimator itemAnimator = list.getItemAnimator();
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        Utils.enableHideFabOnScroll(list, fab);

        // Without a network the list shows only what Realm already holds and no request is made.
        if (Utils.isNetworkAvailable(getContext())) {
            onRefresh();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row so badge counts and online markers are read again from Realm after the
        // pause.
        adapter.notifyDataSetChanged();
        onShow();
        // Registered only between onResume and onPause, so bus events that arrive while paused are
        // not delivered here.
        bus.register(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // In a tab pager this hint changes when the tab is swiped to; onShow is also called from
        // onResume, and its guard lets it act only when both conditions hold.
        onShow();
    }

    private void onShow() {
        // Example: resuming while another tab shows gives a false hint and nothing runs; the later
        // swipe here calls setUserVisibleHint(true) with the fragment resumed, and onShow runs
        // then.
        if (getUserVisibleHint() && isResumed()) {

            if (fab != null) {
                fab.setImageResource(R.drawable.ic_search);
                fab.setOnClickListener(this);
                if (!fab.isShown()) {
                    fab.show();
                }
            }

            if (!syncContactRequested) {
                //sync user contacts
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // When the user has refused before, a dialog explains the need first, and
                        // the request is made only from its positive button.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.READ_CONTACTS)) {
                            new MaterialDialog.Builder(getContext())
                                    .title(R.string.permission_read_contact_explained_title)
                                    .content(R.string.permission_read_contact_explained_content)
                                    .positiveText(R.string.working_gotit)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // 555 is the request code that
                                            // onRequestPermissionsResult matches to start the
                                            // sync.
                                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 555);
                                        }
                                    })
                                    .show();

                        } else {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 555);
                        }
                    } else {
                        adapter.startSyncContacts();
                    }
                } else {
                    adapter.startSyncContacts();
                }
                syncContactRequested = true;
            }

            // A screen view is sent every time the tab shows, not only the first time.
            Tracker tracker = ((ThemeChatApplication) getActivity().getApplication()).getDefaultTracker();
            tracker.setScreenName(TAG);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume.
        bus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending network callbacks can still arrive after this; those that use Realm check
        // isClosed first.
        realm.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_tab_contact, menu);
        searchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchMenuItem.setOnActionExpandListener(this);
        // The search item starts hidden; the floating button's onClick shows and expands it.
        searchMenuItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_contact_add:
                startActivity(new Intent(getContext(), ContactAddActivity.class));
                return true;

            case R.id.menu_settings:
                Intent i = new Intent(getActivity(), ContainerActivity.class);
                i.putExtra("extra_fragment", ContainerActivity.ChildFragment.settings);
                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRefresh() {
        // Runs from onCreateView when a network is available, from the swipe gesture, and after
        // each SyncContactEvent; Retrofit delivers the callback on the main thread, where this
        // Realm instance was opened.
        api.listContact().enqueue(new Callback<List<Contact>>() {
            @Override
            public void onResponse(Call<List<Contact>> call, Response<List<Contact>> response) {
                // An answer after onDestroy closed the Realm has no screen left to update.
                if (realm.isClosed()) return;
                if (response.isSuccessful()) {
                    // The order of the rows by id_user must be captured before the write, because
                    // the live results change as soon as the transaction commits.
                    List<Long> shownOrder = new ArrayList<>();
                    long size = adapter.getResults().size();

                    for (int i = 0; i < size; i++) {
                        shownOrder.add(adapter.getResults().get(i).getId_user());
                    }

                    realm.beginTransaction();
                    // Contacts already stored are updated by primary key and new ones are added;
                    // this write deletes nothing, so the row count does not drop here.
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();
                    size = adapter.getResults().size();

                    // A contact seen before is reported as moved from the slot that the
                    // notifications before it left it in; an unseen one is reported as inserted.
                    // For example, ids [7, 42] that become [42, 9, 7] give move(1, 0), then
                    // insert(1), and 7 is then at 2 already.
                    for (int i = 0; i < size; i++) {
                        long id = adapter.getResults().get(i).getId_user();
                        // id is boxed to Long for indexOf, which compares by value, not by
                        // reference.
                        int from = shownOrder.indexOf(id);
                        if (from != -1) {
                            adapter.notifyItemMoved(from, i);
                            // from is an int, so this removes by index rather than by value.
                            shownOrder.remove(from);
                        } else {
                            adapter.notifyItemInserted(i);
                        }
                        // Placing the id at i keeps shownOrder equal to what the adapter has been
                        // told so far, so later from indexes stay correct.
                        shownOrder.add(i, id);
                    }
                    //redraw list
                    adapter.notifyItemRangeChanged(0, (int) size);


                } else {
                    // Both branches only log; the list keeps its current Realm content.
                    switch (response.code()) {
                        case 405:
                            Log.wtf(TAG, "Method not allowed");
                            break;
                        default:
                            Log.wtf(TAG, "Unknown error");
                            break;
                    }
                }
                // Stops the spinner whether the request succeeded or not.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<Contact>> call, Throwable t) {
                Log.d(TAG, t.getMessage());
                // Failures only show a snackbar; Realm and the list are left as they were.
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Tapping the floating button while this tab shows reveals the search item and opens its
        // field; onMenuItemActionCollapse hides it again.
        searchMenuItem.setVisible(true);
        searchMenuItem.expandActionView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ContactHolder.onClick calls this with a null parent and the adapter position; rows below
        // results.size() are Realm users, rows past them come from inviteContacts.
        if (adapter.getItemViewType(position) == ContactAdapter.TYPE_THEMEUSER) {
            Contact item = adapter.getResults().get(position);

            Intent intent = new Intent(getContext(), ContactActivity.class);
            // The detail screen gets only the user id under "contact_id", not the contact object.
            intent.putExtra("contact_id", item.getId_user());
            startActivity(intent);
        } else {//start an external invited
            // The invite index is the position minus the number of Realm rows; example: with 4
            // users, position 5 reads inviteContacts.get(1).
            final Contact finalContact = adapter.getInviteContacts().get(position - adapter.getResults().size());

            // Phone wins: an SMS draft opens with the invite text; email is used only when there
            // is no phone, and a contact with neither gets no action.
            if (finalContact.getPhone() != null) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:" + finalContact.getPhone()));
                sendIntent.putExtra("sms_body", getString(R.string.contact_list_invite_sms));
                startActivity(sendIntent);
            } else if (finalContact.getEmail() != null) {
                new MaterialDialog.Builder(getContext())
                        .title(R.string.contact_list_invite_title)
                        .content(String.format(getString(R.string.contact_list_invite_content), finalContact.getEmail()))
                        .positiveText(R.string.contact_list_invite_positive)
                        .negativeText(android.R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Only the email address is sent; the toast reports the server's
                                // answer, and nothing is written to Realm.
                                api.inviteContact(finalContact.getEmail()).enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (response.isSuccessful()) {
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
        // Only the code sent from onShow is handled here; any other code goes to the base class.
        if (requestCode == 555) {
            // An empty grantResults array means the request was interrupted, so the sync starts
            // only on an explicit grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                adapter.startSyncContacts();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * position is the adapter position at click time; the contact is read there once, as the list
     * may change before the server responds.
     */
    private void onFavoriteClick(final int position) {
        // A row being rebuilt has no position yet, and the tap is dropped.
        if (position == RecyclerView.NO_POSITION) return;
        final Contact contact = adapter.getResults().get(position);
        // The branch follows the flag read at click time; Realm changes only after the server
        // answers with success.
        if (!contact.isFavorite()) {//add to favorite
            api.addFavoriteContact(contact.getId_user()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (realm.isClosed()) return;
                    if (response.isSuccessful()) {//update realm
                        // Read on the main thread before the async write, since the managed
                        // contact cannot be used on the background thread.
                        final long id_user = contact.getId_user();
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // The async transaction runs on a background Realm, so the contact
                                // is looked up again by id rather than passing it across threads.
                                Contact contactToUpdate = realm.where(Contact.class).equalTo("id_user", id_user)
                                        .findFirst();
                                contactToUpdate.setFavorite(true);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                // contact is still the managed object, so after the write it is
                                // found at its new place in the favorites-first order; example:
                                // favorites Ann and Bob, others Carl, Dan, Eve and Fay, favoriting
                                // Fay moves her from 5 to 2.
                                int newPosition = adapter.getResults().indexOf(contact);
                                adapter.notifyItemMoved(position, newPosition);
                                // All rows redraw because each subheader depends on the previous
                                // row's favorite flag, which changes around both the old and the
                                // new slot.
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                            }
                        });

                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
                }
            });

        } else {//remove from favorite
            // Mirrors the branch above with the flag set to false; the contact moves down into the
            // non-favorite part by name.
            api.removeFavoriteContact(contact.getId_user()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (realm.isClosed()) return;
                    if (response.isSuccessful()) {//update realm
                        final long id_user = contact.getId_user();
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Contact contactToUpdate = realm.where(Contact.class).equalTo("id_user", id_user)
                                        .findFirst();
                                contactToUpdate.setFavorite(false);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                int newPosition = adapter.getResults().indexOf(contact);
                                adapter.notifyItemMoved(position, newPosition);
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                            }
                        });

                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    @Subscribe
    public void onOnlineContacts(OnlineContactsEvent event) {
        // Adapter notifications must run on the main thread, so an event handled on another thread
        // is forwarded there.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Online status is read in onBindViewHolder, so redrawing every row shows the new
            // flags without moving any.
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
        // A finished sync is answered with a fresh server download through onRefresh.
        onRefresh();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke runs a new Realm query; an empty text restores the full list.
        adapter.search(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling; filtering
        // already happened as the text changed.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning true tells the SearchView this listener handled the close, so it does not
        // clear or dismiss itself.
        adapter.resetSearch();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the search item expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Restores the full list and hides the item until the floating button is tapped again.
        adapter.resetSearch();
        searchMenuItem.setVisible(false);
        return true;
    }

    /**
     * Lists the live Realm contacts first, then inviteContacts as extra rows, and listens to its
     * own Realm results so results follows each new query.
     */
    private class ContactAdapter extends RecyclerView.Adapter<ContactHolder> implements RealmChangeListener<RealmResults<Contact>> {
        public static final int TYPE_THEMEUSER = 0;
        public static final int TYPE_EXTUSER = 1;
        /**
         * In dp; passed to UserAvatarDownloader together with the circle crop.
         */
        private static final int AVATAR_SIZE_IN_DP = 48;

        //id of the current user, excluded from the list
        private long user_id;

        /**
         * sortResults returns dbResults itself, so this field and dbResults point to the same live
         * list.
         */
        private List<Contact> results;//used by adapter
        private RealmResults<Contact> dbResults;//used as support for searches
        private OnItemClickListener itemClickListener;
        private UserAvatarDownloader avatarDownloader;
        private List<Contact> inviteContacts;

        public ContactAdapter(OnItemClickListener itemClickListener) {
            // Falls back to -1 when no "uid" preference is stored; baseQuery then excludes only
            // rows whose id_user is -1.
            user_id = getContext().getSharedPreferences("internal_preferences", Context.MODE_PRIVATE).getLong("uid", -1);
            // Favorites first, then first name and last name from A to Z; example: favorite Zoe
            // comes before non-favorite Adam, and Ann Lee before Ann Ray.
            dbResults = baseQuery().sort(new String[]{"favorite", "first_name", "last_name"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING}).findAll();
            // onChange only reassigns results; the RecyclerView is refreshed by the explicit
            // notify calls elsewhere.
            dbResults.addChangeListener(this);
            results = sortResults();
            this.itemClickListener = itemClickListener;
            avatarDownloader = new UserAvatarDownloader(Picasso.with(getContext()),
                    new CircleTransform(), AVATAR_SIZE_IN_DP);
            // Starts empty; getItemCount adds its size after the Realm rows.
            inviteContacts = new ArrayList<>();
        }

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;
            // The view type picks between the user row layout and the external contact row layout.
            if (viewType == TYPE_THEMEUSER) {
                itemView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.layout_contact_list_item, parent, false);
            } else {
                itemView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.layout_contact_list_item_ext, parent, false);
            }
            return new ContactHolder(itemView, this.itemClickListener);
        }

        @Override
        public void onBindViewHolder(ContactHolder h, int position) {
            try {
                Contact item;
                // Positions at or past the Realm rows read inviteContacts; those rows skip the
                // favorite icon, online badge and subheader.
                if (position >= results.size()) {//external contact
                    item = inviteContacts.get(position - results.size());
                } else {
                    item = results.get(position);

                    if (item.isFavorite()) {
                        h.favorite.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_menu_favorites));
                    } else {
                        h.favorite.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_not_favorite));
                    }
                    h.favorite.setAlpha(0.54f);

                    if (item.isOnline()) {
                        h.online.setVisibility(View.VISIBLE);
                        h.online.setImageResource(R.drawable.badge_online);
                    } else {
                        h.online.setVisibility(View.GONE);
                    }

                    // The first row gets a favorites or contacts header by its own flag; later
                    // rows get one only where a favorite is followed by a non-favorite. Example:
                    // Ann and Bob favorites, then Carl: Ann shows favorites, Bob none, Carl
                    // contacts.
                    if (position == 0) {
                        h.subheaderLayout.setVisibility(View.VISIBLE);
                        if (item.isFavorite())
                            h.subheader.setText(R.string.contact_list_subheader_favorite);
                        else
                            h.subheader.setText(R.string.contact_list_subheader_contacts);
                    } else if (results.get(position - 1).isFavorite() && !item.isFavorite()) {
                        h.subheaderLayout.setVisibility(View.VISIBLE);
                        h.subheader.setText(R.string.contact_list_subheader_contacts);
                    } else {
                        h.subheaderLayout.setVisibility(View.GONE);
                    }
                }

                h.name.setText(item.getContactName(getResources()));
                // The second line falls back from username to phone to email, which may itself be
                // null.
                if (item.getUsername() != null) {
                    h.username.setText(Contact.usernameFormat(getResources(), item.getUsername()));
                } else if (item.getPhone() != null) {
                    h.username.setText(item.getPhone());
                } else {
                    h.username.setText(item.getEmail());
                }

                //download user image
                avatarDownloader.downloadIntoView(item, h.image);

                // display chat badges
                int badges = realm.where(Chat.class).equalTo("users.val", item.getId_user())
                        .equalTo("left", false).sum("badges").intValue();
                if (badges > 0) {
                    // Counts above 99 are shown as 99; example: 150 unread shows "99".
                    if (badges > 99) {
                        h.badges.setText(String.valueOf(99));
                    } else {
                        h.badges.setText(String.valueOf(badges));
                    }
                    h.badges.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the space, so rows with and without a badge
                    // line up.
                    h.badges.setVisibility(View.INVISIBLE);
                }

            } catch (IndexOutOfBoundsException e) {
                // An index past either list shows an error snackbar instead of crashing; that row
                // keeps whatever it showed before.
                Snackbar.make(mainLayout, R.string.chat_list_error_index, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public void onChange(RealmResults<Contact> element) {
            // Called by Realm after each commit that touches these results, including the writes
            // in onRefresh and onFavoriteClick.
            results = sortResults();
        }

        @Override
        public int getItemCount() {
            // Realm rows and invite rows together; position numbers run through results first,
            // then inviteContacts.
            return results.size() + inviteContacts.size();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_THEMEUSER;
        }

        @Override
        public long getItemId(int position) {
            // Both branches return id_user, so stable ids are unique only while the two lists
            // share no user.
            if (position < results.size()) {
                return results.get(position).getId_user();
            }
            return inviteContacts.get(position - results.size()).getId_user();
        }

        public List<Contact> getResults() {
            return results;
        }

        public List<Contact> getInviteContacts() {
            return inviteContacts;
        }

        public void startSyncContacts() {
            // SyncContacts runs on a new plain thread with the application context, the activity
            // and the app's Gson instance.
            new Thread(new SyncContacts(getActivity().getApplicationContext(), getActivity(),
                    ((ThemeChatApplication) getActivity().getApplication()).getGson())).start();
        }

        private RealmQuery<Contact> baseQuery() {
            // not().equalTo excludes the current user from every query built here, searches
            // included.
            return realm.where(Contact.class).not().equalTo("id_user", user_id);
        }

        private List<Contact> sortResults() {
            return dbResults;
        }

        /**
         * Matches name prefixes ignoring case; example: "an" matches first name Anna or last name
         * Andrews, but not Joanne.
         */
        public void search(String query) {
            if (query.equals("")) {
                resetSearch();
            } else {
                dbResults = baseQuery()
                        .beginGroup()
                        .beginsWith("first_name", query, Case.INSENSITIVE)
                        .or()
                        .beginsWith("last_name", query, Case.INSENSITIVE)
                        .endGroup()
                        .sort(new String[]{"favorite", "first_name", "last_name"},
                                new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING}).findAll();
                // The listener is added to the new results so onChange keeps results pointing at
                // the newest query.
                dbResults.addChangeListener(this);
                results = sortResults();
                this.notifyDataSetChanged();
            }
        }

        public void resetSearch() {
            // Same filter and sort as the constructor, so closing a search gives back the full
            // list.
            dbResults = baseQuery().sort(new String[]{"favorite", "first_name", "last_name"},
                    new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING}).findAll();
            dbResults.addChangeListener(this);
            results = sortResults();
            this.notifyDataSetChanged();
        }

    }

    /**
     * Holds the views of both row layouts; fields missing from a layout come back null, so the
     * invite and favorite listeners are set only when found.
     */
    private class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, username, subheader, badges;
        ImageView image, favorite, online;
        RelativeLayout subheaderLayout;
        Button invite;
        OnItemClickListener listener;

        public ContactHolder(View v, OnItemClickListener listener) {
            super(v);
            name = v.findViewById(R.id.contact_name);
            username = v.findViewById(R.id.contact_username);
            image = v.findViewById(R.id.contact_image);
            invite = v.findViewById(R.id.contact_invite);
            favorite = v.findViewById(R.id.contact_favorite);
            online = v.findViewById(R.id.contact_online);
            subheaderLayout = v.findViewById(R.id.contact_subheader_layout);
            subheader = v.findViewById(R.id.contact_subheader);
            badges = v.findViewById(R.id.contact_badges);
            this.listener = listener;
            v.setOnClickListener(this);
            // Sets capitalization and no-suggestion flags on the name view.
            name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            if (invite != null) {
                invite.setOnClickListener(this);
            }

            if (favorite != null) {
                favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time; onFavoriteClick drops NO_POSITION.
                        onFavoriteClick(ContactHolder.this.getAdapterPosition());
                    }
                });
            }
        }

        @Override
        public void onClick(View v) {
            // getItemId is the stable id_user, passed on as the click's id; the listener is the
            // fragment itself, set by the adapter's constructor.
            if (listener != null)
                listener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
        }
    }
}

/*
 * Lists one chat's people in four sections read from the local Realm database: the chat's author,
 * its members, the logged-in user and contacts outside the chat. From this list the user can add
 * or remove members or leave the chat through API calls. onCreate loads the Chat named by the
 * intent, copies its member ids into the editable currentMembers list and builds MemberAdapter,
 * which builds its queries from that list. A tap edits currentMembers first and then save sends
 * the whole list; a successful reply is stored and the adapter requeries, while a failed one
 * rebuilds currentMembers from the stored chat. Search text in the action bar narrows each section
 * by name prefix.
 */
package chat.theme.app.ui.chatmembers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.RealmLong;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.home.HomeTabsActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import io.realm.Case;
import io.realm.Realm;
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
 * Acts as its own search listener: text, close and expand or collapse events from the menu's
 * SearchView all arrive here and are passed on to the adapter.
 */
public class ChatMembersActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, MenuItemCompat.OnActionExpandListener {
    /**
     * Intent extra key for the chat id as a long; when it is absent, the default of -1 makes
     * onCreate finish the screen.
     */
    public static final String EXTRA_ID = "chat_id";

    /**
     * Realm-managed chat looked up by id in onCreate; its stored user list is the fallback
     * whenever an edit is rejected or fails.
     */
    private Chat currentChat;
    /**
     * Detached working copy of the chat's member ids. Dialogs change it before save sends it, so
     * between a tap and the server's reply it can differ from the stored chat.
     */
    private List<Long> currentMembers;
    /**
     * Anchor view for the network error snackbars shown by the API callbacks.
     */
    private CoordinatorLayout mainLayout;
    private RecyclerView list;

    private MemberAdapter adapter;
    /**
     * Opened in onCreate and shared by the adapter queries and both API callbacks; closed in
     * onDestroy.
     */
    private Realm realm;
    private ThemeChatApi api;

    private static final String TAG = "ChatMembers";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_members);

        // The Realm is opened before the id check so that onDestroy, which also runs after
        // finish(), always has an instance to close.
        realm = Realm.getDefaultInstance();
        api = ThemeChatApplication.getApi();

        long chatId = getIntent().getLongExtra(EXTRA_ID, -1);

        // No chat id was passed
        if (chatId == -1) {
            finish();
        } else {
            // Get all features that we need
            currentChat = realm.where(Chat.class).equalTo("id_chat", chatId).findFirst();
            // The ids are copied out before the adapter below is built, because MemberAdapter's
            // constructor reads currentMembers to run its first queries.
            currentMembers = convertRealmLongList(currentChat.getUsers());

            mainLayout = findViewById(R.id.main_content);
            Toolbar toolbar = findViewById(R.id.toolbar);
            list = findViewById(R.id.list);

            // Configure action bar
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setTitle(R.string.chat_members_title);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }

            list.setLayoutManager(new LinearLayoutManager(this));
            adapter = new MemberAdapter();
            list.setAdapter(adapter);

            // Reports a screen view named ChatMembers to the application's analytics tracker.
            Tracker tracker = ((ThemeChatApplication) getApplication()).getDefaultTracker();
            tracker.setScreenName("ChatMembers");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with Realm.getDefaultInstance() in onCreate.
        realm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_chat_members, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // The search action view drives all filtering: each text change requeries the adapter, and
        // closing the view or collapsing its menu item restores the full lists.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView, since results already follow
        // each keystroke through onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change reruns every section query with the new text; empty text restores the
        // unfiltered lists and the user's own row.
        adapter.search(newText);
        return true;
    }

    /**
     * Reset adapter right after closed searchbar
     */
    @Override
    public boolean onClose() {
        adapter.resetSearch();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        // Returning true lets the search item expand; nothing is reset until it collapses.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Restores the unfiltered sections when the search item collapses; returning true lets it
        // collapse.
        adapter.resetSearch();
        return true;
    }

    /**
     * Update members list for the current chat sending an API request with members
     * involved in this chat
     */
    private void save(Contact contact, int adapterPosition) {
        // Joins the ids with commas and no spaces, so members 5, 9 and 12 become "5,9,12" and an
        // empty list becomes an empty string; the request carries the full member list.
        String rawList = "";

        for (int i = 0; i < currentMembers.size(); i++) {
            rawList += String.valueOf(currentMembers.get(i));

            if (i != currentMembers.size() - 1) {
                rawList += ",";
            }
        }

        // currentMembers already holds the edit at this point; contact and adapterPosition serve
        // only the row animation once the server answers.
        api.editChatUsers(currentChat.getChatId(), rawList).enqueue(new Callback<Chat>() {
            @Override
            public void onResponse(@NonNull Call<Chat> call, @NonNull Response<Chat> response) {
                // An answer after onDestroy closed the Realm has no screen left to update.
                if (realm.isClosed()) return;
                if (response.isSuccessful()) {
                    // The returned chat is written over the stored record in one transaction;
                    // updateItems then rebuilds the sections from currentMembers, which already
                    // holds the edit.
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();
                    adapter.updateItems();

                    // The target row is the contact's index in its new section, after the rows
                    // above that section. If it moved into contacts, those are the admin, chat user
                    // and me rows: contacts index 2 under an admin, 4 chat users and me gives 8. If
                    // it moved into chatUsers, only the admin row is above it.
                    int position = adapter.getContacts().indexOf(contact) != -1 ? adapter.getContacts().indexOf(contact) + adapter.getItemCount() - adapter.getContacts().size() : adapter.getChatUsers().indexOf(contact) + (adapter.admin != null ? 1 : 0);

                    // The row animates from the tapped position to the contact's new place. Every
                    // row is then rebound, because section headers depend on which row is first in
                    // each section and on whether the member section is empty.
                    adapter.notifyItemMoved(adapterPosition, position);
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());

                } else if (response.code() == 404) {
                    // Chat not found
                    ChatMembersActivity.super.onBackPressed();
                } else {
                    // The server kept its list, so the local one goes back to the stored chat's.
                    currentMembers = convertRealmLongList(currentChat.getUsers());
                }
            }

            @Override
            public void onFailure(@NonNull Call<Chat> call, @NonNull Throwable t) {
                // Undoes the pending edit so the list matches the stored chat again; the visible
                // rows were never changed, since the adapter is updated only on success.
                currentMembers = convertRealmLongList(currentChat.getUsers());
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Execute leave chat call to server and delete the current chat locally
     */
    private void leaveChat() {
        // Only a success or a 403 changes anything; any other status is ignored and the screen
        // stays as it was.
        api.leaveChat(currentChat.getChatId()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Same guard as in save: after onDestroy the Realm is closed and the stored chat
                // can no longer be read.
                if (realm.isClosed()) return;
                if (response.isSuccessful()) {
                    // Delete comments
                    realm.beginTransaction();

                    // Comments are matched by the chat's id before the chat itself is deleted,
                    // since currentChat is read here and a deleted Realm object can no longer be
                    // read.
                    RealmResults<Comment> deleteResults = realm.where(Comment.class).equalTo("id_chat", currentChat.getChatId()).findAll();
                    deleteResults.deleteAllFromRealm();

                    // Comments and chat are removed in the same transaction, so either both go or
                    // neither does.
                    currentChat.deleteFromRealm();
                    realm.commitTransaction();

                    // Go back to the home screen
                    Intent intent = new Intent(getContext(), HomeTabsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else if (response.code() == 403) {
                    // Not part of the chat anymore: delete the chat and its comments locally
                    realm.beginTransaction();

                    RealmResults<Comment> deleteResults = realm.where(Comment.class).equalTo("id_chat", currentChat.getChatId()).findAll();
                    deleteResults.deleteAllFromRealm();

                    currentChat.deleteFromRealm();
                    realm.commitTransaction();

                    // Go back to the home screen
                    Intent intent = new Intent(getContext(), HomeTabsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // A network failure leaves the stored chat untouched and only shows a snackbar.
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Convert RealmList once comes out from local db to ArrayList to make easily add/delete operations
     */
    private List<Long> convertRealmLongList(List<RealmLong> realmUserList) {
        // The ArrayList is detached from Realm, so adds and removes need no write transaction and
        // leave the stored chat unchanged until a server reply is saved. That is what lets a
        // failed save restore the list by calling this method again.
        List<Long> result = new ArrayList<Long>();

        for (RealmLong longObj : realmUserList) {
            result.add(longObj.getVal());
        }

        return result;
    }

    /**
     * On contact clicked
     */
    private void onContactClicked(final int position) {
        // The row type decides the action. Only the chat author can remove member rows, and anyone
        // can add contact rows. The user's own row, or the author row when it is the user, leaves
        // the chat.
        int type = adapter.getItemViewType(position);

        if (type == TYPE_CHAT_USER) {
            if (adapter.isCurrentUserAdmin()) {
                // Maps the list position to an index in chatUsers; with an author row, position 3
                // is chatUsers index 2.
                int subPosition = adapter.getPositionPerType(TYPE_CHAT_USER, position);

                final Contact contact = adapter.getChatUsers().get(subPosition);

                new MaterialDialog.Builder(this)
                        .title(R.string.chat_members_remove_contact_title)
                        .content(R.string.chat_members_remove_contact_content)
                        .positiveText(R.string.chat_members_remove_contact_positive)
                        .negativeText(android.R.string.cancel)
                        .onPositive((dialog, which) -> {
                            // Finds the id by value, then removes it by int index, not by object.
                            // An index of -1 means the id is already missing, and save then sends
                            // the list unchanged.
                            int index = currentMembers.indexOf(contact.getId_user());

                            if (index != -1) {
                                currentMembers.remove(index);
                            }

                            // position is the row tapped before the dialog opened; it becomes the
                            // start of the move animation once the server answers.
                            save(contact, position);
                        })
                        .show();

            } else {
                new MaterialDialog.Builder(this)
                        .title(R.string.chat_members_permission_deny_title)
                        .content(R.string.chat_members_permission_deny_content)
                        .negativeText(R.string.chat_members_permission_deny_negative)
                        .show();
            }
        } else if (type == TYPE_CONTACT) {
            int subPosition = adapter.getPositionPerType(TYPE_CONTACT, position);

            final Contact contact = adapter.getContacts().get(subPosition);

            new MaterialDialog.Builder(this)
                    .title(R.string.chat_members_add_contact_title)
                    .content(R.string.chat_members_add_contact_content)
                    .positiveText(R.string.chat_members_add_contact_positive)
                    .negativeText(android.R.string.cancel)
                    .onPositive((dialog, which) -> {
                        // The id is appended without a duplicate check; contact rows list only
                        // contacts whose ids were absent from currentMembers at the last requery.
                        currentMembers.add(contact.getId_user());
                        save(contact, position);
                    })
                    .show();

        } else if (type == TYPE_ME) {
            // Leaving goes through leaveChat rather than save, so currentMembers is not edited for
            // the user's own row.
            new MaterialDialog.Builder(this)
                    .title(R.string.chat_members_remove_current_user_title)
                    .positiveText(R.string.chat_members_remove_current_user_positive)
                    .negativeText(android.R.string.cancel)
                    .onPositive((dialog, which) -> leaveChat())
                    .show();
        } else if (type == TYPE_ADMIN) {
            // The author row holds me exactly when the logged-in user wrote the chat; any other
            // user tapping it only gets the permission dialog.
            if (adapter.isCurrentUserAdmin()) {
                // Same action of "TYPE_ME"
                new MaterialDialog.Builder(this)
                        .title(R.string.chat_members_remove_current_user_title)
                        .positiveText(R.string.chat_members_remove_current_user_positive)
                        .negativeText(android.R.string.cancel)
                        .onPositive((dialog, which) -> leaveChat())
                        .show();
            } else {
                new MaterialDialog.Builder(this)
                        .title(R.string.chat_members_permission_deny_title)
                        .content(R.string.chat_members_permission_deny_content)
                        .negativeText(R.string.chat_members_permission_deny_negative)
                        .show();
            }
        }
    }

    /**
     * Get {@link Context} of the current instance, useful for callback
     */
    private Context getContext() {
        // Returns the activity itself; inside the Callbacks of save and leaveChat "this" names the
        // Callback object, so this method gives them the activity as a Context.
        return this;
    }

    /**
     * Row kinds returned by getItemViewType; from top to bottom the list shows the author, the
     * chat members, the user's own row, then other contacts.
     */
    private static final int TYPE_CHAT_USER = 0;
    private static final int TYPE_CONTACT = 1;
    private static final int TYPE_ADMIN = 2;
    private static final int TYPE_ME = 3;

    /**
     * Builds rows from four sources: admin, the chatUsers and contacts query results, and the
     * in-memory me contact. The admin row is absent when admin is null, and the me row is absent
     * when the user is the author or a search is active.
     */
    private class MemberAdapter extends RecyclerView.Adapter<ContactHolder> {
        private RealmResults<Contact> chatUsers; // Members of the current chat
        private RealmResults<Contact> contacts; // Other contacts which is not member of the chat
        private Contact me; // Abstraction of current user
        /**
         * Null when the author is neither the user nor a stored contact, or when the author's name
         * fails the search text; the list then has no author row.
         */
        private Contact admin;
        /**
         * True whenever a non-null query is applied; it hides the user's own row, which the name
         * filter never tests.
         */
        private boolean searching = false;

        private CircleTransform circleTransform;
        private SharedPreferences preferences;

        MemberAdapter() {
            circleTransform = new CircleTransform();
            // Source of the logged-in user's username, id and image; me is built in memory from
            // these values, and admin is compared to it by reference.
            preferences = getSharedPreferences("internal_preferences", MODE_PRIVATE);

            me = new Contact();
            me.setFirst_name(getString(R.string.chat_members_current_user_name));
            me.setUsername(preferences.getString("username", null));
            me.setId_user(preferences.getLong("uid", -1));
            me.setImage(preferences.getString("uimage", null));
            // Runs the first queries now because getItemCount and getItemViewType read chatUsers
            // and contacts, which would otherwise be null when the RecyclerView first asks for
            // rows.
            updateItems();
        }

        // Use for initial setup
        void updateItems() {
            updateItems(null);
        }

        /**
         * A null query means no filter. Each call replaces all section results, and callers must
         * notify the adapter afterwards, as search, resetSearch and save do.
         */
        void updateItems(String query) {
            updateAdminItem(query);

            // Generate longs array converting ArrayList<Long>
            Long[] chatUsersArr = currentMembers.toArray(new Long[currentMembers.size()]);

            updateMemberItems(query, chatUsersArr);
            updateContactItems(query, chatUsersArr);

            // Any non-null query counts as searching, even an empty one; search therefore routes
            // empty text to resetSearch so the user's row stays visible.
            searching = (query != null);
        }

        /**
         * Find admin of the actual group
         */
        private void updateAdminItem(String query) {
            // When the user is the author, admin is me even during a search, whatever the text.
            if (loggedUserIsAdminOfChat()) {
                admin = me;
            } else {
                if (query == null)
                    admin = fromAdminDataSet().findFirst();
                else
                    admin = filteredByName(query, fromAdminDataSet()).findFirst();
            }
        }

        /**
         * Find all members of the group excluded the admin
         */
        private void updateMemberItems(String query, Long[] chatUsersArr) {
            // With no member ids, the members section comes from the empty query, so no in()
            // filter is built from an empty array.
            if (chatUsersArr.length != 0) {
                if (query == null)
                    chatUsers = findContactsSorted(fromChatContactsDataSet(chatUsersArr));
                else
                    chatUsers = findContactsSorted(filteredByName(query, fromChatContactsDataSet(chatUsersArr)));
            } else {
                chatUsers = findContactsSorted(fromEmptyContactList());
            }
        }

        /**
         * Find all contacts not in members list
         */
        private void updateContactItems(String query, Long[] chatUsersArr) {
            // With no member ids, every stored contact counts as outside the chat.
            if (chatUsersArr.length != 0) {
                if (query == null)
                    contacts = findContactsSorted(fromContactsNotInChatDataSet(chatUsersArr));
                else
                    contacts = findContactsSorted(filteredByName(query, fromContactsNotInChatDataSet(chatUsersArr)));
            } else {
                if (query == null)
                    contacts = findContactsSorted(fromAllContacts());
                else
                    contacts = findContactsSorted(filteredByName(query, fromAllContacts()));
            }

            // If the current user is a ThemeCast member, we don't show any suggested user
            if (currentChat.isMemberOfThemeCast(me.getId_user()))
                contacts = findContactsSorted(fromEmptyContactList());
        }

        /**
         * Get all contacts
         */
        private RealmQuery<Contact> fromAllContacts() {
            return realm.where(Contact.class);
        }

        /**
         * Get all contacts involved in the specific chat excluded the admin
         */
        private RealmQuery<Contact> fromChatContactsDataSet(Long[] chatUsersArr) {
            // The author is left out because it has its own row at the top; a member id with no
            // stored contact produces no row.
            return fromAllContacts().in("id_user", chatUsersArr).notEqualTo("id_user", currentChat.getAuthor());
        }

        /**
         * Get all contact that doesn't participate in the chat
         */
        private RealmQuery<Contact> fromContactsNotInChatDataSet(Long[] chatUsersArr) {
            // Contacts whose ids are not in the member list; the author appears here unless its id
            // is in currentMembers.
            return fromAllContacts().not().in("id_user", chatUsersArr);
        }

        /**
         * Get empty list
         */
        private RealmQuery<Contact> fromEmptyContactList() {
            // Yields an empty result as long as no stored contact has id -1; returning a query
            // rather than null keeps chatUsers and contacts usable for size and get.
            return fromAllContacts().equalTo("id_user", -1);
        }

        /**
         * Execute sorting of the realmquery obj
         */
        private RealmResults<Contact> findContactsSorted(RealmQuery<Contact> users) {
            // Sorted by first name, then by last name for equal first names, both ascending.
            return users
                    .sort("first_name", Sort.ASCENDING, "last_name", Sort.ASCENDING)
                    .findAll();
        }

        /**
         * Filtered by text (entered by the user) the realmquery obj
         */
        private RealmQuery<Contact> filteredByName(String query, RealmQuery<Contact> queryObj) {
            // The group keeps the OR in parentheses so it cannot undo conditions already on
            // queryObj. On the members query, the text "an" matches members whose first or last
            // name starts with "an" in any case, never non-members.
            return queryObj
                    .beginGroup()
                    .beginsWith("first_name", query, Case.INSENSITIVE)
                    .or()
                    .beginsWith("last_name", query, Case.INSENSITIVE)
                    .endGroup();
        }

        /**
         * Get RealmQuery obj of admin
         */
        private RealmQuery<Contact> fromAdminDataSet() {
            // Matches at most the author's contact; findFirst gives null when the author is not
            // stored.
            return fromAllContacts().equalTo("id_user", currentChat.getAuthor());
        }

        /**
         * If the admin of the group is the same user logged!
         */
        private boolean loggedUserIsAdminOfChat() {
            // Compares the chat's author id with the id from preferences; when no uid is stored,
            // -1 is compared.
            return (currentChat.getAuthor() == me.getId_user());
        }

        @Override
        public int getItemViewType(int position) {
            int type;

            // Admin
            if (position == 0 && admin != null) {
                type = TYPE_ADMIN;

                // Group
            } else if (position < chatUsers.size() + ((admin != null) ? 1 : 0)) {
                type = TYPE_CHAT_USER;

                // You
            } else if (admin != me && !searching && position == chatUsers.size() + ((admin != null) ? 1 : 0)) {
                type = TYPE_ME;

                // Other available contacts
            } else {
                type = TYPE_CONTACT;
            }

            return type;
        }

        /**
         * Get the position of the item inside the list of its type
         */
        int getPositionPerType(int type, int position) {
            // Subtracts the rows above each section. With the admin row, 4 members and the user's
            // row, position 7 is contacts index 7 - 1 - 4 - 1 = 1. Admin and user rows have no
            // index and give -1.
            int adminOffset = 0;

            if (admin != null)
                adminOffset = 1;

            switch (type) {
                case TYPE_CHAT_USER:
                    return position - adminOffset;
                case TYPE_CONTACT:
                    return position - adminOffset - chatUsers.size() - (existLoggedUserRow() ? 1 : 0);
                default:
                    return -1;
            }
        }

        @Override
        public int getItemCount() {
            // Sum of the sections: 1 admin, 4 members, 1 user and 3 contacts give 9 rows. This
            // method, getItemViewType and getPositionPerType share the same row order and must
            // change together.
            int userLogged = existLoggedUserRow() ? 1 : 0;
            int adminOffset = 0;

            if (admin != null)
                adminOffset = 1;

            return adminOffset + chatUsers.size() + userLogged + contacts.size();
        }

        /**
         * Check if the logged user is available to be showed in the list
         */
        private boolean existLoggedUserRow() {
            // The user's row shows only when no search is active and the user is not the author,
            // whose row already shows them.
            return (!loggedUserIsAdminOfChat() && !searching);
        }

        @NonNull
        @Override
        public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row type uses the same layout; the type only changes what onBindViewHolder
            // fills in.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_contact_list_item, parent, false);
            return new ContactHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
            // Each branch sets the subheader's visibility both ways, because rows are recycled and
            // a row that showed a header may be reused for one that must not.
            Contact contact = null;
            int type = getItemViewType(position);

            switch (type) {
                // Group
                case TYPE_CHAT_USER:
                    int subPosition = getPositionPerType(TYPE_CHAT_USER, position);
                    contact = chatUsers.get(subPosition);

                    // Only the first member row carries the members header.
                    if (subPosition == 0) {
                        holder.subHeaderLayout.setVisibility(View.VISIBLE);
                        holder.subHeader.setText(R.string.chat_members_header_1);
                    } else {
                        holder.subHeaderLayout.setVisibility(View.GONE);
                    }
                    break;

                // Other available contacts to be added to the group
                case TYPE_CONTACT:
                    subPosition = getPositionPerType(TYPE_CONTACT, position);

                    Log.d(TAG, "list position:" + position);
                    Log.d(TAG, "contact position: " + subPosition);
                    Log.d(TAG, "contacts length: " + contacts.size());

                    contact = contacts.get(subPosition);

                    if (subPosition == 0) {
                        holder.subHeaderLayout.setVisibility(View.VISIBLE);
                        holder.subHeader.setText(R.string.chat_members_header_2);
                    } else {
                        holder.subHeaderLayout.setVisibility(View.GONE);
                    }
                    break;

                // Admin
                case TYPE_ADMIN:
                    contact = admin;

                    holder.subHeaderLayout.setVisibility(View.VISIBLE);
                    holder.subHeader.setText(R.string.chat_members_header_3);
                    break;

                // Current logged user
                case TYPE_ME:
                    contact = me;

                    // When there are no member rows, the user's row is the first in the members
                    // section and takes its header.
                    if (chatUsers.size() == 0) {
                        holder.subHeaderLayout.setVisibility(View.VISIBLE);
                        holder.subHeader.setText(R.string.chat_members_header_1);
                    } else {
                        holder.subHeaderLayout.setVisibility(View.GONE);
                    }
                    break;
            }

            holder.name.setText(contact.getContactName(getResources()));
            holder.username.setText(Contact.usernameFormat(getResources(), contact.getUsername()));

            // The avatar is loaded at 48dp square, cropped to fill, then cut to a circle by the
            // shared CircleTransform.
            Picasso.with(getApplicationContext())
                    .load(contact.getImage())
                    .resize(Utils.dptopx(getResources(), 48), Utils.dptopx(getResources(), 48))
                    .centerCrop()
                    .transform(circleTransform)
                    .into(holder.image);
        }

        /**
         * Get all chat users
         */
        RealmResults<Contact> getChatUsers() {
            return chatUsers;
        }

        /**
         * Get all contacts
         */
        RealmResults<Contact> getContacts() {
            return contacts;
        }

        /**
         * If the user is the admin
         */
        boolean isCurrentUserAdmin() {
            // Compares references: true only when updateAdminItem assigned me itself as admin.
            return me == admin;
        }

        public void search(String query) {
            // Empty text goes through resetSearch instead of updateItems(""), which would set
            // searching and hide the user's row.
            if (query.equals("")) {
                resetSearch();
            } else {
                // notifyDataSetChanged is needed because updateItems only swaps the result sets.
                updateItems(query);
                notifyDataSetChanged();
            }
        }

        public void resetSearch() {
            // Requeries with no filter, which clears searching and brings back the user's row.
            updateItems();
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the views of one list row and forwards taps to onContactClicked.
     */
    private class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name, username;
        ImageView image;
        RelativeLayout subHeaderLayout;
        TextView subHeader;

        ContactHolder(View v) {
            super(v);
            name = v.findViewById(R.id.contact_name);
            username = v.findViewById(R.id.contact_username);
            image = v.findViewById(R.id.contact_image);
            ImageView favorite = v.findViewById(R.id.contact_favorite);
            ImageView online = v.findViewById(R.id.contact_online);
            subHeaderLayout = v.findViewById(R.id.contact_subheader_layout);
            subHeader = v.findViewById(R.id.contact_subheader);

            // Taps are caught on the layout that holds the image, and the position is read at tap
            // time rather than at bind time.
            RelativeLayout layout = (RelativeLayout) image.getParent();
            layout.setOnClickListener(this);
            name.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);

            // The shared list item layout's favourite and online icons are not used on this
            // screen.
            favorite.setVisibility(View.GONE);
            online.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            // A row being rebuilt has no position yet, and the tap is dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // The current adapter position is passed because moves and requeries can shift a
                // row after it was bound.
                onContactClicked(getAdapterPosition());
            }
        }
    }
}

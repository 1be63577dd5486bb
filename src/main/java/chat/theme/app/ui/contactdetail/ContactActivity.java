/*
 * Shows one contact: a collapsing header with their name and image, a list of the chats that
 * include them, a search over those chats, and a block action. onCreate loads the contact from
 * Realm using the id in the launching intent. It builds the header and the ContactChatListAdapter
 * only if that contact exists and is valid, and onResume finishes the screen otherwise. The Realm
 * opened in onCreate is shared by the adapter, the binder and the block flow, and is closed in
 * onDestroy. Bus events about online contacts rebind the rows, and ChatSearchFacade callbacks
 * replace the adapter's query.
 */
package chat.theme.app.ui.contactdetail;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.downloader.UserAvatarDownloader;
import chat.theme.app.core.events.OnlineContactsEvent;
import chat.theme.app.core.factory.BlockedContactFactory;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.imagetransforms.ColorFilterTransformation;
import chat.theme.app.core.objects.BlockedContact;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.chatlist.ThemeChatBinder;
import chat.theme.app.ui.newchat.NewChatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ChatSearchFacade.OnChatSearchListener {

    public static final String EXTRA_ID = "contact_id";
    private static final String TAG = "Contact";

    /**
     * Avatar size in dp, passed to UserAvatarDownloader for the list rows.
     */
    public static final int AVATAR_SIZE_IN_DP = 48;

    private Realm realm;
    private ThemeChatApi api;
    private Bus bus;
    // Tracks whether this activity is currently registered on the bus
    private boolean busRegistered;

    private Contact currentContact;

    private ContactChatListAdapter adapter;

    @BindView(R.id.main_content)
    protected CoordinatorLayout mainLayout;

    @BindView(R.id.collapsing_toolbar)
    protected CollapsingToolbarLayout collapsingToolbar;

    @BindView(R.id.backdrop)
    protected ImageView backImage;

    @BindView(R.id.list)
    protected RecyclerView list;

    private ChatSearchFacade chatSearchFacade;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact);

        ButterKnife.bind(this);

        // This Realm instance is handed to the adapter and the binder, so it must stay open until
        // onDestroy closes it.
        realm = Realm.getDefaultInstance();
        api = ThemeChatApplication.getApi();
        bus = ThemeChatApplication.getBus();

        setupToolbar();
        setupContact();

        // Without a valid contact the header and list are never built, which leaves adapter null.
        // onResume repeats this check and finishes before it touches the adapter.
        if (currentContactIsNotAvailable()) { return; }

        setupCollapsingToolbar();
        setupList();

        ThemeChatApplication application = (ThemeChatApplication) getApplication();
        Tracker tracker = application.getDefaultTracker();

        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void setupContact() {
        // -1 marks a missing extra. In that case currentContact stays null and the screen finishes
        // in onResume.
        long contactId = getIntent().getLongExtra(EXTRA_ID,-1);
        if (contactId == -1) { return; }
        // findFirst yields null when no contact has this id_user.
        this.currentContact = realm.where(Contact.class).equalTo("id_user",contactId).findFirst();
    }

    private boolean currentContactIsNotAvailable() {
        // isValid also catches a contact that was deleted from Realm after it was loaded, such as
        // by the block flow.
        return (currentContact == null) || !currentContact.isValid();
    }

    private void setupCollapsingToolbar() {
        collapsingToolbar.setTitle(Contact.usernameFormat(getResources(), currentContact.getUsername()));

        // The backdrop is loaded at the full screen width and 256 dp tall, center-cropped to fill
        // that box, and run through a ColorFilterTransformation before it is shown.
        Picasso.with(this)
                .load(currentContact.getImage())
                .resize(Utils.getScreenWidth(this), Utils.dptopx(getResources(), 256))
                .centerCrop()
                .transform(new ColorFilterTransformation(Color.parseColor("#66000000")))
                .into(backImage);
    }

    private void setupList() {
        long contactId = currentContact.getId_user();
        // The signed-in user's id is read from private preferences and is -1 if it was never
        // stored. The binder receives it along with the shared Realm.
        long userId = getSharedPreferences("internal_preferences",MODE_PRIVATE).getLong("uid",-1);

        CircleTransform circleTransform = new CircleTransform();
        Picasso picasso = Picasso.with(this);
        UserAvatarDownloader downloader = new UserAvatarDownloader(picasso, circleTransform, AVATAR_SIZE_IN_DP);
        ThemeChatBinder binder = new ThemeChatBinder(userId, realm, getResources(), downloader);
        adapter = new ContactChatListAdapter(contactId, realm, binder, this);

        // Stable ids come from ContactChatListAdapter.getItemId, which returns each chat's id.
        adapter.setHasStableIds(true);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        RecyclerView.ItemAnimator itemAnimator = list.getItemAnimator();
        // With change animations turned off, the range updates sent for online-contact events
        // rebind rows in place instead of cross-fading them.
        if (itemAnimator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This path is also reached after an early return from onCreate, or when the contact was
        // deleted while the screen was in the background.
        if (currentContactIsNotAvailable()) {
            finish();
            return;
        }
        // The flag records the registration so that onPause only unregisters what this method
        // actually registered. The finish path above skips registration.
        bus.register(this);
        busRegistered = true;

        // Every row is rebound each time the screen resumes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (busRegistered) {
            bus.unregister(this);
            busRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Because the Realm is closed here, the block callback checks realm.isClosed before it
        // writes.
        realm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_contact, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        // The search item is wired and then hidden each time the menu is created; see setupSearch.
        setupSearch(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_compose:
                Intent intent = new Intent(this, NewChatActivity.class);
                // NewChatActivity receives the contact's id under the user_id key.
                intent.putExtra("user_id", currentContact.getId_user());
                startActivity(intent);
                return true;
            case R.id.menu_block:
                onBlock();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current results, which may be a filtered search set. This
        // activity is the click listener that the adapter passes to each ChatViewHolder.
        Chat chat = adapter.getResults().get(position);
        if (chat == null) { return; }

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("id_chat", chat.getChatId());
        startActivity(intent);
    }

    @OnClick(R.id.fab)
    public void onFloatingActionButtonClick(View view) {
        // The floating button shows and expands the search item that setupSearch left hidden.
        showSearchButton();
    }

    private void onBlock() {
        // Nothing is sent unless the user confirms. The positive action sends addBlockedContact
        // asynchronously, and the callback decides whether to remove the contact locally.
        new MaterialDialog.Builder(this)
                .title(R.string.contact_profile_block_title)
                .content(R.string.contact_profile_block_content)
                .positiveText(R.string.contact_profile_block_positive)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> api.addBlockedContact(currentContact.getId_user()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // An answer after onDestroy closed the Realm has no screen left to update.
                        if (realm.isClosed()) return;
                        // Success, 403 and 404 all remove the contact locally and close the
                        // screen. Any other HTTP status leaves everything as it was and says so.
                        if (response.isSuccessful()) {
                            deleteUserInformations();
                            finish();
                        } else {
                            switch (response.code()) {
                                case 403:
                                    deleteUserInformations();
                                    finish();
                                    break;
                                case 404:
                                    deleteUserInformations();
                                    finish();
                                    break;
                                default:
                                    Snackbar.make(mainLayout, R.string.server_error_content, Snackbar.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        // A transport failure only reports a network error, and local data and the
                        // screen stay unchanged.
                        Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_SHORT).show();
                    }
                }))
                .show();
    }

    private void deleteUserInformations() {
        // The blocked record and the contact id are read before deletion, because a Realm object's
        // fields can no longer be read once deleteFromRealm has run on it.
        BlockedContact blockedContact = new BlockedContactFactory(currentContact).make();
        long contactId = currentContact.getId_user();

        // Saving the blocked entry and deleting the contact share one transaction, so neither
        // change is committed without the other.
        realm.beginTransaction();

        realm.copyToRealmOrUpdate(blockedContact);
        currentContact.deleteFromRealm();

        realm.commitTransaction();

        // This query finds chats whose users list contains the contact id. It runs after the first
        // commit.
        RealmResults<Chat> chats = realm.where(Chat.class).equalTo("users.val", contactId).findAll();

        realm.beginTransaction();
        for (Chat chat : chats) {
            // Only chats with a single user are deleted. A chat with users [contactId] is removed,
            // while one with users [contactId, 42] is kept.
            if (chat.getUsers().size() == 1) {
                chat.deleteFromRealm();
            }
        }
        realm.commitTransaction();
    }

    @Subscribe
    public void onOnlineContacts(OnlineContactsEvent event) {
        // Bus events may arrive on a background thread, but adapter notifications must run on the
        // main thread, so they are moved there when needed.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // Notifying the range from 0 to getItemCount rebinds every row without a structural
            // change to the list.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        } else {
            runOnUiThread(() -> adapter.notifyItemRangeChanged(0, adapter.getItemCount()));
        }
    }

    private void setupSearch(MenuItem item) {
        chatSearchFacade = new ChatSearchFacade(item);
        chatSearchFacade.setListener(this);
        chatSearchFacade.setup();
        // The item is hidden right after wiring, so it appears only after the floating button
        // calls start.
        chatSearchFacade.stop();
    }

    private void showSearchButton() {
        chatSearchFacade.start();
    }

    @Override
    public void onSearch(String query) {
        // Each text change replaces the adapter's results with a filtered query. An empty query
        // restores the full list.
        adapter.search(query);
    }

    @Override
    public void onSearchReset() {
        // Called when the search item collapses. It restores the unfiltered chat list.
        adapter.resetSearch();
    }
}

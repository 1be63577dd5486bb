/*
 * Shows one chat's comments from the local Realm store, keeps them in step with the server API,
 * and lets the user send, edit, delete, reply to and attach files to comments. onCreate reads the
 * chat id from the intent, loads the stored chat, asks the server for a fresh copy, builds a
 * reversed RecyclerView over the adapter's comments, and may post a first comment carried in the
 * intent. Network callbacks write server results into the one Realm instance the activity holds
 * and then notify the adapter, so each write comes before its redraw. While resumed, a timer polls
 * for new comments, a broadcast receiver and an event bus subscription trigger redraws, and
 * reaching the top of the list pages in older comments. Most response callbacks first check
 * realm.isClosed(), because onDestroy closes the Realm while requests may still be in flight.
 */
package chat.theme.app.ui.chatdetail;

import android.Manifest.permission;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.command.FetchOldCommentsCommand;
import chat.theme.app.core.command.StoreLastCommentRequestCommand;
import chat.theme.app.core.events.OnlineContactsEvent;
import chat.theme.app.core.factory.BlockedContactFactory;
import chat.theme.app.core.factory.IntentActivityFactory;
import chat.theme.app.core.factory.IntentExternalFactory;
import chat.theme.app.core.factory.IntentServiceFactory;
import chat.theme.app.core.factory.LastCommentRequestFactory;
import chat.theme.app.core.factory.LastCommentRequestKeyFactory;
import chat.theme.app.core.objects.BlockedContact;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.RealmLong;
import chat.theme.app.core.objects.RealmNotification;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.chatmembers.ChatMembersActivity;
import chat.theme.app.ui.contactdetail.ContactActivity;
import chat.theme.app.ui.imageattachment.ImageAttachmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import dagger.android.AndroidInjection;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity to view a chat
 */
public class ChatActivity extends AppCompatActivity implements
        AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "Chat";
    /**
     * Page size of the full reload in onRefresh; paging of older comments and polling use cursors
     * instead of this limit.
     */
    private static final int LIMIT_OF_COMMENTS_FETCHED_ON_REFRESH = 50;
    /**
     * Negative direction for canScrollVertically, meaning toward the top of the screen; in this
     * reversed list that end holds the oldest loaded comments.
     */
    private static final int SCROLL_UP = -1;

    /**
     * Intent extra holding the chat id as a long; onCreate treats a missing value, read as -1, as
     * a reason to close at once.
     */
    public static final String EXTRA_ID = "id_chat";
    /**
     * Optional text posted as a comment as soon as the screen opens.
     */
    public static final String EXTRA_FIRST_COMMENT = "first_comment";
    /**
     * Optional URI string of a file sent together with the first comment; only its path part is
     * read.
     */
    public static final String EXTRA_FIRST_COMMENT_ATTACHMENT = "first_comment_attachment";

    /**
     * Request codes for startActivityForResult; the image and document codes are also stored in
     * currentRequest to remember which picker to open once storage permission is granted.
     */
    public static final int REQUEST_TAKE_PHOTO = 1;
    public static final int REQUEST_GET_IMAGE = 2;
    public static final int REQUEST_GET_DOCUMENT = 3;

    /**
     * Reacts to the app's comment broadcast: the extra "comment" is parsed as JSON into a Comment
     * with the application's Gson, comments of other chats are ignored, and for this chat only the
     * list is redrawn; the comment itself is not written to Realm here.
     */
    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String data = i.getStringExtra("comment");
            Comment comment = ThemeChatApplication.get(getContext()).getGson().fromJson(data, Comment.class);

            // Reads the chat field, which onCreate sets from the store or fetchUpdatedChat sets
            // from the server.
            if (comment.getId_chat() != chat.getChatId()) {
                return;
            }

            adapter.notifyDataSetChanged();

            // Sets the ordered broadcast's result code, which receivers later in the same
            // broadcast can read; the high priority set in onResume makes this receiver run early.
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    /**
     * Otto bus; registered in onResume and unregistered in onPause, so onOnlineContacts only fires
     * while the screen is resumed.
     */
    private Bus bus;

    @BindView(R.id.toolbar)
    protected Toolbar toolbar;

    @BindView(R.id.list)
    protected RecyclerView list;

    @BindView(R.id.comment_newmessage)
    protected EditText messageView;

    /**
     * Managed Realm object for the open chat; null until it is found in the store or returned by
     * the server, and replaced by fetchUpdatedChat and renameChat with the managed copy they
     * write.
     */
    private Chat chat;
    /**
     * Guards onSendClick against a second send while one is pending; every outcome of the send
     * resets it.
     */
    private boolean sendingMessage = false;
    /**
     * Id of the comment being replied to, 0 when not replying; passed with text comments, image
     * attachments and document uploads.
     */
    private long replyingToCommentId = 0;
    /**
     * Single Realm instance opened in onCreate and closed in onDestroy; all main-thread reads and
     * writes of this screen go through it.
     */
    private Realm realm;
    /**
     * Indeterminate dialog shown by onRefresh and hidden on every outcome of that request.
     */
    private MaterialDialog progressDialog;

    private ChatActionBarPresenter actionBarPresenter;
    private ThemeChatApi api;

    // Preferences to interact with logged user data
    private SharedPreferences preferences;
    /**
     * Holds, per chat, the cursor of the last successful poll, under a key made by
     * LastCommentRequestKeyFactory.
     */
    private SharedPreferences chatPreferences;

    /**
     * Id of the logged user from "uid"; -1 when none is stored.
     */
    private long loggedUserId;

    /**
     * Bottom sheet with the three attachment buttons; built once on first use and reused.
     */
    private BottomSheetDialog attachmentDialog;
    /**
     * Shown only while the first comment's attachment uploads in onCreate.
     */
    private MaterialDialog sendingDialog;
    private CommentAdapter adapter;
    /**
     * Polling timer created in onResume; an older one is cancelled before a new one is made, and
     * onDestroy cancels the last.
     */
    private Timer updateCommentsTimer;

    @Inject
    IntentActivityFactory intentActivityFactory;

    @Inject
    IntentExternalFactory intentExternalFactory;

    /**
     * Which picker the pending storage permission request is for, REQUEST_GET_IMAGE or
     * REQUEST_GET_DOCUMENT.
     */
    int currentRequest;
    /**
     * Where the camera writes the photo; its result intent carries no data. Kept across a
     * re-creation of the screen while the camera is open.
     */
    private Uri photoUri;
    /**
     * True while a page of older comments is requested or being stored, so repeated scroll events
     * do not start overlapping requests.
     */
    private boolean isLoadingOldComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so the injected factories are set before the
        // superclass restores any state that could use them.
        AndroidInjection.inject(this);

        super.onCreate(savedInstanceState);
        // Restores the camera file's URI so a result that arrives after the screen was re-created
        // still finds the photo.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }

        long chatId = getIntent().getLongExtra(EXTRA_ID, -1);

        // Without a chat id there is nothing to show; the screen closes before any layout or Realm
        // is set up, so onDestroy's null checks cover the fields left unset.
        if (chatId == -1){
            finish();
            return;
        }

        setContentView(R.layout.activity_chat);
        ButterKnife.bind(this);

        bus = ThemeChatApplication.getBus();

        preferences = getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
        chatPreferences = getSharedPreferences("chat_pref", Context.MODE_PRIVATE);
        // Stays -1 when no user id is stored, which then matches no author or comment owner.
        loggedUserId = preferences.getLong("uid", -1);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // progress(true, 0) makes the dialog an indeterminate spinner.
        progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.chat_loading)
                .progress(true, 0)
                .build();

        realm = Realm.getDefaultInstance();
        actionBarPresenter = new ChatActionBarPresenter(this, realm, loggedUserId);
        // The chat may not be stored yet on first open; then the action bar and hint wait for
        // fetchUpdatedChat.
        chat = realm.where(Chat.class).equalTo("id_chat", chatId).findFirst();
        if (chat != null) {
            actionBarPresenter.presentChat(chat);

            if (chat.isThemeCast(loggedUserId)) {
                messageView.setHint(R.string.chat_pack_comment_hint);
            }
        }

        api = ThemeChatApplication.getApi();

        // Runs whether or not a local copy exists, so a stale stored chat is replaced once the
        // server answers.
        fetchUpdatedChat(chatId);

        setupRecyclerView(chatId);

        String firstComment = getIntent().getStringExtra(EXTRA_FIRST_COMMENT);
        String firstCommentAttachment = getIntent().getStringExtra(EXTRA_FIRST_COMMENT_ATTACHMENT);

        // A first comment goes out when either extra is set: with an attachment it is a multipart
        // upload, otherwise plain text; both use reply id 0. For example text "hi" with no
        // attachment calls createComment(chatId, "hi", 0).
        if(firstComment != null || firstCommentAttachment != null) {
            Call<Comment> call;

            if(firstCommentAttachment != null) {
                // The attachment extra is parsed as a URI and only its path is used, so it has to
                // name a local file the app can read.
                File file = new File(Uri.parse(firstCommentAttachment).getPath());

                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

                MultipartBody.Part fileRequest = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

                // An attachment without text still sends a message part, with an empty body.
                String request = firstComment != null ? firstComment : "";

                RequestBody messageRequest = RequestBody.create(MediaType.parse("multipart/form-data"), request);

                call = api.createComment(chatId, messageRequest, 0, fileRequest);

                if(sendingDialog == null) {
                    sendingDialog = new MaterialDialog.Builder(this)
                            .content(R.string.attachment_loading)
                            .progress(true, 0)
                            .build();
                }
                sendingDialog.show();
            } else {
                call = api.createComment(chatId, firstComment, 0);
            }

            call.enqueue(new Callback<Comment>() {
                @Override
                public void onResponse(@NonNull Call<Comment> call, @NonNull Response<Comment> response) {
                    // An answer after onDestroy closed the Realm has no screen left to update.
                    if (realm.isClosed()) return;
                    if(response.isSuccessful()) {
                        Comment comment = response.body();

                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(comment);
                        realm.commitTransaction();

                        // The screen's own fetch may have stored and shown this comment already,
                        // so the whole list is refreshed rather than a row inserted.
                        adapter.notifyDataSetChanged();

                    } else {
                        // Other error codes are ignored; only 400 and 405 are logged.
                        switch (response.code()) {
                            case 400:
                                Log.wtf(TAG, "Bad request");
                                break;
                            case 405:
                                Log.wtf(TAG, "Method not allowed");
                                break;
                        }
                    }

                    // The upload dialog is hidden after both success and error answers.
                    if(sendingDialog != null && sendingDialog.isShowing()) {
                        sendingDialog.hide();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<Comment> call, @NonNull Throwable t) {
                    // On a network failure the text goes back into the input so the user can send
                    // it again by hand.
                    messageView.setText(firstComment);
                    if(sendingDialog != null && sendingDialog.isShowing()) {
                        sendingDialog.hide();
                    }
                }
            });
        }

        // Clear the stored notifications of this chat
        realm.executeTransactionAsync(realm -> realm.where(RealmNotification.class)
                .equalTo("id_chat", chatId)
                .findAll()
                .deleteAllFromRealm());

        // Records a screen view each time onCreate runs past the chat id check.
        Tracker tracker = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName("Chat");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Asks the server for the chat, stores it and switches the screen to the stored copy;
     * copyToRealmOrUpdate returns the managed object, which later edits such as setBadges and
     * setEdited need. A failure is ignored and the local copy, if any, stays in use.
     */
    private void fetchUpdatedChat(long chatId) {
        api.retrieveChat(chatId)
                .enqueue(new Callback<Chat>() {
                    @Override
                    public void onResponse(@NonNull Call<Chat> call, @NonNull Response<Chat> response) {
                        if (realm.isClosed()) return;
                        if (response.isSuccessful()) {
                            Chat chat = response.body();
                            realm.beginTransaction();
                            chat = realm.copyToRealmOrUpdate(chat);
                            realm.commitTransaction();
                            setupChatViews(chat);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Chat> call, @NonNull Throwable t) {
                    }
                });
    }
    /**
     * Replaces the chat field and redraws the action bar from it.
     */
    private void setupChatViews(Chat chat) {
        this.chat = chat;
        actionBarPresenter.presentChat(chat);
    }

    /**
     * The activity is passed several times because it implements the click and long-click
     * listeners the adapter calls; contactClickListener handles taps on a comment's author.
     */
    private void setupRecyclerView(long chatId) {
        adapter = new CommentAdapter(chatId, loggedUserId,
                getLoggedUserFullName(), this,
                realm,
                calculateMaxChatWidth(),
                this,
                this,
                contactClickListener,
                this
        );
        // Stable ids let RecyclerView keep rows and their views across notifyDataSetChanged; the
        // adapter's getItemId must give each comment its own id.
        adapter.setHasStableIds(true);
        list.setAdapter(adapter);

        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout draws position 0 at the bottom, so position 0 is the newest comment and
        // the data source's last element is the oldest; stackFromEnd keeps a short list against
        // the bottom edge.
        layout.setStackFromEnd(true);
        layout.setReverseLayout(true);
        layout.setSmoothScrollbarEnabled(false);
        list.setLayoutManager(layout);

        // On each scroll state change, if the list cannot move further toward the top, the oldest
        // loaded comment is on screen and an older page is requested.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(SCROLL_UP)) {
                    loadOldComments();
                }
            }
        });

        // Disable change animations of the list items
        final RecyclerView.ItemAnimator animator = list.getItemAnimator();
        // Without change animations, notifyItemChanged and notifyItemRangeChanged rebind rows in
        // place instead of cross-fading them.
        if (animator instanceof DefaultItemAnimator) {
            ((DefaultItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Pages in older comments: the created time of the oldest shown comment, formatted in the
     * server's date format, becomes the cursor FetchOldCommentsCommand sends. Returns early while
     * a page is loading or before the chat is known.
     */
    private void loadOldComments() {
        if (isLoadingOldComments) return;

        if (chat == null) return;
        long chatId = chat.getChatId();

        // In this reversed list the data source's last element is the oldest comment.
        Comment oldestCommentInList = adapter.getDataSource().last();
        if (oldestCommentInList == null) return;

        LastCommentRequestFactory factory = new LastCommentRequestFactory(
                Utils.getServerDateTimeFormat(),
                oldestCommentInList.getCreated()
        );
        String lastCommentRequest = factory.make();
        FetchOldCommentsCommand command = new FetchOldCommentsCommand(api, chatId, lastCommentRequest, new Callback<List<Comment>>() {
            @Override
            public void onResponse(@NonNull Call<List<Comment>> call, @NonNull Response<List<Comment>> response) {
                if (realm.isClosed()) return;

                if (response.isSuccessful()) {
                    List<Comment> comments = response.body();
                    // The flag is cleared only after the write commits and the list redraws, so
                    // the next page's cursor is taken from the newly stored oldest comment.
                    Realm.Transaction.OnSuccess callback = () -> {
                        updateCommentListViews();
                        isLoadingOldComments = false;
                    };
                    storeCommentList(comments, callback);
                } else {
                    isLoadingOldComments = false;
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<Comment>> call, @NonNull Throwable t) {
                isLoadingOldComments = false;
            }
        });

        // Set just before execute; every callback path clears it again.
        isLoadingOldComments = true;
        command.execute();
    }

    /**
     * Writes the comments on a background Realm; the success callback runs on the calling thread
     * after the commit, so redraws there see the new rows.
     */
    private void storeCommentList(List<Comment> comments, Realm.Transaction.OnSuccess callback) {
        realm.executeTransactionAsync((realm) -> realm.copyToRealmOrUpdate(comments), callback);
    }

    private void updateCommentListViews() { adapter.notifyDataSetChanged(); }

    /**
     * With an empty list and a network, a full reload replaces the usual path; otherwise stored
     * comments are shown, the chat is marked read on the server and a poll timer starts.
     */
    @Override
    protected void onResume() {
        bus.register(this);

        // A list with comments skips the reload and shows what is stored.
        if ((adapter.getDataSource().size() == 0) && Utils.isNetworkAvailable(this)) {
            onRefresh();
        } else if (chat != null) {
            adapter.notifyDataSetChanged();
            // Jumps to the newest comment without animation.
            scrollListToBottom();
            api.readChat(chat.getChatId())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (realm.isClosed()) return;
                        if (response.isSuccessful()){
                            // Mark chat as read
                            realm.beginTransaction();
                            // Badges are cleared only after the server confirms the read; the
                            // managed chat can only be changed inside a transaction.
                            chat.setBadges(0);
                            realm.commitTransaction();
                            // Update application badges
                            int count = realm.where(Chat.class).equalTo("left", false).greaterThan("badges", 0).findAll().sum("badges").intValue();
                            ShortcutBadger.applyCount(getApplicationContext(), count);

                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    }
                });
            actionBarPresenter.presentChat(chat);
        }

        // Starts polling only once the chat is known; any timer from an earlier onResume is
        // cancelled first so one poller runs at a time.
        if (chat != null) {
            if (updateCommentsTimer != null) updateCommentsTimer.cancel();

            final long chatId = chat.getChatId();
            updateCommentsTimer = new Timer();
            // First poll after one second, then every ten seconds, on the timer's own thread; the
            // task only builds and enqueues a request.
            updateCommentsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    retrieveNewCommentsAndUpdateList(chatId);
                }
            }, 1000, 10000);


        }
        super.onResume();

        // The receiver listens for the app's comment broadcast at high priority; onPause
        // unregisters it, so it only runs while resumed.
        IntentFilter intentFilter = new IntentFilter("chat.theme.app.BROADCAST_COMMENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(commentReceiver, intentFilter);
    }

    /**
     * Animated scroll to position 0, the newest comment at the bottom of this reversed list.
     */
    private void smoothScrollListToBottom() {
        final int BOTTOM_POSITION = 0;
        list.smoothScrollToPosition(BOTTOM_POSITION);
    }

    /**
     * Jumps to position 0, offset by the measured height of the first attached child, or by 0 when
     * nothing is attached yet.
     */
    private void scrollListToBottom() {
        final int BOTTOM_POSITION = 0;
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int offset = getLastCommentViewHeight(layout, BOTTOM_POSITION);
        layout.scrollToPositionWithOffset(BOTTOM_POSITION, offset);
    }

    /**
     * getChildAt counts attached child views, not adapter positions; with no child the height used
     * is 0.
     */
    private int getLastCommentViewHeight(LinearLayoutManager layout, int position) {
        final View view = layout.getChildAt(position);
        if (view == null) {
            return 0;
        }
        return view.getMeasuredHeight();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes the registrations made in onResume, in the same pairs.
        bus.unregister(this);
        unregisterReceiver(commentReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target across re-creation; onCreate reads it back under the same key.
        outState.putParcelable("photo_uri", photoUri);
    }

    @Override
    protected void onDestroy() {
        // Closing the Realm is what makes late network callbacks return early through their
        // isClosed checks.
        super.onDestroy();
        if (realm != null) {
            realm.close();
        }
        if (progressDialog != null){
            progressDialog.dismiss();
        }
        if (attachmentDialog != null) {
            attachmentDialog.dismiss();
        }
        if(updateCommentsTimer != null) {
            updateCommentsTimer.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until a chat is known no menu is inflated.
        if (chat == null){
            return super.onCreateOptionsMenu(menu);
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_chat, menu);
        // Only the chat's author sees the rename entry.
        if (loggedUserId != chat.getAuthor()){
            menu.findItem(R.id.menu_rename).setVisible(false);
        }

        menu.findItem(R.id.menu_block).setVisible(false);

        boolean isThemeCast = chat.isThemeCast(loggedUserId);
        // The info entry appears only for theme cast chats.
        menu.findItem(R.id.menu_info).setVisible(isThemeCast);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_block:
                showBlockContactDialog();
                return true;
            case R.id.menu_edit:
                editMembers();
                return true;
            case R.id.menu_info:
                new MaterialDialog.Builder(this)
                    .title(R.string.info_broadcast_title)
                    .content(R.string.info_broadcast_content)
                    .positiveText(R.string.close)
                    .show();
                return true;
            case R.id.menu_leave:
                new MaterialDialog.Builder(this)
                        .title(R.string.chat_leave_title)
                        .content(R.string.chat_leave_content)
                        .positiveText(R.string.chat_leave_positive)
                        .negativeText(android.R.string.cancel)
                        .onPositive((dialog, which) -> leaveChat())
                        .show();
                return true;
            case R.id.menu_refresh:
                onRefresh();
                return true;
            case R.id.menu_rename:
                showRenameChatDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows who made the chat and who is in it. When the logged user is the author, the members
     * are the stored names or a "not shared" text; otherwise the author is looked up among
     * contacts and the logged user is appended to the stored names, so "Ann, Bo" becomes "Ann, Bo,
     * Me".
     */
    @OnClick(R.id.toolbar_title)
    public void onTitleClicked() {
        String author = getLoggedUserFullName();
        String users = "";
        // Compares the author with the uid read again from preferences.
        if (chat.getAuthor() == preferences.getLong("uid", -1)){
            if (!chat.getUsers_names().equals("")){
                users = chat.getUsers_names();
            } else {
                users = getString(R.string.chat_list_users_not_shared);
            }
        } else {
            Contact authorContact = realm.where(Contact.class).equalTo("id_user", chat.getAuthor()).findFirst();
            if (authorContact != null) {
                author = authorContact.getContactName(getResources());
            } else{
                author = getString(R.string.chat_info_author_not_found);
            }
            users = getLoggedUserFullName();
            if (!chat.getUsers_names().equals("")){
                users = chat.getUsers_names() + ", " + users;
            }
        }
        String content = String.format(getString(R.string.chat_detail_format), author, users);
        new MaterialDialog.Builder(this)
                .title(chat.getSubject())
                .content(content)
                .positiveText(R.string.chat_close)
                .show();
    }

    /**
     * Builds the logged user's display name from stored first name, last name and company; any of
     * them may be null.
     */
    private String getLoggedUserFullName() {
        String userFirstName = preferences.getString("ufname", null);
        String userLastName = preferences.getString("ulname", null);
        String userCompanyName = preferences.getString("ucompany", null);
        return Contact.getContactName(getResources(), userFirstName, userLastName, userCompanyName);
    }

    /**
     * The input is prefilled with the current subject; confirming sends the new text to
     * renameChat.
     */
    public void showRenameChatDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.chat_rename_title)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
                .input(getString(R.string.chat_rename_hint), chat.getSubject(), (dialog, input) -> renameChat(input.toString()))
                .show();
    }

    /**
     * Sends the new subject; on success the server's chat replaces the field as a managed copy and
     * the action bar redraws. Error answers and failures change nothing.
     */
    public void renameChat(String string){
        api.editChatSubject(chat.getChatId(), string)
                .enqueue(new Callback<Chat>() {
                    @Override
                    public void onResponse(@NonNull Call<Chat> call, @NonNull Response<Chat> response) {
                        if (realm.isClosed()) return;
                        if (response.isSuccessful()){
                            Chat chat = response.body();
                            realm.beginTransaction();
                            ChatActivity.this.chat = realm.copyToRealmOrUpdate(chat);
                            realm.commitTransaction();
                            actionBarPresenter.presentChat(ChatActivity.this.chat);
                            Toast.makeText(ChatActivity.this, R.string.chat_rename_completed, Toast.LENGTH_SHORT).show();
                        } else {
                            switch(response.code()){
                                default:
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Chat> call, @NonNull Throwable t) {
                    }
                });
    }

    /**
     * Leaves the chat on the server; on success, and also on 403, the chat's comments and the chat
     * itself are deleted locally and the screen closes.
     */
    public void leaveChat() {
        api.leaveChat(chat.getChatId())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (realm.isClosed()) return;
                        if (response.isSuccessful()){
                            // Delete chat comments
                            realm.beginTransaction();
                            // Comments are deleted first because their query reads the chat id,
                            // which can no longer be read once the chat is deleted.
                            realm.where(Comment.class).equalTo("id_chat", chat.getChatId()).findAll().deleteAllFromRealm();
                            chat.deleteFromRealm();
                            realm.commitTransaction();
                            finish();
                        } else {
                            switch (response.code()){
                                case 403:
                                    // Delete chat and comments if 403
                                    realm.beginTransaction();
                                    realm.where(Comment.class).equalTo("id_chat", chat.getChatId()).findAll().deleteAllFromRealm();
                                    chat.deleteFromRealm();
                                    realm.commitTransaction();
                                    finish();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    }
                });
    }

    private void showBlockContactDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.contact_profile_block_title)
                .content(R.string.contact_profile_block_content)
                .positiveText(R.string.contact_profile_block_positive)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> blockContact())
                .show();
    }

    /**
     * Blocks the first member of the chat's user list, which fits one-to-one chats; the contact
     * must exist in Realm, as its id is read before the request.
     */
    private void blockContact() {
        long userId = chat.getUsers().get(0).getVal();
        Contact currentContact = realm.where(Contact.class).equalTo("id_user", userId).findFirst();

        api.addBlockedContact(currentContact.getId_user())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (realm.isClosed()) return;
                        if(response.isSuccessful()) {
                            // Success, 403 and 404 all remove the contact locally and close the
                            // screen; other codes change nothing.
                            deleteUserInformation(currentContact);
                            finish();
                        } else {
                            switch (response.code()){
                                case 403:
                                    deleteUserInformation(currentContact);
                                    finish();
                                    break;
                                case 404:
                                    deleteUserInformation(currentContact);
                                    finish();
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Moves a contact to the blocked list and drops the one-to-one chats with it.
     */
    private void deleteUserInformation(Contact currentContact) {
        // The blocked record and the user id are taken before the contact is deleted, since a
        // deleted Realm object's fields can no longer be read.
        BlockedContact blockedContact = new BlockedContactFactory(currentContact).make();

        long userId = currentContact.getId_user();

        // Add user to blocked contacts in realm and delete from realm contacts
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(blockedContact);
        currentContact.deleteFromRealm();
        realm.commitTransaction();

        // Delete the one-to-one chats with this contact
        RealmResults<Chat> chatsWithContact = realm.where(Chat.class).equalTo("users.val", userId).findAll();
        realm.beginTransaction();
        for(Chat chatWithContact : chatsWithContact){
            // Only chats whose single member is this user are deleted; group chats with the user
            // stay.
            if(chatWithContact.getUsers().size() == 1) {
                chatWithContact.deleteFromRealm();

            }
        }
        realm.commitTransaction();
    }

    private void editMembers(){
        Intent intent = new Intent(this, ChatMembersActivity.class);
        // The members screen reads the id under "chat_id".
        intent.putExtra("chat_id", chat.getChatId());
        startActivity(intent);
    }

    /**
     * Puts plain text on the clipboard; the label is whatever the caller passes, here a comment's
     * attachment name, which may be null.
     */
    public void copyTextToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if(clipboard == null) {
            return;
        }
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Sends edited text; on success the server's comment replaces the local one and its row, found
     * with indexOf in the data source, redraws. A 404 means the comment is gone, so it is deleted
     * locally too.
     */
    public void editComment(final long idComment, String text){
        api.editComment(chat.getChatId(), idComment, text)
                .enqueue(new Callback<Comment>() {
                    @Override
                    public void onResponse(@NonNull Call<Comment> call, @NonNull Response<Comment> response) {
                        if (realm.isClosed()) return;
                        if(response.isSuccessful()) {
                            realm.beginTransaction();
                            Comment comment = response.body();
                            comment = realm.copyToRealmOrUpdate(comment);
                            realm.commitTransaction();
                            
                            int index = adapter.getDataSource().indexOf(comment);
                            adapter.notifyItemChanged(index);
                            
                        } else {
                            switch (response.code()){
                                case 404:
                                    realm.beginTransaction();
                                    Comment comment = realm.where(Comment.class).equalTo("id_comment", idComment).findFirst();
                                    comment.deleteFromRealm();
                                    realm.commitTransaction();
                                    adapter.notifyDataSetChanged();
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Comment> call, @NonNull Throwable t) {
                        
                    }
                });
    }

    /**
     * Deletes a comment on the server; a 404 is handled the same as success, since the comment no
     * longer exists there either.
     */
    public void deleteComment(final long idComment){
        api.destroyComment(chat.getChatId(), idComment)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (realm.isClosed()) return;
                        if (response.isSuccessful()){
                            Comment comment = realm.where(Comment.class).equalTo("id_comment", idComment).findFirst();
                            realm.beginTransaction();
                            comment.deleteFromRealm();
                            realm.commitTransaction();
                            // The rows below move up, so all are bound again with their new positions.
                            adapter.notifyDataSetChanged();
                        } else {
                            switch (response.code()) {
                                case 404:
                                    realm.beginTransaction();
                                    Comment comment = realm.where(Comment.class).equalTo("id_comment", idComment).findFirst();
                                    comment.deleteFromRealm();
                                    realm.commitTransaction();
                                    adapter.notifyDataSetChanged();
                                    break;
                            }
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                    }
                });
    }

    /**
     * Otto delivers on the poster's thread; off the main thread the method re-posts itself with
     * runOnUiThread so views are only touched on the main thread. Every row and the action bar
     * redraw to reflect who is online.
     */
    @Subscribe
    public void onOnlineContacts(final OnlineContactsEvent event) {
        boolean currentOnMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (currentOnMainThread) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            actionBarPresenter.presentChat(chat);
        } else {
            runOnUiThread(() -> onOnlineContacts(event));
        }
    }

    /**
     * Own comments get a menu whose items are chosen by index, 0 copy, 1 edit, 2 delete, in the
     * order of R.array.comment_actions; other users' comments are copied straight away.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id){
        final Comment comment = adapter.getDataSource().get(position);
        if (comment.getId_user() == adapter.getCurrentUserId()){
            new MaterialDialog.Builder(this)
                    .items(R.array.comment_actions)
                    .itemsCallback((dialog, itemView, which, text) -> {
                        switch (which) {
                            case 0:
                                copyTextToClipboard(comment.getAttachment(), comment.getText());
                                Toast.makeText(this, R.string.comment_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                                break;
                            case 1:
                                // Comment Edit
                                 new MaterialDialog.Builder(dialog.getContext())
                                        .title(R.string.comment_edit_title)
                                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
                                        .input(getString(R.string.comment_edit_hint), comment.getText(), (dialog1, input) -> editComment(comment.getId_comment(), input.toString()))
                                        .positiveText(R.string.comment_edit_positive)
                                        .negativeText(android.R.string.cancel)
                                        .show();
                                break;
                            case 2:
                                // Comment Delete
                                new MaterialDialog.Builder(dialog.getContext())
                                        .title(R.string.comment_delete_title)
                                        .content(R.string.comment_delete_content)
                                        .positiveText(R.string.comment_delete_positive)
                                        .negativeText(android.R.string.cancel)
                                        .onPositive((dialog1, which1) -> deleteComment(comment.getId_comment()))
                                        .show();
                                break;
                        }
                    })
                    .show();
        } else {
            copyTextToClipboard(comment.getAttachment(), comment.getText());
            Toast.makeText(this, R.string.comment_copied_to_clipboard, Toast.LENGTH_SHORT).show();
            // Returns false for other users' comments and true after showing the menu.
            return false;
        }
        return true;
    }



    /**
     * A tap on an ImageView opens the comment's attachment; a tap on a Button toggles replying to
     * that comment.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final Comment comment = adapter.getDataSource().get(position);

        if (comment==null) {
            return;
        }

        if (view instanceof ImageView) {
            Intent intent = null;
            if (comment.getAttachment()!=null) {
                String filename = comment.getAttachment();
                // The extension is the text after the last dot, or the whole name when there is
                // none: "report.pdf" gives "pdf" and opens with ACTION_VIEW, "photo.jpg" opens the
                // in-app viewer. The comparison is case-sensitive.
                String extension = filename.substring(filename.lastIndexOf(".")+1);
                // Anything that is not a jpg or png is opened as a document
                if (!extension.equals("jpg") && !extension.equals("png")){
                    Uri path = Uri.parse(filename);
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setData(path);
                    intent = pdfIntent;
                } else {
                    Intent imageIntent = new Intent(ChatActivity.this, ImageAttachmentActivity.class);
                    imageIntent.putExtra("id_extra", comment.getId_file());
                    imageIntent.putExtra("image_extra", comment.getAttachment());
                    imageIntent.putExtra("comment_extra", comment.getText());
                    // The date line joins the author with the comment's edited time formatted for
                    // display.
                    imageIntent.putExtra("date_extra", comment.getAuthor() + ", " +  Utils.getImageAttachmentDateFormatted(this, comment.getEdited()));
                    intent = imageIntent;
                }
            }
            if(intent != null) {
                startActivity(intent);
            }
        }
        if(view instanceof Button) {
            // Tapping the button of the comment already being replied to ends the reply.
            if(replyingToCommentId == comment.getId_comment()) {
                cancelReplyingToCommentsPack();
            } else {
                replyToCommentsPack(comment);
            }
        }
    }

    /**
     * Also the swipe refresh and menu refresh handler; it works before the chat is stored.
     */
    @Override
    public void onRefresh() {
        progressDialog.show();
        // The refresh fetches the newest 50 comments. The list is updated and scrolled to the
        // bottom only after the asynchronous write commits. The id comes from the intent, as the
        // chat may not be stored yet.
        api.listComment(getIntent().getLongExtra(EXTRA_ID, -1), LIMIT_OF_COMMENTS_FETCHED_ON_REFRESH)
                .enqueue(new Callback<List<Comment>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<Comment>> call, @NonNull Response<List<Comment>> response) {
                        if (realm.isClosed()) return;
                        if(response.isSuccessful()) {
                            List<Comment> comments = response.body();
                            realm.executeTransactionAsync((realm) -> {
                                realm.copyToRealmOrUpdate(comments);
                            }, () -> {
                                progressDialog.hide();
                                adapter.notifyDataSetChanged();
                                scrollListToBottom();
                            });
                        } else {
                            // Only 405 is logged; every error answer hides the dialog.
                            switch (response.code()){
                                case 405:
                                    Log.wtf(TAG, "Method not allowed");
                                    break;
                            }
                            progressDialog.hide();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<Comment>> call, @NonNull Throwable t) {
                        // Logs the failure, hides the dialog and tells the user about the network.
                        Log.d(TAG, t.getMessage());
                        progressDialog.hide();
                        Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Fetches comments since the stored cursor for this chat; on the first poll the stored value
     * is null and is sent as is. It is called from the timer thread but only enqueues the request.
     */
    public void retrieveNewCommentsAndUpdateList(long chatId){

        if (api == null) return;

        LastCommentRequestKeyFactory keyFactory = new LastCommentRequestKeyFactory();
        String lastCommentRequestKey = keyFactory.make(chatId);
        String lastCommentRequestValue = chatPreferences.getString(lastCommentRequestKey, null);
        // The next cursor is taken before the request goes out, so comments posted while it is
        // in flight fall after it.
        LastCommentRequestFactory lastCommentRequestFactory = new LastCommentRequestFactory(Utils.getServerDateTimeFormat());
        // The new cursor is the current time in the server's date format.
        String current = lastCommentRequestFactory.make();
        api.listComment(chatId, lastCommentRequestValue)
                .enqueue(new Callback<List<Comment>>() {
                    @Override
                    public void onResponse(@NonNull Call<List<Comment>> call, @NonNull Response<List<Comment>> response) {
                        if (realm.isClosed()) return;
                        if(response.isSuccessful()) {

                            List<Comment> comments = response.body();

                            realm.executeTransactionAsync(transactionRealm -> {
                                transactionRealm.copyToRealmOrUpdate(comments);
                            }, () -> adapter.notifyDataSetChanged());

                            // Store last request
                            StoreLastCommentRequestCommand command = new StoreLastCommentRequestCommand(chatPreferences);
                            // The cursor advances only on success, so a failed poll repeats with
                            // the old cursor next time.
                            command.execute(lastCommentRequestKey, current);
                        } else {
                            switch (response.code()){
                                case 405:
                                    Log.wtf(TAG, "Method not allowed");
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<List<Comment>> call, @NonNull Throwable t) {
                        Log.d(TAG, t.getMessage());
                    }
                });
    }

    /**
     * Sends the trimmed input as a comment with the current reply id; empty or whitespace-only
     * input is ignored, and "  hi " is sent as "hi".
     */
    @OnClick(R.id.comment_send)
    public void onSendClick(View v) {
        if(sendingMessage) {
            return;
        }
        if(messageView.getText().toString().trim().isEmpty()) {
            return;
        }
        // Set before the request so a second tap while it is pending returns early.
        sendingMessage = true;

        api.createComment(chat.getChatId(), messageView.getText().toString().trim(), replyingToCommentId)
                .enqueue(new Callback<Comment>() {
                    @Override
                    public void onResponse(@NonNull Call<Comment> call, @NonNull Response<Comment> response) {
                        if (realm.isClosed()) return;
                        if(response.isSuccessful()) {
                            final Comment comment = response.body();
                            realm.executeTransactionAsync(realm -> realm.copyToRealmOrUpdate(comment),
                                    () -> {
                                        // Checked again because the background commit can finish
                                        // after onDestroy closed the Realm.
                                        if (realm.isClosed()) return;
                                        adapter.notifyDataSetChanged();
                                        smoothScrollListToBottom();
                                        if (messageView.length() > 0) {
                                            messageView.setText("");
                                        }
                                        // The chat's edited time becomes the new comment's created
                                        // time, inside a transaction as the chat is managed.
                                        realm.beginTransaction();
                                        chat.setEdited(comment.getCreated());
                                        realm.commitTransaction();
                                        // The flag clears after the list, input and reply state
                                        // are updated; a failed write also clears it.
                                        sendingMessage = false;
                                        cancelReplyingToCommentsPack();
                                    }, (error) -> sendingMessage = false);
                        } else {
                            switch (response.code()){
                                case 400:
                                    Log.wtf(TAG, "Bad request");
                                    break;
                                case 405:
                                    Log.wtf(TAG, "Method not allowed");
                                    break;
                            }
                            sendingMessage = false;
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Comment> call, @NonNull Throwable t) {
                        Log.w(TAG, t.getMessage());
                        sendingMessage = false;
                    }
                });
    }

    /**
     * Builds the attachment sheet once. The camera button launches capture directly; the image and
     * document buttons on API 23 and later first need READ_EXTERNAL_STORAGE, and when it is
     * missing they record the picker in currentRequest and request it under code 556.
     */
    @OnClick(R.id.comment_addattachment)
    public void showAttachmentDialog() {
        if(attachmentDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.layout_chat_attachment, null);
            ImageButton cameraButton = view.findViewById(R.id.comment_attachment_camera);
            ImageButton imageButton = view.findViewById(R.id.comment_attachment_photo);
            ImageButton documentButton = view.findViewById(R.id.comment_attachment_document);
            cameraButton.setOnClickListener((view1) -> {
                dispatchTakePictureIntent();
            });
            imageButton.setOnClickListener((view1) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Check for a permission
                    if (ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Recorded before asking so onRequestPermissionsResult knows which picker
                        // to open.
                        currentRequest = REQUEST_GET_IMAGE;

                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.READ_EXTERNAL_STORAGE)) {
                            // Show an explanation to the user *asynchronously* -- don't block
                            // this thread waiting for the user's response! After the user
                            // sees the explanation, try again to request the permission.

                            new MaterialDialog.Builder(this)
                                    .title(R.string.permission_read_external_storage_explained_title)
                                    .content(R.string.permission_read_external_storage_explained_content)
                                    .positiveText(R.string.working_gotit)
                                    .onPositive((dialog, which) -> {
                                        // request permission!
                                        requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE}, 556);
                                    })
                                    .show();

                        } else {
                            // No explanation needed, we can request the permission.
                            requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE}, 556);
                        }
                    } else {
                        dispatchMultipleImagePicker();
                    }
                } else {
                    dispatchMultipleImagePicker();
                }
            });
            documentButton.setOnClickListener((view1) -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Check for a permission
                    if (ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Same as the image path, but for the document picker.
                        currentRequest = REQUEST_GET_DOCUMENT;

                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.READ_EXTERNAL_STORAGE)) {
                            // Show an explanation to the user *asynchronously* -- don't block
                            // this thread waiting for the user's response! After the user
                            // sees the explanation, try again to request the permission.

                            new MaterialDialog.Builder(this)
                                    .title(R.string.permission_read_external_storage_explained_title)
                                    .content(R.string.permission_read_external_storage_explained_content)
                                    .positiveText(R.string.working_gotit)
                                    .onPositive((dialog, which) -> {
                                        // request permission!
                                        requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE}, 556);
                                    })
                                    .show();

                        } else {
                            // No explanation needed, we can request the permission.
                            requestPermissions(new String[]{permission.READ_EXTERNAL_STORAGE}, 556);
                        }
                    } else {
                        dispatchDocumentPicker();
                    }
                } else {
                    dispatchDocumentPicker();
                }
            });

            attachmentDialog = new BottomSheetDialog(this);
            attachmentDialog.setContentView(view);
        }
        attachmentDialog.show();
    }

    /**
     * Creates an empty file, shares it through the FileProvider authority, which must match a
     * provider declared with it, and saves its URI in photoUri before launching, because the
     * camera's result carries no data. Returns without a message when no file can be made or no
     * camera app is found.
     */
    private void dispatchTakePictureIntent() {
        final long chatId = chat.getChatId();
        File imageFile = createImageFile(chatId);
        if(imageFile == null) {
            return;
        }

        Uri imageUri = FileProvider.getUriForFile(this, "chat.theme.app.fileprovider", imageFile);
        photoUri = imageUri;
        Intent takePictureIntent = intentExternalFactory.makeImageCapture(imageUri);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
            return;
        }
        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
    }

    private @Nullable File createImageFile(final long chatId) {
        // Create an image file name
        File storageDir = getExternalFilesDir("chat_" + chatId);

        final File imageFile;
        try {
            // createTempFile adds random digits between prefix and suffix, so each photo gets a
            // new "camera…jpg" file.
            imageFile = File.createTempFile("camera", ".jpg", storageDir);
        } catch (IOException e) {
            Log.w(TAG, "Cannot create temporary image file");
            return null;
        }
        return imageFile;
    }

    /**
     * Hands the photo to the image send screen and ends any reply; the send screen gets the reply
     * id before it is cleared.
     */
    private void onPictureTaken(Uri imageUri) {
        startSendImageAttachmentActivity(imageUri);
        cancelReplyingToCommentsPack();
    }

    private void dispatchMultipleImagePicker() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent pickIntent = intentExternalFactory.makeMultipleImagePicker();
        // Start the Intent
        startActivityForResult(pickIntent, REQUEST_GET_IMAGE);
    }

    /**
     * Same as onPictureTaken for one or more picked images.
     */
    private void onPicturePicked(ArrayList<Uri> imageUriList){
        startSendImageAttachmentActivity(imageUriList);
        cancelReplyingToCommentsPack();
    }

    private void dispatchDocumentPicker() {
        // Create intent to Open Documents applications like Google Drive, Pick n Save
        Intent pickIntent = intentExternalFactory.makeDocumentPicker();
        // Start the Intent
        startActivityForResult(pickIntent, REQUEST_GET_DOCUMENT);
    }

    /**
     * Turns the picked content URI into a file path and prefixes "file:", so sendDocument can
     * parse it back: "/storage/x.pdf" becomes "file:/storage/x.pdf" and then "/storage/x.pdf"
     * again.
     */
    private void onDocumentPicked(Uri pickedDocumentURI) {
        try {
            String documentPath = "file:" + Utils.getFilePathFromURI(this, pickedDocumentURI);
            sendDocument(documentPath);
        } catch (IOException e) {
            Log.w(TAG, "onActivityResult : getDocument : getFilePathFromURI", e);
        }
    }

    /**
     * Uploads the file in a foreground service with the chat id and current reply id, so the
     * upload does not depend on this screen staying open.
     */
    private void sendDocument(String path) {
        Uri documentUri = Uri.parse(path);
        String documentPath = documentUri.getPath();
        long chatId = chat.getChatId();
        Intent intent = new IntentServiceFactory(this).makeUploadAttachment(chatId, replyingToCommentId, documentPath);
        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers and camera runs are ignored.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        // A screen re-created while the picker was open has no sheet.
        if (attachmentDialog != null) attachmentDialog.hide();
        // Null when the result carries no intent.
        Uri uri = data != null ? data.getData() : null;
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                // The camera answer is read from photoUri, set when the capture was launched or
                // restored after re-creation.
                onPictureTaken(photoUri);
                break;
            case REQUEST_GET_IMAGE:
                onPicturePicked(getUriListFromIntent(data));
                break;
            case REQUEST_GET_DOCUMENT:
                onDocumentPicked(uri);
                break;
        }
    }

    /**
     * Collects the picked image URIs: several come in the intent's ClipData, a single one in
     * getData; before Jelly Bean only getData is read.
     */
    private ArrayList<Uri> getUriListFromIntent(Intent data) {
        ArrayList<Uri> imageUriList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    ClipData.Item imageItem = clipData.getItemAt(index);
                    Uri imageUri = imageItem.getUri();
                    imageUriList.add(imageUri);
                }
            } else if (data.getData() != null) {
                // A single picked image comes without clip data
                imageUriList.add(data.getData());
            }
        }else{
            imageUriList.add(data.getData());
        }
        return imageUriList;
    }

    private void startSendImageAttachmentActivity(Uri imageUri) {
        // The send screen gets the chat, the reply id and the image or images to send.
        Intent intent = intentActivityFactory.makeSendImageAttachment(chat.getChatId(), replyingToCommentId, imageUri);
        startActivity(intent);
    }

    private void startSendImageAttachmentActivity(ArrayList<Uri> imageUriList) {
        Intent intent = intentActivityFactory.makeSendImageAttachment(chat.getChatId(), replyingToCommentId, imageUriList);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // 556 is the code both picker permission requests use; on a grant the picker recorded
            // in currentRequest opens, and a denial does nothing.
            case 556: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (currentRequest == REQUEST_GET_IMAGE){
                        dispatchMultipleImagePicker();
                    } else if (currentRequest == REQUEST_GET_DOCUMENT){
                        dispatchDocumentPicker();
                    }
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Ends replying: the id returns to 0 and the visible rows redraw so their reply buttons
     * update.
     */
    private void cancelReplyingToCommentsPack() {
        replyingToCommentId = 0;
        updateAllCommentsPackButtons();
        messageView.setHint(R.string.chat_pack_comment_hint);
    }

    /**
     * Starts replying to a comment; the hint names its author.
     */
    private void replyToCommentsPack(Comment comment) {
        replyingToCommentId = comment.getId_comment();
        updateAllCommentsPackButtons();
        String hint = String.format(getString(R.string.chat_pack_comment_reply_hint), comment.getAuthor());
        messageView.setHint(hint);
    }

    private void updateAllCommentsPackButtons() {
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int firstVisiblePosition = layout.findFirstVisibleItemPosition();
        // Both ends of the visible range count, so the count is always positive, as
        // notifyItemRangeChanged needs: an empty list, where first and last visible are both -1,
        // gives 1.
        int itemCount = layout.findLastVisibleItemPosition() - firstVisiblePosition + 1;
        // Only the visible rows redraw, since only they show reply buttons.
        adapter.notifyItemRangeChanged(firstVisiblePosition, itemCount);
    }

    /**
     * Opens the profile of a comment's author.
     */
    private AdapterView.OnItemClickListener contactClickListener = (parent, view, position, id) -> {
        final Comment comment = adapter.getDataSource().get(position);

        if (comment == null) {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), ContactActivity.class);
        intent.putExtra("contact_id", comment.getId_user());
        startActivity(intent);
    };

    /**
     * Widest a comment may be: screen width in pixels minus 160dp in pixels; on a 1080-pixel
     * screen where 160dp is 480 pixels that is 600.
     */
    private int calculateMaxChatWidth() {
        return Utils.getScreenWidth(this) - Utils.dptopx(getResources(), 160);
    }

    /**
     * Gives anonymous classes the activity as Context, since this there is the inner object.
     */
    private Context getContext() {
        return ChatActivity.this;
    }
}

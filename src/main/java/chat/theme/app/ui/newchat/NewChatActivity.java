package chat.theme.app.ui.newchat;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.Group;
import chat.theme.app.core.objects.RealmLong;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.chatdetail.ChatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.doodle.android.chips.ChipsView;
import com.doodle.android.chips.views.ChipsEditText;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewChatActivity extends AppCompatActivity implements View.OnClickListener, ChipsView.ChipsListener, AdapterView.OnItemClickListener, ChipsEditText.OnKeyboardCloseListener {

    private static final String TAG = "NewChat";

    private ThemeChatApi api;        // Api wrapper of the server
    private Realm realm;            // Realm access for local storage
    private SharedPreferences preferences;     // Internal shared preferences
    private MaterialDialog progressDialog;     // Progress dialog used while creating the chat
    private CoordinatorLayout mainLayout;      // The main layout for the chat

    private ChipsView withView;     // Chips field where you can begin adding chip names (users) to add to the chat to
    private EditText subjectView;   // Used to write the chat name
    private EditText commentView;   // Used to write the first message of the chat
    private CardView contactLayout; // Floating layout holding the contact search results
    private RecyclerView contactList;   // List of contacts shown and creates certain chips when selected
    private ContactAdapter contactAdapter;     // Adapter for Recycler view
    private ImageButton chatSend;   // The button used to send the request of adding the chat
    private CardView attachmentLayout; // The layout for the attachment

    private BottomSheetDialog attachmentDialog; // Bottom dialog for choosing the source of the attachment

    private ImageView attachmentView;   // The showed attachment from the comment view

    private boolean attachmentLayoutOpen = false;   // A boolean indicating the open/removed state of the attachment layout

    private static final long SEARCH_TRANSITION_OUT = 350L;     // Duration of the transition out when hiding a layout
    private static final long SEARCH_TRANSITION_IN = 400L;      // Duration of the transition in when showing a layout

    /**
     * Distance in dp that the attachment layout moves, converted with Utils.dptopx before
     * animating.
     */
    private static final int ATTACHMENT_TRANSITION_MOVE = 80;

    /**
     * Request code for the storage permission asked from the attachment sheet.
     */
    private static final int PERMISSION_READ_EXTERNAL_STORAGE = 556;

    private List<Long> sharedWithList, sharedWithGroupList;      // The list of users and groups selected to be member in the chat

    /**
     * Marker stored as a chip's first name to flag it as a group chip.
     */
    private static final String GROUP_CHIP_IDENTIFIER = "chip_group_id";

    /**
     * Long extra holding a contact's id_user; -1 or absent means no preset contact.
     */
    public static final String EXTRA_ID = "user_id";      // Extra for specifying the contact id to chat with

    public static final int REQUEST_TAKE_PHOTO = 1;
    public static final int REQUEST_GET_IMAGE = 2;
    public static final int REQUEST_GET_DOCUMENT = 3;

    /**
     * "file:"-prefixed path of the chosen attachment; null when there is none.
     */
    private String currentAttachmentPath;
    /**
     * "file:"-prefixed path the camera writes into; it becomes the attachment only once the photo
     * is taken. Kept across a re-creation of the screen while the camera is open.
     */
    private String currentPhotoPath;

    /**
     * Life Cycle Functions
     */

    /**
     * onCreate function. Setup Activity
     * @param savedInstanceState A bundle containing all the data from last state of the Activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newchat);
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("photo_path");
        }

        // Set the support Action bar to newchat_title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.newchat_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Initialize views and helpers
        mainLayout = findViewById(R.id.main_content);
        withView = findViewById(R.id.newchat_with);
        subjectView = findViewById(R.id.newchat_subject);
        commentView = findViewById(R.id.newchat_first_message);
        contactLayout = findViewById(R.id.newchat_floating_layout);
        contactList = findViewById(R.id.newchat_contact_list);
        chatSend = findViewById(R.id.newchat_send);
        attachmentLayout = findViewById(R.id.newchat_attachment_layout);
        attachmentView = findViewById(R.id.newchat_attachment);
        ImageView removeAttachmentView = findViewById(R.id.newchat_attachment_remove);
        ImageButton attachment = findViewById(R.id.newchat_attachment_button);

        realm = Realm.getDefaultInstance();
        sharedWithList = new ArrayList<>();
        sharedWithGroupList = new ArrayList<>();
        progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.newchat_loading)
                .progress(true, 0)
                .build();
        api = ThemeChatApplication.getApi();
        contactAdapter = new ContactAdapter(this);
        preferences = this.getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);

        // Setup views and helpers
        withView.setChipsListener(this);
        withView.setOnKeyboardCloseListener(this);

        removeAttachmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeAttachment();
            }
        });

        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAttachmentDialog();
            }
        });

        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactList.setAdapter(contactAdapter);
        chatSend.setOnClickListener(this);

        // Get the intent extras and set values
        Intent extras = getIntent();
        // -1 means no contact was passed; any other value is looked up as id_user and added as the
        // first chip.
        long user_id = extras.getLongExtra(EXTRA_ID, -1);
        if (user_id != -1) {
            // Add the contact/chat owner priorly.
            Contact contact = realm.where(Contact.class).equalTo("id_user", user_id).findFirst();
            createContact(contact);

            Handler handler = new Handler();
            final Runnable task = new Runnable() {
                public void run() {
                    subjectView.setFocusableInTouchMode(true);
                    subjectView.requestFocus();
                    InputMethodManager imm = (InputMethodManager) NewChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(subjectView, InputMethodManager.SHOW_IMPLICIT);
                }
            };
            // Runs 100 ms after being posted, so it comes after onCreate has returned. Focus then
            // goes to the subject field and the keyboard is shown for it.
            handler.postDelayed(task, 100);
        }

        // Tracker
        Tracker tracker = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * onDestroy. The last action this Activity does is close the Realm and dismiss the progressDialog.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", currentPhotoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After close, the adapter's RealmResults and any Realm objects read through this instance
        // can no longer be used.
        realm.close();
        // Dismissing here closes the dialog even when a network callback is still pending when the
        // Activity ends.
        progressDialog.dismiss();
    }

    /**
     * Options Menu Functions
     */

    /**
     * onCreateOptionsMenu. Initializes the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_chat_new, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * onOptionsItemSelected. This hook is called whenever an item in your options menu is selected.
     *
     * @param item MenuItem selected.
     * @return False to allow normal menu processing to proceed, true to consume it here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();    // Go Back.
                return true;
            case R.id.menu_info:
                new MaterialDialog.Builder(this)
                        .title(R.string.info_new_chat_title)
                        .content(R.string.info_new_chat_content)
                        .positiveText(R.string.close)
                        .show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click Listener Functions.
     */

    /**
     * onClick. Point of action for Submit button.
     *
     * @param view View that called this listener.
     */
    @Override
    public void onClick(View view) {
        // A chat needs at least one selected contact or group. With none, only the snackbar is
        // shown and nothing is sent.
        if(!(sharedWithList.size() == 0 && sharedWithGroupList.size() == 0)) {
            String subject = subjectView.getText().toString().trim();

            // Check if the subject field is empty and if it is show the error.
            if (subject.isEmpty()) {
                subjectView.setError(getString(R.string.newchat_error_subject));
            } else {

                // Collect the selected users and the users of the selected groups.
                Set<Long> ids = new HashSet<>();
                ids.addAll(sharedWithList);
                for(long id : sharedWithGroupList) {
                    Group group = realm.where(Group.class).equalTo("id_group", id).findFirst();
                    for(RealmLong user : group.getUsers()) {
                        // It is a set, repeated ids are only added once.
                        ids.add(user.getVal());
                    }
                }

                // The server receives the member ids as a single comma-separated string.
                String sharedWith = TextUtils.join(",", ids.toArray());

                progressDialog.show();

                Call<Chat> call = api.createChat(sharedWith, subject, false);
                call.enqueue(new Callback<Chat>() {
                    @Override
                    public void onResponse(Call<Chat> call, Response<Chat> response) {
                        // An answer after onDestroy closed the Realm has no screen left to update.
                        if (realm.isClosed()) return;
                        if (response.isSuccessful()) {
                            // Realm writes must happen inside a transaction. copyToRealmOrUpdate
                            // overwrites any stored chat that has the same primary key.
                            realm.beginTransaction();
                            Chat newChat = realm.copyToRealmOrUpdate(response.body());
                            realm.commitTransaction();

                            // Start chat activity
                            Intent startChat = new Intent(NewChatActivity.this, ChatActivity.class);
                            startChat.putExtra("id_chat", newChat.getChatId());
                            // Verify if the first message contains something
                            String firstComment = commentView.getText().toString().trim();
                            // The extras are added only when there is a comment or an attachment.
                            // Either value may still be empty or null on its own: an attachment
                            // with no text sends an empty comment.
                            if(!firstComment.isEmpty() || currentAttachmentPath != null) {
                                startChat.putExtra("first_comment", firstComment);
                                startChat.putExtra("first_comment_attachment", currentAttachmentPath);
                            }
                            startActivity(startChat);
                            // Finishing removes this form from the back stack, so Back from the
                            // new chat does not return here.
                            finish();
                        } else {
                            // Something wasn't right
                            int statusCode = response.code();
                            // 400 Bad Request
                            // 405 Method Not Allowed
                            switch (statusCode) {
                                case 400:
                                    Log.wtf(TAG, "Bad Request");
                                    break;
                                case 405:
                                    Log.wtf(TAG, "Method not allowed");
                                    break;
                            }
                        }

                        // Hide progress dialog
                        progressDialog.hide();
                    }

                    @Override
                    public void onFailure(Call<Chat> call, Throwable t) {
                        // Something wasn't right
                        progressDialog.hide();
                        Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            Snackbar.make(mainLayout, R.string.newchat_error_shared, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Chips Listener Functions
     */

    /**
     * When a chip is added, add the contact or group id linked to the chip
     * to the shared lists.
     *
     * @param chip added chip
     */
    @Override
    public void onChipAdded(ChipsView.Chip chip) {
        com.doodle.android.chips.model.Contact contact = chip.getContact();

        // A group chip is told apart from a contact chip only by this marker in its first name.
        // createGroup writes the marker and stores the group id as a decimal string in the last
        // name.
        if (contact.getFirstName() != null && contact.getFirstName().equals(GROUP_CHIP_IDENTIFIER)) {
            // Its a chip from a group, add it to the list
            long id_group = Long.valueOf(contact.getLastName());
            Group group = realm.where(Group.class).equalTo("id_group", id_group).findFirst();

            if (group != null) {
                sharedWithGroupList.add(group.getId_group());
            } else {
                // A chip whose group or contact is not in the local Realm is dropped, so the
                // shared lists only hold ids that resolve locally.
                withView.removeChipBy(contact);
            }
        } else {
            // Its a contact, add it to the list
            String username = chip.getContact().getUserName();
            // Typed chips may carry a leading "@" while stored usernames do not, so "@ana" is
            // looked up as "ana".
            if (username.startsWith("@")) {
                // It came from the user, get the username.
                username = username.substring(1, username.length());
            }

            Contact contactTo = realm.where(Contact.class).equalTo("username", username).findFirst();

            if (contactTo != null) {
                // We lose time searching again the contact but
                // we need to be sure there are no wrong usernames
                sharedWithList.add(contactTo.getId_user());
            } else {
                // The username was wrong, no contact with that key, remove it.
                withView.removeChipBy(contact);
            }
        }

        // Hide the search layout once something is selected
        hideSearchLayout();
    }

    /**
     * onChipDeleted. When a chip is deleted, remove the contact or group id from the shared lists
     * so it is not included in the chat.
     *
     * @param chip deleted chip
     */
    @Override
    public void onChipDeleted(ChipsView.Chip chip) {
        com.doodle.android.chips.model.Contact contact = chip.getContact();
        if (contact.getFirstName() != null && contact.getFirstName().equals(GROUP_CHIP_IDENTIFIER)) {
            // Its a chip from a group, remove it from the group list
            sharedWithGroupList.remove(Long.valueOf(contact.getLastName()));
            return;
        }

        String username = contact.getUserName();
        if (username.startsWith("@")) username = username.substring(1);
        Contact contactTo = realm.where(Contact.class).equalTo("username", username).findFirst();

        if (contactTo != null) {
            sharedWithList.remove(contactTo.getId_user());
        }
    }

    @Override
    public void onTextChanged(CharSequence s) {
        // When the text changes, search the matching contacts and groups.
        contactAdapter.search(s.toString());
    }

    /**
     * onItemClick. When clicked open that contact from the list by creating a chip.
     *
     * @param adapterView The adapter where the click happened.
     * @param view The view that was clicked.
     * @param pos  The position of the view in the adapter.
     * @param id   The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Get the contact at the position.
        if(contactAdapter.getItemViewType(pos) == ContactAdapter.TYPE_CONTACT) {
            // Groups fill positions 0 to groups.size()-1 and contacts follow them, so the contact
            // index is the position minus the group count. With 2 groups, position 3 maps to
            // contacts.get(1).
            Contact contact = contactAdapter.getContacts().get(pos - contactAdapter.getGroups().size());
            createContact(contact);
        } else {
            Group group = contactAdapter.getGroups().get(pos);
            createGroup(group);
        }
    }

    @Override
    public boolean onKeyboardClose() {
        // Returns true only when the search layout was open and is now being hidden.
        if (contactLayout.getVisibility() == View.VISIBLE) {
            hideSearchLayout();
            return true;
        }
        return false;
    }

    /**
     * Search layout transitions.
     */

    private void showSearchLayout() {
        contactLayout.setVisibility(View.VISIBLE);
        // animate() keeps returning the same animator, and its listener stays set. Clearing it
        // stops a listener left by hideSearchLayout from setting GONE when this fade-in ends.
        contactLayout.animate().alpha(1.0f).setDuration(SEARCH_TRANSITION_IN).setListener(null);
    }

    private void hideSearchLayout() {
        contactLayout.animate().alpha(0.0f).setDuration(SEARCH_TRANSITION_OUT).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // GONE is set only after the fade ends, so the card stays visible while its alpha
                // drops to zero.
                contactLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Extra Functions.
     */
    private void createContact(Contact contact) {
        // Get the avatar uri before creating the contact.
        Uri imageUri = null;
        if (contact.getImage() != null) {
            imageUri = Uri.parse(contact.getImage());
        }

        // Create the contact from the received parameter.
        com.doodle.android.chips.model.Contact chipContact = new com.doodle.android.chips.model.Contact(contact.getFirst_name(), contact.getLast_name(), contact.getContactName(getResources()), contact.getUsername(), imageUri);
        // Add the new contact as a chip.
        withView.addChip(chipContact.getDisplayName(), chipContact.getAvatarUri(), chipContact);
    }

    private void createGroup(Group group) {
        // Set the first and last name to the requested group
        // and if a group is inserted it will be detected in the onChipAdded.
        Resources res = getResources();
        Uri imageUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + res.getResourcePackageName(R.drawable.group_default) + '/' + res.getResourceTypeName(R.drawable.group_default) + '/' + res.getResourceEntryName(R.drawable.group_default) );
        // Create the contact from the received parameter.
        com.doodle.android.chips.model.Contact chipContact = new com.doodle.android.chips.model.Contact(GROUP_CHIP_IDENTIFIER, String.valueOf(group.getId_group()), group.getName(), group.getName(), imageUri);
        // Add the new contact as a chip.
        withView.addChip(chipContact.getDisplayName(), chipContact.getAvatarUri(), chipContact);
    }

    /**
     * RecyclerView Functions.
     */

    /**
     * ContactAdapter RecyclerView.Adapter.
     */
    private class ContactAdapter extends RecyclerView.Adapter<ContactHolder> {

        private static final int TYPE_GROUP = 0;
        private static final int TYPE_CONTACT = 1;

        private RealmResults<Contact> contacts;      // Result contact set from the found results
        private RealmResults<Group> groups;      // Result group set from the found results

        private AdapterView.OnItemClickListener itemClickListener;   // OnItemCLickListener for Recycler

        /**
         * Constructor for the Contact Recycler adapter.
         * @param listener Listener notified when an item is clicked.
         */
        public ContactAdapter(AdapterView.OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        @Override
        public @NonNull ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_newchat_contact_list_item, parent, false);
            return new ContactHolder(v, itemClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactHolder holder, int pos) {
            // Get the related contact to the position pos and set the values to the views in the holder.
            try {
                int viewType = getItemViewType(pos);
                if(viewType == TYPE_CONTACT) {
                    // We are dealing with contact.
                    final Contact contact = contacts.get(pos - groups.size());
                    if (contact == null) {
                        // A null contact at this position leaves the row as it was.
                        return;
                    }

                    holder.name.setText(contact.getContactName(getResources()));
                    holder.username.setText(Contact.usernameFormat(getResources(), contact.getUsername()));

                    // Set the avatar image.
                    Picasso.with(NewChatActivity.this)
                            .load(contact.getImage())
                            .error(R.drawable.user_default)
                            .resize(Utils.dptopx(getResources(), 38), Utils.dptopx(getResources(), 38))
                            .centerInside()
                            .transform(new CircleTransform())
                            .into(holder.image);
                } else if(viewType == TYPE_GROUP) {
                    final Group group = groups.get(pos);
                    if (group == null) {
                        return;
                    }

                    String userNames = "";
                    // Describe the members depending on how many there are
                    int size = group.getUsers().size();
                    // Three or more members use a count-based format; exactly two list both names;
                    // zero or one fall back to the group's stored member names.
                    if (size > 2) {
                        userNames = String.format(getString(R.string.group_list_members_format_3), size);

                    } else if (size > 1) {
                        Contact firstMember = realm.where(Contact.class).equalTo("id_user", group.getUsers().get(0).getVal()).findFirst();
                        Contact secondMember = realm.where(Contact.class).equalTo("id_user", group.getUsers().get(1).getVal()).findFirst();
                        // Both members must exist as local contacts, because getContactName is
                        // called on the results of the lookups.
                        userNames = String.format(getString(R.string.group_list_members_format_2), firstMember.getContactName(getResources()), secondMember.getContactName(getResources()));

                    } else {
                        userNames = group.getUsers_names();
                    }

                    holder.name.setText(group.getName());
                    holder.username.setText(userNames);
                    holder.image.setImageResource(R.drawable.group_default);
                }

            } catch (IndexOutOfBoundsException e) {
                // An index outside the current results shows a message instead of binding the row.
                Snackbar.make(mainLayout, R.string.chat_list_error_index, Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public int getItemCount() {
            // Return the number of groups and contacts
            return groups.size() + contacts.size();
        }

        @Override
        public int getItemViewType(int position) {
            // This split defines the shared index space used by onItemClick and onBindViewHolder:
            // any position at or past the group count is a contact.
            if(position >= groups.size()) {
                return TYPE_CONTACT;
            }
            return TYPE_GROUP;
        }

        public RealmResults<Contact> getContacts() {
            return contacts;
        }

        public RealmResults<Group> getGroups() {
            return groups;
        }

        /**
         * Function for searching contacts and groups and showing them on the Contact layout.
         * The last search replaces the previous results. The order of contacts is
         * first_name last_name username.
         *
         * @param search the text searched
         */
        public void search(String search) {
            // A leading "@" is ignored, so "@ana" and "ana" search the same text.
            if(search.startsWith("@")) {
                search = search.substring(1, search.length());
            }

            // Input that is empty or only spaces takes the else branch, which clears the results
            // and hides the list.
            if (!search.trim().equals("")) {
                // Not empty search, contains information.
                String input = search.trim();
                // The split is on single spaces, so "ana  lopez" (two spaces) gives three pieces,
                // one of them empty, and falls into the no-result case.
                String[] words = input.split(" ");

                RealmQuery<Contact> contactQuery = realm.where(Contact.class);
                RealmQuery<Group> groupQuery  = realm.where(Group.class);

                // Do not show the current user.
                contactQuery = contactQuery.not().equalTo("id_user", preferences.getLong("uid", -1));

                // Do not show by default the shared with, they are shown as chips.
                if(sharedWithList.size() > 0) {
                    // Excludes already-chosen contacts as NOT (id = a OR id = b ...). With [3, 8]
                    // the filter is NOT (id_user = 3 OR id_user = 8). The or() is skipped after
                    // the last id so the group closes cleanly.
                    contactQuery = contactQuery.not().beginGroup();
                    for (int i = 0; i < sharedWithList.size(); i++) {
                        contactQuery = contactQuery.equalTo("id_user", sharedWithList.get(i));
                        if (i != sharedWithList.size() - 1) {
                            contactQuery = contactQuery.or();
                        }
                    }
                    contactQuery = contactQuery.endGroup();
                }

                if(sharedWithGroupList.size() > 0) {
                    // Same exclusion for groups already added as chips.
                    groupQuery = groupQuery.not().beginGroup();
                    for (int i = 0; i < sharedWithGroupList.size(); i++) {
                        groupQuery = groupQuery.equalTo("id_group", sharedWithGroupList.get(i));
                        if (i != sharedWithGroupList.size() - 1) {
                            groupQuery = groupQuery.or();
                        }
                    }
                    groupQuery = groupQuery.endGroup();
                }

                // One word may match the start of any field. With two words, both bracketed groups
                // must match, because conditions placed next to each other are joined by AND.
                switch (words.length){
                    case 1:
                        // 1 word given, verify the word on each of the fields
                        // Search in the contact query and group query
                        contactQuery = contactQuery.beginGroup()
                                .beginsWith("first_name", words[0], Case.INSENSITIVE).or()
                                .beginsWith("last_name", words[0], Case.INSENSITIVE).or()
                                .beginsWith("username", words[0]).or()
                                .beginsWith("username", words[0])
                            .endGroup();

                        // Group names are matched against the whole trimmed input, not word by
                        // word, so "team a" only matches names starting with "team a".
                        groupQuery = groupQuery.beginsWith("name", input, Case.INSENSITIVE);
                        break;
                    case 2:
                        // 2 words given: first and last name in either order, or the username
                        contactQuery = contactQuery.beginGroup()
                                .beginGroup()
                                    .beginsWith("first_name", words[0], Case.INSENSITIVE)
                                    .beginsWith("last_name", words[1], Case.INSENSITIVE)
                                .endGroup().or()
                                .beginGroup()
                                    .beginsWith("first_name", words[1], Case.INSENSITIVE)
                                    .beginsWith("last_name", words[0], Case.INSENSITIVE)
                                .endGroup().or()
                                .beginsWith("username", words[0])
                            .endGroup();

                        groupQuery = groupQuery.beginsWith("name", input, Case.INSENSITIVE);
                        break;
                    // Reached for three or more pieces, including the empty pieces that repeated
                    // spaces produce.
                    default:
                        // Add no result case
                        contactQuery = contactQuery.lessThan("id_user", 0);     // No id is below zero, this query produces no results.
                        groupQuery = groupQuery.lessThan("id_group", 0);     // No id is below zero, this query produces no results.
                        break;
                }

                // Find all with the query.
                contacts = contactQuery
                        .sort(new String[]{"first_name", "last_name", "username"},
                                new Sort[]{Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING})
                        .findAll();
                groups = groupQuery.sort("name", Sort.ASCENDING).findAll();
                notifyDataSetChanged();
                // Display the layout if it isn't already and there are results.
                if(contactLayout.getVisibility() != View.VISIBLE) {
                    if(contacts.size() != 0 || groups.size() != 0) {
                        showSearchLayout();
                    }
                }

            } else {
                // Input string is empty or just spaces, if contactLayout is visible
                // then send request to hide it.
                contacts = realm.where(Contact.class).lessThan("id_user", 0).findAll();
                groups = realm.where(Group.class).lessThan("id_group", 0).findAll();
                notifyDataSetChanged();
                hideSearchLayout();
            }
        }
    }

    /**
     * ContactHolder Recycler view holder for storing the contact
     * and adding listeners to the item.
     */
    private class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView name, username;             // The name of the contact
        ImageView image;                    // The avatar image of the contact

        AdapterView.OnItemClickListener listener;   // The click listener of all users

        ContactHolder(View itemView, AdapterView.OnItemClickListener listener) {
            super(itemView);
            // Set the listener to the items directly
            name = itemView.findViewById(R.id.newchat_contact_name);
            username = itemView.findViewById(R.id.newchat_contact_username);
            image = itemView.findViewById(R.id.newchat_contact_image);

            // For pass it through to send to the Adapter
            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // When a view is clicked activate the other ItemListener
            // that will be from the adapter and is passed to the holder.
            // Pass all the information of the clicked item.
            if (listener != null) {
                // The AdapterView argument is null; onItemClick in the Activity uses only the
                // position.
                listener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
            }
        }


    }

    /**
     * Attachment functions
     */

    public void showAttachmentDialog() {
        // Create the Bottom Sheet Dialog.
        if(attachmentDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.layout_chat_attachment, null);
            ImageButton takePhoto = view.findViewById(R.id.comment_attachment_camera);
            ImageButton takeImage = view.findViewById(R.id.comment_attachment_photo);
            ImageButton takeDocument = view.findViewById(R.id.comment_attachment_document);

            takePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dispatchTakePictureIntent();
                    attachmentDialog.hide();
                }
            });

            takeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storage permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On Android M and later, the picker opens on this click only if storage
                        // read permission is already granted. Otherwise this click only requests
                        // the permission, after showing the rationale first if the system asks for
                        // it.
                        if (ContextCompat.checkSelfPermission(NewChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(NewChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously*
                                new MaterialDialog.Builder(NewChatActivity.this).title(R.string.permission_read_external_storage_explained_title).content(R.string.permission_read_external_storage_explained_content).positiveText(R.string.working_gotit).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    @SuppressLint("NewApi")
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE);
                                    }
                                }).show();
                            } else {
                                // No explanation needed, we can request the permission.
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE);
                            }
                        } else {
                            dispatchGetImageIntent();
                        }
                    } else {
                        dispatchGetImageIntent();
                    }
                    attachmentDialog.hide();
                }
            });

            takeDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Storage permission
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Same permission flow as the image picker, but it leads to the document
                        // picker.
                        if (ContextCompat.checkSelfPermission(NewChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(NewChatActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously*
                                new MaterialDialog.Builder(NewChatActivity.this).title(R.string.permission_read_external_storage_explained_title).content(R.string.permission_read_external_storage_explained_content).positiveText(R.string.working_gotit).onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    @SuppressLint("NewApi")
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE);
                                    }
                                }).show();
                            } else {
                                // No explanation needed, we can request the permission.
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE);
                            }
                        } else {
                            dispatchGetDocumentIntent();
                        }
                    } else {
                        dispatchGetDocumentIntent();
                    }
                    attachmentDialog.hide();
                }
            });

            attachmentDialog = new BottomSheetDialog(this);
            attachmentDialog.setContentView(view);
        }
        attachmentDialog.show();
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A file: URI may not leave the app, so the camera writes through the FileProvider.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "chat.theme.app.fileprovider", photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        File image = File.createTempFile("attachment", ".jpg", getExternalFilesDir("newchat"));

        // Save a file: path for use with ACTION_VIEW intents
        currentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    private void dispatchGetImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GET_IMAGE);
    }

    private void dispatchGetDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // setType holds a single type string. On KitKat and later, EXTRA_MIME_TYPES lists each
        // allowed type separately.
        intent.setType("application/*,audio/mpeg,video/msvideo,video/avi,video/x-msvideo"); // Documents, mp3 audio and avi video types
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] mimeTypes = {"application/*", "audio/mpeg", "video/msvideo", "video/avi", "video/x-msvideo"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(intent, REQUEST_GET_DOCUMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave the attachment path and layout unchanged.
        if (resultCode == RESULT_OK) {
            // The request came from the attachmentDialog, hide it; a re-created screen has none.
            if (attachmentDialog != null) attachmentDialog.hide();
            if (requestCode == REQUEST_TAKE_PHOTO) {
                // Get the image and resize and set to the comment now.
                currentAttachmentPath = currentPhotoPath;
                Picasso.with(this)
                        .load(Uri.parse(currentAttachmentPath))
                        .resize(Utils.dptopx(getResources(), 32), Utils.dptopx(getResources(), 32))
                        .centerCrop()
                        .into(attachmentView);
            } if (requestCode == REQUEST_GET_IMAGE) {
                try {
                    // Get the image and resize and set to the comment now.
                    currentAttachmentPath = "file:" + Utils.getFilePathFromURI(this, data.getData());
                    attachmentView.setImageDrawable(null);
                    Picasso.with(this)
                            .load(Uri.parse(currentAttachmentPath))
                            .resize(Utils.dptopx(getResources(), 32), Utils.dptopx(getResources(), 32))
                            .centerCrop()
                            .into(attachmentView);
                } catch (IOException e) {
                    Log.w(TAG, "onActivityResult : getImage : getFilePathFromUri", e);
                }
            } if (requestCode == REQUEST_GET_DOCUMENT) {
                try {
                    // Resolve the file path of the picked document.
                    currentAttachmentPath = "file:" + Utils.getFilePathFromURI(this, data.getData());

                    // Look for extension
                    int dot = currentAttachmentPath.lastIndexOf(".");
                    String extension = currentAttachmentPath.substring(dot + 1);

                    int attachmentDrawableResource = -1;

                    switch(extension) {
                        case "avi":
                        case "mp4":
                        case "mov":
                            // Video
                            attachmentDrawableResource = R.drawable.ic_attachment_video;
                            break;
                        case "mp3":
                            // Audio
                            attachmentDrawableResource = R.drawable.ic_attachment_audio;
                            break;
                        case "pdf":
                        case "doc":
                        case "docx":
                        case "xls":
                        case "xlsx":
                        case "ppt":
                        case "pptx":
                            attachmentDrawableResource = R.drawable.ic_attachment_document;
                            break;
                        default:
                            // Others
                            break;
                    }

                    // Also show the image
                    if(attachmentDrawableResource != -1) {
                        Picasso.with(this).load(attachmentDrawableResource).resize(Utils.dptopx(getResources(), 32), Utils.dptopx(getResources(), 32)).centerInside().into(attachmentView);
                    }

                } catch (IOException e) {
                    Log.w(TAG, "onActivityResult : getDocument : getFilePathFromUri", e);
                    Snackbar.make(mainLayout, R.string.newchat_attachment_error, Snackbar.LENGTH_SHORT).show();
                    // Returning here leaves the attachment layout closed when the document path
                    // could not be resolved.
                    return;
                }
            }

            // Show the layout.
            if (!attachmentLayoutOpen) {
                // translationY sets an absolute target: opening animates to -80 dp and
                // removeAttachment animates to +80 dp, not back to 0.
                float transitionY = -Utils.dptopx(getResources(), ATTACHMENT_TRANSITION_MOVE);
                attachmentLayout.animate().translationY(transitionY).setDuration(SEARCH_TRANSITION_IN).setListener(null);
                // The flag is set as the animation starts, so a second result while open replaces
                // the preview without moving the layout again.
                attachmentLayoutOpen = true;
            }
        }
    }

    private void removeAttachment() {
        if (attachmentLayoutOpen) {
            // The path is cleared before the animation, so a send during the slide-out carries no
            // attachment.
            currentAttachmentPath = null;
            // Remove the attachment and keep the CommentView
            float transitionY = Utils.dptopx(getResources(), ATTACHMENT_TRANSITION_MOVE);
            attachmentLayout.animate().translationY(transitionY).setDuration(SEARCH_TRANSITION_OUT).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    attachmentView.setImageDrawable(null);
                    // The flag is cleared only when the slide-out ends, so a remove tap during the
                    // animation does not start it again.
                    attachmentLayoutOpen = false;
                    Snackbar.make(mainLayout, R.string.newchat_attachment_removed, Snackbar.LENGTH_SHORT).show();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

        }
    }
}

/*
 * Lets the user start a broadcast chat by picking recipients as chips, entering a subject and
 * optionally a first message and an attachment, then creating the chat through the API. Typing in
 * the chips field reruns the adapter's Realm search, which fills a floating list with groups first
 * and then contacts. Tapping a row adds a chip, and onChipAdded records its user or group id in
 * one of two lists. On send, the group ids are expanded into member ids and joined with the user
 * ids, the chat is created and stored in Realm, and ChatActivity opens with the first message and
 * attachment. The Realm instance opened in onCreate and closed in onDestroy is shared by the
 * queries, the adapter and the network callback.
 */
package chat.theme.app.ui.newbroadcast;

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

public class NewBroadcastActivity extends AppCompatActivity implements View.OnClickListener, ChipsView.ChipsListener, AdapterView.OnItemClickListener, ChipsEditText.OnKeyboardCloseListener {

    /**
     * Request codes for the camera, gallery and document pickers; onActivityResult uses them to
     * tell which result arrived.
     */
    public final static int REQUEST_TAKE_PHOTO = 1;
    public final static int REQUEST_GET_IMAGE = 2;
    public final static int REQUEST_GET_DOCUMENT = 3;

    /**
     * Stored in a chip's first-name slot to mark it as a group chip, with the group id as text in
     * the last-name slot; onChipAdded and onChipDeleted decode that pair.
     */
    private static final String GROUP_CHIP_IDENTIFIER = "chip_group_id";
    private static final String TAG = "NewBroadcast";

    /**
     * Distance in dp that the attachment card slides when it opens or is removed.
     */
    private static final int ATTACHMENT_TRANSITION_MOVE = 80;
    /**
     * Fade durations in milliseconds for the search list; they are also reused as the attachment
     * card's slide durations.
     */
    private static final long SEARCH_TRANSITION_OUT = 350;
    private static final long SEARCH_TRANSITION_IN = 400;

    /**
     * Intent extra holding a user id to pre-add as the first recipient; a missing extra reads as
     * -1, and then nothing is pre-added.
     */
    public static final String EXTRA_ID = "user_id";

    /**
     * Opened in onCreate and closed in onDestroy; every query and write in this class runs on it.
     */
    private Realm realm;

    private CoordinatorLayout mainLayout;

    private ChipsView withView;

    private EditText subjectView;

    private EditText commentView;

    private CardView contactLayout;
    private RecyclerView contactList;
    private ContactAdapter contactAdapter;

    private ImageButton chatSend;

    private BottomSheetDialog attachmentDialog;

    private CardView attachmentLayout;
    private ImageView attachmentView;
    /**
     * True once the card has slid up, so that a later result does not start the slide again and
     * removeAttachment only acts when there is something to hide.
     */
    private boolean attachmentLayoutOpen = false;
    /**
     * The "file:"-prefixed path handed to ChatActivity as the attachment; null means none is
     * attached.
     */
    private String currentAttachmentPath;
    /**
     * "file:"-prefixed path the camera writes into; it becomes the attachment only once the photo
     * is taken. Kept across a re-creation of the screen while the camera is open.
     */
    private String currentPhotoPath;

    private ThemeChatApi api;

    /**
     * Indeterminate spinner shown while the create-chat request is in flight.
     */
    private MaterialDialog progressDialog;

    /**
     * User ids of the contact chips now shown, in the order they were added; it is also used to
     * leave those users out of later searches.
     */
    private List<Long> sharedWithList;
    /**
     * Group ids of the group chips now shown; send expands each one into its member ids.
     */
    private List<Long> sharedWithGroupList;

    /**
     * Only read for the "uid" key, which excludes the current user from search results.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else, because a camera result can arrive at a re-created screen
        // and REQUEST_TAKE_PHOTO needs this path.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("photo_path");
        }
        setContentView(R.layout.activity_newchat);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.newbroadcast_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mainLayout = findViewById(R.id.main_content);

        withView = findViewById(R.id.newchat_with);

        subjectView = findViewById(R.id.newchat_subject);

        commentView = findViewById(R.id.newchat_first_message);

        contactLayout = findViewById(R.id.newchat_floating_layout);
        contactList = findViewById(R.id.newchat_contact_list);

        chatSend = findViewById(R.id.newchat_send);

        attachmentLayout = findViewById(R.id.newchat_attachment_layout);
        attachmentView = findViewById(R.id.newchat_attachment);
        ImageView attachmentRemove = findViewById(R.id.newchat_attachment_remove);
        ImageButton attachmentSelector = findViewById(R.id.newchat_attachment_button);

        realm = Realm.getDefaultInstance();

        sharedWithList = new ArrayList<>();
        sharedWithGroupList = new ArrayList<>();

        // progress(true, 0) makes the dialog an indeterminate spinner; it is built once and reused
        // for each send.
        progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.newchat_loading)
                .progress(true, 0)
                .build();

        api = ThemeChatApplication.getApi();

        // The activity passes itself as the adapter's OnItemClickListener, so taps on rows end up
        // in onItemClick below.
        contactAdapter = new ContactAdapter(this);

        preferences = getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);

        // Chip additions, deletions and text edits come back through the ChipsListener methods,
        // and keyboard dismissal comes back through onKeyboardClose.
        withView.setChipsListener(this);
        withView.setOnKeyboardCloseListener(this);

        attachmentRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAttachment();
            }
        });

        attachmentSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentDialog();
            }
        });

        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactList.setAdapter(contactAdapter);

        chatSend.setOnClickListener(this);

        // -1 is the default returned when the extra is absent; any other value is looked up as a
        // stored contact and added as a chip.
        long user = getIntent().getLongExtra(EXTRA_ID, -1);
        if (user != -1) {
            Contact contact = realm.where(Contact.class).equalTo("id_user", user).findFirst();
            createContact(contact);

            // Posted to run after onCreate has returned. After 100 ms it focuses the subject field
            // and asks for the soft keyboard, since the recipient is already filled in.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    subjectView.setFocusableInTouchMode(true);
                    subjectView.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(subjectView, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }

        //Analytics
        Tracker tracker = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        // Reports a screen view under the TAG name.
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pending camera path is saved; the chosen recipients and currentAttachmentPath
        // are not saved here.
        outState.putString("photo_path", currentPhotoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this the Realm is closed, which is what the network callback checks before it
        // touches any state.
        realm.close();
        // Dismissed so that the dialog's window does not outlive the activity.
        progressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_broadcast_new, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home acts like the back button, and the info item opens a one-button help dialog; other
        // items go to the superclass.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_info: {
                new MaterialDialog.Builder(this)
                        .title(R.string.info_new_broadcast_title)
                        .content(R.string.info_new_broadcast_content)
                        .positiveText(R.string.close)
                        .show();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // At least one user or group chip is required before the subject is even checked.
        if (sharedWithList.size() == 0 && sharedWithGroupList.size() == 0) {
            Snackbar.make(mainLayout, R.string.newchat_error_shared, Snackbar.LENGTH_LONG).show();
            return;
        }

        // The subject is trimmed, so input made only of spaces counts as empty and gets an inline
        // error.
        String subject = subjectView.getText().toString().trim();
        if (subject.isEmpty()) {
            subjectView.setError(getString(R.string.newchat_error_subject));
            return;
        }

        // A set removes duplicates. For example, user 5 picked directly plus a group holding users
        // 5 and 7 gives {5, 7}, which is joined below as "5,7", in whatever order the HashSet
        // iterates.
        Set<Long> members = new HashSet<>();
        members.addAll(sharedWithList);
        for (Long id_group : sharedWithGroupList) {
            // Each stored group id is looked up again, and its RealmLong entries are unwrapped
            // into plain user ids.
            Group group = realm.where(Group.class).equalTo("id_group", id_group).findFirst();
            for (RealmLong value : group.getUsers()) {
                members.add(value.getVal());
            }
        }

        String sharedWith = TextUtils.join(",", members.toArray());

        // Shown before the call starts and hidden in both callbacks.
        progressDialog.show();

        Call<Chat> call = api.createChat(sharedWith, subject, true);

        // Runs asynchronously; on Android, Retrofit delivers both callbacks on the main thread, so
        // they can touch views and the Realm opened there.
        call.enqueue(new Callback<Chat>() {
            @Override
            public void onResponse(Call<Chat> call, Response<Chat> response) {
                // An answer after onDestroy closed the Realm has no screen left to update.
                if (realm.isClosed()) return;
                // copyToRealmOrUpdate inserts the returned chat or replaces the stored one with
                // the same key. It returns the managed copy whose id is passed to ChatActivity.
                if (response.isSuccessful()) {
                    realm.beginTransaction();
                    Chat chat = realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();

                    Intent chatIntent = new Intent(getContext(), ChatActivity.class);
                    chatIntent.putExtra("id_chat", chat.getChatId());
                    String firstComment = commentView.getText().toString().trim();
                    // Extras are added only when there is a message or an attachment. With only an
                    // attachment, first_comment is an empty string.
                    if (!firstComment.isEmpty() || currentAttachmentPath != null) {
                        chatIntent.putExtra("first_comment", firstComment);
                        chatIntent.putExtra("first_comment_attachment", currentAttachmentPath);
                    }
                    startActivity(chatIntent);

                    // Finishing means that Back from the new chat skips this form.
                    finish();

                } else {
                    // Error status codes are only logged; the spinner is hidden below and the form
                    // stays as it was.
                    switch (response.code()) {
                        case 400:
                            Log.wtf(TAG, "Bad Request");
                        case 405:
                            Log.wtf(TAG, "Method not allowed");
                    }
                }
                // Reached after both a failed response and a successful one; on success the
                // activity is already finishing.
                progressDialog.hide();
            }

            @Override
            public void onFailure(Call<Chat> call, Throwable t) {
                // A transport failure (no response at all) hides the spinner and shows a network
                // error.
                progressDialog.hide();
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onChipAdded(ChipsView.Chip chip) {
        com.doodle.android.chips.model.Contact contact = chip.getContact();
        // A group chip carries the marker as its first name; its last name is parsed back into the
        // group id with Long.valueOf.
        if (contact.getFirstName() != null && contact.getFirstName().equals(GROUP_CHIP_IDENTIFIER)) {
            long id_group = Long.valueOf(contact.getLastName());

            Group group = realm.where(Group.class).equalTo("id_group", id_group).findFirst();
            // A group that is no longer stored is not recorded, and its chip is taken off again.
            if (group != null) {
                sharedWithGroupList.add(group.getId_group());
            } else {
                withView.removeChipBy(contact);
            }
        } else {
            // A contact chip is matched by username, and a leading "@" is dropped first, so "@ann"
            // matches the stored "ann".
            String username = chip.getContact().getUserName();
            if (username.startsWith("@")) username = username.substring(1, username.length());

            Contact storedContact = realm.where(Contact.class).equalTo("username", username).findFirst();
            if (storedContact != null) {
                sharedWithList.add(storedContact.getId_user());
            } else {
                withView.removeChipBy(contact);
            }
        }
        // Each addition closes the suggestion list, whatever the outcome of the lookup.
        hideSearchLayout();
    }

    @Override
    public void onChipDeleted(ChipsView.Chip chip) {
        com.doodle.android.chips.model.Contact chipContact = chip.getContact();
        if (GROUP_CHIP_IDENTIFIER.equals(chipContact.getFirstName())) {
            // Long.valueOf yields a Long, so this calls remove(Object) and drops the first equal
            // id rather than an element at that index.
            sharedWithGroupList.remove(Long.valueOf(chipContact.getLastName()));
            return;
        }
        String username = chip.getContact().getUserName();
        // The same "@" stripping as in onChipAdded, so both look up the same stored contact.
        if (username.startsWith("@")) username = username.substring(1);
        Contact storedContact = realm.where(Contact.class).equalTo("username", username).findFirst();
        if (storedContact != null) {
            // getId_user is added to a List<Long> in onChipAdded, so it is a long value here and
            // this call resolves to remove(Object), not to removal by index.
            sharedWithList.remove(storedContact.getId_user());
        }
    }

    @Override
    public void onTextChanged(CharSequence text) {
        // Every edit in the chips field reruns the full search.
        contactAdapter.search(text.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows list groups first and then contacts, so a contact's index is the position minus the
        // group count. With 2 groups, position 3 maps to contacts.get(1).
        if (contactAdapter.getItemViewType(position) == ContactAdapter.TYPE_CONTACT) {
            Contact contact = contactAdapter.getContacts().get(position - contactAdapter.getGroups().size());
            createContact(contact);
        } else {
            Group group = contactAdapter.getGroups().get(position);
            createGroup(group);
        }
    }

    @Override
    public boolean onKeyboardClose() {
        // Returns true when the suggestion list was showing and has been faded out, and false
        // otherwise.
        if (contactLayout.getVisibility() == View.VISIBLE) {
            hideSearchLayout();
            return true;
        } else {
            return false;
        }
    }

    private void showSearchLayout() {
        contactLayout.setVisibility(View.VISIBLE);
        // setListener(null) clears the end listener left by hideSearchLayout. ViewPropertyAnimator
        // keeps its listener between animations, so without this a fade-in would end by setting
        // the list GONE.
        contactLayout.animate().alpha(1.0f).setDuration(SEARCH_TRANSITION_IN).setListener(null);
    }

    private void hideSearchLayout() {
        // The view stays VISIBLE while it fades and becomes GONE only when the 350 ms animation
        // ends.
        contactLayout.animate().alpha(0.0f).setDuration(SEARCH_TRANSITION_OUT).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contactLayout.setVisibility(View.GONE);
            }
        });
    }

    private void createContact(Contact contact) {
        Uri profileImage = null;

        // A contact without an image gets a null avatar URI.
        if (contact.getImage() != null) profileImage = Uri.parse(contact.getImage());

        // The chip model holds first name, last name, display name, username and avatar. The chip
        // label is the display name, and onChipAdded later reads the username back from it.
        com.doodle.android.chips.model.Contact contactChip = new com.doodle.android.chips.model.Contact(
                contact.getFirst_name(), contact.getLast_name(), contact.getContactName(getResources()), contact.getUsername(), profileImage);
        withView.addChip(contactChip.getDisplayName(), contactChip.getAvatarUri(), contactChip);
    }

    private void createGroup(Group group) {
        Resources resources = getResources();
        Uri profileImage = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                resources.getResourcePackageName(R.drawable.group_default) + '/' +
                resources.getResourceTypeName(R.drawable.group_default) + '/' +
                resources.getResourceEntryName(R.drawable.group_default) );

        // The marker goes in the first-name slot and the group id as text in the last-name slot.
        // The group name fills both the display name and the username.
        com.doodle.android.chips.model.Contact contactChip = new com.doodle.android.chips.model.Contact(
                GROUP_CHIP_IDENTIFIER, String.valueOf(group.getId_group()), group.getName(), group.getName(), profileImage);
        withView.addChip(contactChip.getDisplayName(), contactChip.getAvatarUri(), contactChip);
    }

    public void showAttachmentDialog() {
        // The bottom sheet is built once on first use and reused; its buttons each hide it after
        // acting.
        if (attachmentDialog == null) {
            View attachmentView = getLayoutInflater().inflate(R.layout.layout_chat_attachment, null);

            ImageButton attachmentCamera = attachmentView.findViewById(R.id.comment_attachment_camera);
            ImageButton attachmentPhoto = attachmentView.findViewById(R.id.comment_attachment_photo);
            ImageButton attachmentDocument = attachmentView.findViewById(R.id.comment_attachment_document);

            attachmentCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchTakePictureIntent();
                    attachmentDialog.hide();
                }
            });

            attachmentPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Check permissions READ_EXTERNAL_STORAGE
                    if (Build.VERSION.SDK_INT >= 23) {
                        int permissionCheckReadExternal = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (permissionCheckReadExternal != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(NewBroadcastActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                new MaterialDialog.Builder(getContext())
                                        .title(R.string.permission_read_external_storage_explained_title)
                                        .content(R.string.permission_read_external_storage_explained_content)
                                        .positiveText(R.string.working_gotit)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            @SuppressLint("NewApi")
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 556);
                                            }
                                        })
                                        .show();
                            } else {
                                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 556);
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

            attachmentDocument.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Check permissions READ_EXTERNAL_STORAGE
                    if (Build.VERSION.SDK_INT >= 23) {
                        int permissionCheckReadExternal = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (permissionCheckReadExternal != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(NewBroadcastActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                new MaterialDialog.Builder(getContext())
                                        .title(R.string.permission_read_external_storage_explained_title)
                                        .content(R.string.permission_read_external_storage_explained_content)
                                        .positiveText(R.string.working_gotit)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            @SuppressLint("NewApi")
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 556);
                                            }
                                        })
                                        .show();
                            } else {
                                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 556);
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
            attachmentDialog.setContentView(attachmentView);
        }

        attachmentDialog.show();
    }

    private void dispatchTakePictureIntent() {
        // resolveActivity returning null means no camera app exists, and then nothing happens.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // A failed file creation leaves photoFile null, so the camera is not launched.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes the full image to this file, so the result intent carries
                // no data.
                // A file: URI may not leave the app, so the camera writes through the FileProvider.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, "chat.theme.app.fileprovider", photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file
        File storageDir = getExternalFilesDir("newchat");
        File image = File.createTempFile("attachment", ".jpg", storageDir);

        // Remember the file path
        currentPhotoPath = "file:" + image.getAbsolutePath();

        return image;
    }

    private void dispatchGetImageIntent() {
        // The picker is limited to images through the image type.
        Intent takePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        takePictureIntent.setType("image/*");

        startActivityForResult(takePictureIntent, REQUEST_GET_IMAGE);
    }

    private void dispatchGetDocumentIntent() {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("application/*,audio/mpeg,video/msvideo,video/avi,video/x-msvideo");
        // API 19 and later also get the allowed types as the EXTRA_MIME_TYPES array, which the
        // picker can apply one by one.
        if(Build.VERSION.SDK_INT >= 19){
            String[] mimetypes = {"application/*", "audio/mpeg", "video/msvideo", "video/avi", "video/x-msvideo"};
            getContentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }

        getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(getContentIntent, REQUEST_GET_DOCUMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled; a cancelled picker leaves the attachment and the card as they
        // were.
        if (resultCode == RESULT_OK) {
            // Every request code here is started from the attachment dialog, which a re-created
            // screen no longer has.
            if (attachmentDialog != null) attachmentDialog.hide();

            if (requestCode == REQUEST_TAKE_PHOTO) {
                // The photo path comes from currentPhotoPath, set when the camera was launched or
                // restored in onCreate. The camera wrote to that file, so data is not read.
                currentAttachmentPath = currentPhotoPath;
                // The preview is a 32 dp square, center-cropped.
                Picasso.with(this).load(Uri.parse(currentAttachmentPath))
                        .resize(Utils.dptopx(getResources(), 32), Utils.dptopx(getResources(), 32))
                        .centerCrop()
                        .into(attachmentView);
            }

            if (requestCode == REQUEST_GET_IMAGE) {
                try {
                    // Utils.getFilePathFromURI turns the picked content URI into a file path,
                    // which is given the same "file:" prefix as camera photos.
                    currentAttachmentPath = "file:" + Utils.getFilePathFromURI(this, data.getData());
                    // The old preview is cleared first, so a previous image does not linger while
                    // Picasso loads the new one.
                    attachmentView.setImageDrawable(null);
                    Picasso.with(this).load(Uri.parse(currentAttachmentPath))
                            .resize(Utils.dptopx(getResources(), 32), Utils.dptopx(getResources(), 32))
                            .centerCrop()
                            .into(attachmentView);
                } catch (IOException e) {
                    Log.w(TAG, "onActivityResult : getImage : getFilePathFromUri", e);
                }
            }

            if (requestCode == REQUEST_GET_DOCUMENT) {
                try {
                    currentAttachmentPath = "file:" + Utils.getFilePathFromURI(this, data.getData());

                    int resource = -1;
                    // Everything after the last dot is taken as the extension:
                    // "file:/x/report.pdf" gives "pdf" and the document icon. The match is
                    // case-sensitive, so "PDF" selects no icon.
                    String extension = currentAttachmentPath.substring(currentAttachmentPath.lastIndexOf(".") + 1);
                    switch (extension) {
                        case "pdf":
                        case "doc":
                        case "docx":
                        case "xls":
                        case "xlsx":
                        case "ppt":
                        case "pptx":
                            resource = R.drawable.ic_attachment_document;
                            break;
                        case "mp3":
                            resource = R.drawable.ic_attachment_audio;
                            break;
                        case "mov":
                        case "mp4":
                        case "avi":
                            resource = R.drawable.ic_attachment_video;
                            break;
                    }

                    // When no icon matched, resource stays -1 and the preview image is left as it
                    // was.
                    if (resource!=-1) {
                        Picasso.with(this).load(resource)
                                .resize(Utils.dptopx(getResources(), 32), Utils.dptopx(getResources(), 32))
                                .centerInside()
                                .into(attachmentView);
                    }

                } catch (IOException e) {
                    Log.w(TAG, "onActivityResult : getDocument : getFilePathFromUri", e);
                    Snackbar.make(mainLayout, R.string.newchat_attachment_error, Snackbar.LENGTH_SHORT).show();
                    // Returning here keeps the card from sliding open after a failed document
                    // lookup.
                    return;
                }
            }

            if (!attachmentLayoutOpen) {
                // Negative translationY moves the card up. With ATTACHMENT_TRANSITION_MOVE of 80
                // dp at density 2, that is -160 px.
                float to = -Utils.dptopx(getResources(), ATTACHMENT_TRANSITION_MOVE);
                attachmentLayout.animate().translationY(to).setDuration(SEARCH_TRANSITION_IN).setListener(null);
                attachmentLayoutOpen = true;
            }
        }
    }

    private void removeAttachment() {
        if (attachmentLayoutOpen) {
            // The path is cleared at once, so a send during the slide animation carries no
            // attachment.
            currentAttachmentPath = null;

            float to = Utils.dptopx(getResources(), ATTACHMENT_TRANSITION_MOVE);
            // Slides the card by +80 dp over the out duration. Only when the animation ends is the
            // preview cleared, the flag reset and the removal confirmed.
            attachmentLayout.animate().translationY(to).setDuration(SEARCH_TRANSITION_OUT).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    attachmentView.setImageDrawable(null);
                    attachmentLayoutOpen = false;
                    Snackbar.make(mainLayout, R.string.newchat_attachment_removed, Snackbar.LENGTH_SHORT).show();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Backs the suggestion list: groups come first, then contacts, both held as RealmResults that
     * each search replaces.
     */
    private class ContactAdapter extends RecyclerView.Adapter<ContactHolder> {

        private static final int TYPE_GROUP = 0;
        private static final int TYPE_CONTACT = 1;

        private RealmResults<Contact> contacts;
        private RealmResults<Group> groups;
        private AdapterView.OnItemClickListener itemClickListener;

        public ContactAdapter(AdapterView.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @NonNull
        @Override
        public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // One row layout serves both view types; binding decides what goes into it.
            View contactView = layoutInflater.inflate(R.layout.layout_newchat_contact_list_item, parent, false);
            return new ContactHolder(contactView, itemClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
            // An index that falls outside the current results is caught and reported with a
            // snackbar instead of being bound.
            try {
                int itemViewType = getItemViewType(position);

                if (itemViewType == TYPE_CONTACT) {
                    // As in onItemClick, contact rows are offset by the number of group rows.
                    Contact contact = contacts.get(position - groups.size());
                    if (contact == null) return;
                    holder.name.setText(contact.getContactName(getResources()));
                    holder.username.setText(Contact.usernameFormat(getResources(), contact.getUsername()));

                    // The avatar is loaded at 38 dp, made circular, and falls back to the default
                    // user image if loading fails.
                    Picasso.with(getContext()).load(contact.getImage())
                            .error(R.drawable.user_default)
                            .resize(Utils.dptopx(getResources(), 38), Utils.dptopx(getResources(), 38))
                            .centerInside()
                            .transform(new CircleTransform())
                            .into(holder.image);

                } else if (itemViewType == TYPE_GROUP) {
                    Group group = groups.get(position);
                    if (group == null) return;
                    String groupUserNames;
                    // More than two members shows a count format, so 5 members gives format_3 with
                    // 5. Exactly two shows both contact names. Otherwise the group's stored
                    // users_names is shown.
                    int userCount = group.getUsers().size();
                    if (userCount > 2) {
                        Contact user1 = realm.where(Contact.class).equalTo("id_user", group.getUsers().get(0).getVal()).findFirst();
                        groupUserNames = String.format(getString(R.string.group_list_members_format_3), userCount);
                    } else if (userCount > 1){
                        Contact user1 = realm.where(Contact.class).equalTo("id_user", group.getUsers().get(0).getVal()).findFirst();
                        Contact user2 = realm.where(Contact.class).equalTo("id_user", group.getUsers().get(1).getVal()).findFirst();
                        groupUserNames = String.format(getString(R.string.group_list_members_format_2),
                                user1.getContactName(getResources()),
                                user2.getContactName(getResources()));
                    } else groupUserNames = group.getUsers_names();

                    holder.name.setText(group.getName());
                    holder.username.setText(groupUserNames);
                    holder.image.setImageResource(R.drawable.group_default);
                }
            } catch (IndexOutOfBoundsException e) {
                Snackbar.make(mainLayout, R.string.chat_list_error_index, Snackbar.LENGTH_LONG).show();
                return;
            }
        }

        @Override
        public int getItemCount() {
            // The total row count is the number of groups plus the number of contacts.
            return groups.size() + contacts.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Positions below the group count are groups. With 2 groups and 3 contacts, positions
            // 0 and 1 are groups and 2 to 4 are contacts.
            return (position >= groups.size()) ? TYPE_CONTACT : TYPE_GROUP;
        }

        public RealmResults<Contact> getContacts() {
            return contacts;
        }

        public RealmResults<Group> getGroups() {
            return groups;
        }

        public void search(String input) {
            // A leading "@" is ignored, so "@ann" searches for "ann".
            if (input.startsWith("@")) input = input.substring(1, input.length());

            if (!input.trim().equals("")) {
                // Words are split on single spaces. One word or two words get different contact
                // filters, and more than that falls to the default case.
                String[] separate = input.trim().split(" ");
                RealmQuery<Contact> contactRealmQuery = realm.where(Contact.class);
                RealmQuery<Group> groupRealmQuery = realm.where(Group.class);

                // The signed-in user, read from "uid", never appears; -1 is the default when the
                // key is missing.
                contactRealmQuery = contactRealmQuery.not().equalTo("id_user", preferences.getLong("uid", -1));

                // Users already chosen are excluded as NOT (id == a OR id == b ...). With [4, 9],
                // the filter is NOT (id_user == 4 OR id_user == 9).
                if (sharedWithList.size() > 0) {
                    contactRealmQuery = contactRealmQuery.not().beginGroup();
                    for (int i = 0; i < sharedWithList.size(); i++) {
                        contactRealmQuery = contactRealmQuery.equalTo("id_user", sharedWithList.get(i));
                        if (i != sharedWithList.size() - 1) {
                            contactRealmQuery = contactRealmQuery.or();
                        }
                    }
                    contactRealmQuery = contactRealmQuery.endGroup();
                }

                // Groups already chosen are excluded the same way, by id_group.
                if (sharedWithGroupList.size() > 0) {
                    groupRealmQuery = groupRealmQuery.not().beginGroup();
                    for (int i = 0; i < sharedWithGroupList.size(); i++) {
                        groupRealmQuery = groupRealmQuery.equalTo("id_group", sharedWithGroupList.get(i));
                        if (i != sharedWithGroupList.size() - 1) {
                            groupRealmQuery = groupRealmQuery.or();
                        }
                    }
                    groupRealmQuery = groupRealmQuery.endGroup();
                }

                switch (separate.length) {
                    case 1:
                        // A single word matches the start of the first or last name, ignoring
                        // case, or the start of the username, with case kept. Groups match on the
                        // start of their name.
                        contactRealmQuery = contactRealmQuery.beginGroup()
                                .beginsWith("first_name", separate[0], Case.INSENSITIVE).or()
                                .beginsWith("last_name", separate[0], Case.INSENSITIVE).or()
                                .beginsWith("username", separate[0]).or()
                                .beginsWith("username", separate[0]).endGroup();
                        groupRealmQuery = groupRealmQuery.beginsWith("name", input, Case.INSENSITIVE);
                        break;

                    case 2:
                        // One bracketed group must match. For "ann lee", one group is first_name
                        // "ann" and last_name "lee", the other first_name "lee" and last_name
                        // "ann"; a username starting with "ann" matches too.
                        contactRealmQuery = contactRealmQuery.beginGroup().beginGroup()
                                .beginsWith("first_name", separate[0], Case.INSENSITIVE)
                                .beginsWith("last_name", separate[1], Case.INSENSITIVE).endGroup().or().beginGroup()
                                .beginsWith("first_name", separate[1], Case.INSENSITIVE)
                                .beginsWith("last_name", separate[0], Case.INSENSITIVE).endGroup().or()
                                .beginsWith("username", separate[0]).endGroup();
                        groupRealmQuery = groupRealmQuery.beginsWith("name", input, Case.INSENSITIVE);
                        break;

                    // Three or more words give queries for ids below zero.
                    default:
                        contactRealmQuery = contactRealmQuery.lessThan("id_user", 0);
                        groupRealmQuery = groupRealmQuery.lessThan("id_group", 0);
                        break;
                }

                // Contacts are sorted by first name, then last name, then username, all ascending;
                // groups are sorted by name.
                contacts = contactRealmQuery.sort(
                        new String[]{ "first_name", "last_name", "username"},
                        new Sort[]{ Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING }
                ).findAll();
                groups = groupRealmQuery.sort("name", Sort.ASCENDING).findAll();
                notifyDataSetChanged();

                // The list is shown only if it is hidden and something matched. Empty results for
                // non-blank input do not hide it here.
                if (contactLayout.getVisibility() != View.VISIBLE &&
                        (contacts.size() != 0 || groups.size() != 0)) {
                    showSearchLayout();
                }
            } else {
                // Blank input sets both lists to queries for ids below zero, refreshes the rows
                // and fades the list out.
                contacts = realm.where(Contact.class).lessThan("id_user", 0).findAll();
                groups = realm.where(Group.class).lessThan("id_group", 0).findAll();
                notifyDataSetChanged();
                hideSearchLayout();
            }
        }

    }

    /**
     * Holds the views of one row and forwards taps on it to the activity's onItemClick.
     */
    private class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        TextView username;
        ImageView image;
        AdapterView.OnItemClickListener listener;

        ContactHolder(View itemView, AdapterView.OnItemClickListener listener) {
            super(itemView);
            name = itemView.findViewById(R.id.newchat_contact_name);
            username = itemView.findViewById(R.id.newchat_contact_username);
            image = itemView.findViewById(R.id.newchat_contact_image);
            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Parent is null and getItemId gives RecyclerView's default NO_ID. onItemClick
                // uses only the adapter position.
                listener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
            }
        }

    }

    /**
     * Returns the activity; anonymous listeners call it because inside them "this" is the listener
     * object.
     */
    private Context getContext() {
        return this;
    }

}

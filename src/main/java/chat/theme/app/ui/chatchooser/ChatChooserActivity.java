/*
 * Receives ACTION_SEND share intents carrying either plain text or an image, lists the user's
 * chats, and forwards the shared item to the chosen chat. onCreate sets up the toolbar, opens a
 * Realm instance, builds the adapter with a ThemeChatBinder that shares that instance, then parses
 * the intent; if nothing usable was shared the activity finishes. A tap on a row reads the chat id
 * from the adapter and either opens the chat with the text as a first comment or starts the image
 * attachment screen over its parent back stack. The Realm instance is owned by this activity and
 * closed in onDestroy.
 */
package chat.theme.app.ui.chatchooser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.AdapterView;

import butterknife.BindView;
import butterknife.ButterKnife;

import chat.theme.app.R;
import chat.theme.app.core.Utils;
import chat.theme.app.core.downloader.UserAvatarDownloader;
import chat.theme.app.core.factory.IntentActivityFactory;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.chatlist.ThemeChatBinder;

import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.IOException;

public class ChatChooserActivity extends AppCompatActivity {


  /**
   * Avatar edge length in dp handed to UserAvatarDownloader for the list rows.
   */
  public static final int AVATAR_SIZE_IN_DP = 48;

  private Uri sharedImageUri;
  private String sharedText;
  /**
   * Stays null unless setupSharedData found usable text or image data; null ends the activity.
   */
  private ShareType shareType;

  @BindView(R.id.list)
  RecyclerView list;

  private ChatAdapter adapter;
  private Realm realm;

  enum ShareType {
    image,
    text
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat_chooser);
    ButterKnife.bind(this);
    setupSupportActionBar();
    setupActionBarTitle(R.string.chat_chooser_title);

    // The Realm must be open before makeChatAdapter, since both the binder and the adapter query
    // it.
    realm = Realm.getDefaultInstance();
    adapter = makeChatAdapter();
    setupList();
    setupSharedData(this.getIntent());

    // finish only schedules closing; onCreate still returns normally with the list already set up.
    if (shareType == null) {
      finish();
    }
  }

  /**
   * Field initializers run during construction, before onCreate, so this listener is non-null when
   * makeChatAdapter passes it on; adapter is read only at click time.
   */
  private AdapterView.OnItemClickListener adapterItemClickListener = (parent, view, position, id) -> {
    // Position is turned into the chat id through the adapter's stable ids.
    long chatId = adapter.getItemId(position);
    // With no default branch, a share type outside these two cases does nothing.
    switch (shareType) {
      case image: {
        openImageAttachmentPage(chatId, sharedImageUri);
        break;
      }
      case text: {
        openChatPageWithText(chatId, sharedText);
        break;
      }
    }
  };

  private void setupSharedData(Intent intent) {
    String action = intent.getAction();
    String type = intent.getType();

    if (intentContainsData(action, type)) {
      // The two checks are separate ifs, but a type of text/plain cannot also start with image/,
      // so at most one sets the share type.
      if (actionIsTextType(type)) {
        setupTextShareType(intent);
      }

      if (actionIsImageType(type)) {
        setupImageShareType(intent);
      }
    }
  }

  private void setupImageShareType(Intent intent) {
    // Missing stream data leaves shareType unchanged, so the activity finishes.
    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (imageUri != null) {
      shareType = ShareType.image;
      sharedImageUri = imageUri;
    }
  }

  private void setupTextShareType(Intent intent) {
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    if (text != null) {
      shareType = ShareType.text;
      sharedText = text.toString();
    }
  }

  private boolean intentContainsData(String action, String type) {
    // The null check on type also guards the startsWith call in actionIsImageType.
    return Intent.ACTION_SEND.equals(action) && type != null;
  }

  private boolean actionIsTextType(String type) {
    return "text/plain".equals(type);
  }

  private boolean actionIsImageType(String type) {
    return type.startsWith("image/");
  }


  private void setupList() {
    LinearLayoutManager layoutManager = makeLinearLayoutManager();
    list.setAdapter(adapter);
    list.setLayoutManager(layoutManager);
  }

  @NonNull
  private LinearLayoutManager makeLinearLayoutManager() {
    return new LinearLayoutManager(this);
  }

  private ChatAdapter makeChatAdapter() {
    SharedPreferences preferences = getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
    // -1 is used when no user id has been stored.
    long userId = preferences.getLong("uid", -1);
    CircleTransform transform = new CircleTransform();
    Picasso picasso = Picasso.with(this);
    UserAvatarDownloader avatarDownloader = new UserAvatarDownloader(
            picasso,
            transform,
            AVATAR_SIZE_IN_DP
    );
    ThemeChatBinder binder = new ThemeChatBinder(userId, realm, getResources(), avatarDownloader);
    return new ChatAdapter(realm, binder, adapterItemClickListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Rows are rebound on every resume so changes made while the activity was in the background
    // show up.
    adapter.notifyDataSetChanged();
  }

  @Override
  protected void onDestroy() {
    // Realm is closed before super.onDestroy because this activity opened it in onCreate and the
    // adapter and binder only borrow it.
    realm.close();
    super.onDestroy();
  }

  private void setupSupportActionBar() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
  }

  private void setupActionBarTitle(@StringRes int resource) {
    ActionBar actionBar = getSupportActionBar();
    // Without an action bar the title is skipped.
    if (actionBar == null) {
      return;
    }
    actionBar.setTitle(resource);
  }


  private void openChatPageWithText(long chatId, String sharedText) {
    // ChatActivity posts a first comment it is opened with.
    startActivity(new Intent(this, ChatActivity.class)
            .putExtra(ChatActivity.EXTRA_ID, chatId)
            .putExtra(ChatActivity.EXTRA_FIRST_COMMENT, sharedText));
  }

  private void openImageAttachmentPage(long chatId, Uri imagePathIdentifier) {
    IntentActivityFactory intentActivityFactory = new IntentActivityFactory(this);
    Intent intent = intentActivityFactory
            .makeSendImageAttachment(
                    chatId,
                    0,
                    imagePathIdentifier
            );
    // startActivities launches the attachment screen with its declared parent activities beneath
    // it, so back leads into the chat.
    TaskStackBuilder stackBuilder = makeSendImageBackStackWithExtras(chatId, intent);
    stackBuilder.startActivities();
  }

  @NonNull
  private TaskStackBuilder makeSendImageBackStackWithExtras(long chatId, Intent intent) {
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(intent);
    // Each ChatActivity intent in the built stack gets the chat id under "id_chat", so navigating
    // back opens the chosen chat.
    for (int i = 0; i < stackBuilder.getIntentCount(); i++) {
      Intent thisIntent = stackBuilder.editIntentAt(i);
      if (thisIntent.getComponent().getClassName().equals(ChatActivity.class.getName())) {
        thisIntent.putExtra(
                "id_chat",
                chatId
        );
      }
    }
    return stackBuilder;
  }

  @Nullable
  private String getImageFilePathUriStringFromUri(Uri imageUri) {
    String imageFilePathUriString = null;

    try {
      imageFilePathUriString = "file:" + Utils
              .getFilePathFromURI(
                      this,
                      imageUri
              );
    } catch (IOException ignore) {
    }
    return imageFilePathUriString;
  }
}

/*
 * Lists device address-book contacts who can be invited and are not yet stored locally, with a
 * draggable alphabetical scroll bar, and opens a detail screen for a tapped contact. onCreate
 * builds the adapter, whose constructor either loads contacts straight away or asks for
 * READ_CONTACTS, and the permission result then triggers the load. Loading runs on a background
 * thread that reads the contacts provider, checks each candidate against Realm and posts matches
 * to the main thread, which appends them to the adapter's list. Row taps go from the holder
 * through this activity's onItemClick, which starts LocalContactActivity with the contact's id.
 */
package chat.theme.app.ui.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Contact;

import com.squareup.picasso.Picasso;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.DragScrollBar;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsActivity extends AppCompatActivity
    implements AdapterView.OnItemClickListener {

  private static final String TAG = "InviteFriends";

  private RecyclerView list;
  private DragScrollBar scrollBar;
  private LocalContactAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_invite_friends);

    list = findViewById(R.id.list);
    scrollBar = findViewById(R.id.dragScrollBar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.invite_friends_title);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Constructing the adapter already starts the contact load or the permission request, and the
    // activity is passed in as the listener that receives row taps.
    adapter = new LocalContactAdapter(this);
    // Stable ids come from getItemId, which returns each contact's provider id.
    adapter.setHasStableIds(true);

    list.setLayoutManager(new LinearLayoutManager(this));
    list.setAdapter(adapter);
    scrollBar.setRecyclerView(list);
    scrollBar.setHandleColourRes(R.color.colorPrimary);

    // The indicator shows the letter that the adapter's getCharacterForElement returns for the row
    // being scrolled to.
    scrollBar.setIndicator(new AlphabetIndicator(getContext()), false);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      // 555 is the request code the adapter constructor uses when asking for READ_CONTACTS.
      case 555:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Contacts load only when the first result is a grant; on denial, or on an empty result
          // from a cancelled dialog, the list stays empty.
          adapter.loadContacts();
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // position is the holder's adapter position, and rows map one to one onto localContacts, which
    // the outer class reads directly.
    Contact contact = adapter.localContacts.get(position);
    Intent intent = new Intent(this, LocalContactActivity.class);
    // The id is the contacts-provider _ID parsed during loading, which LocalContactActivity uses
    // to query that contact again.
    intent.putExtra(LocalContactActivity.EXTRA_ID, contact.getId_user());
    startActivity(intent);
  }

  private Context getContext() {
    return this;
  }

  private class LocalContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView name;
    ImageView image;

    AdapterView.OnItemClickListener listener;

    public LocalContactHolder(View view, AdapterView.OnItemClickListener listener) {
      super(view);
      name = view.findViewById(R.id.contact_name);
      image = view.findViewById(R.id.contact_image);
      this.listener = listener;

      view.setOnClickListener(this);
      name.setInputType(InputType.TYPE_CLASS_TEXT
          | InputType.TYPE_TEXT_FLAG_CAP_WORDS
          | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    @Override
    public void onClick(View v) {
      if (listener != null) {
        // Forwards to the AdapterView-style listener with a null parent; the id passed is the
        // stable id from getItemId.
        listener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
      }
    }
  }

  private class LocalContactAdapter extends RecyclerView.Adapter<LocalContactHolder>
      implements INameableAdapter {

    /**
     * Only appended to, and only on the main thread, by the runnables that loadContacts posts.
     */
    private List<Contact> localContacts;
    private CircleTransform circleTransform;
    private AdapterView.OnItemClickListener itemClickListener;

    public LocalContactAdapter(AdapterView.OnItemClickListener itemClickListener) {
      localContacts = new ArrayList<>();
      this.itemClickListener = itemClickListener;
      circleTransform = new CircleTransform();

      // On M and later, contacts are only read once the permission has been granted; it is asked
      // for with request 555, whose result loads them.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.READ_CONTACTS)
            == PackageManager.PERMISSION_GRANTED) {
          loadContacts();
        } else {
          requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 555);
        }
      } else {
        loadContacts();
      }

    }

    @Override
    public LocalContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_address_book_item,
          parent, false);
      return new LocalContactHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(LocalContactHolder holder, int position) {
      // A position outside localContacts is swallowed, so the recycled row keeps whatever name and
      // image it showed before instead of throwing.
      try {
        Contact contact = localContacts.get(position);
        holder.name.setText(contact.getContactName(getResources()));
        Picasso.with(getContext())
            .load(contact.getImage())
            .resize(Utils.dptopx(getResources(), 40),
                Utils.dptopx(getResources(), 40))
            .centerCrop()
            .transform(circleTransform)
            .into(holder.image);
      } catch (IndexOutOfBoundsException ignored) {

      }
    }

    @Override
    public int getItemCount() {
      return localContacts.size();
    }

    @Override
    public long getItemId(int position) {
      // Returns the provider _ID stored as id_user, which backs the setHasStableIds call in
      // onCreate.
      return localContacts.get(position).getId_user();
    }

    @Override
    public Character getCharacterForElement(int element) {
      Character character;
      try {
        Contact contact = localContacts.get(element);
        // An empty name makes charAt throw StringIndexOutOfBoundsException, a subclass of the
        // caught exception, so both an empty name and a bad index yield a blank.
        character = contact.getContactName(getResources()).charAt(0);
      } catch (IndexOutOfBoundsException e) {
        character = ' ';
      }
      return character;
    }

    /**
     * Each call starts a new thread that hands its contacts to the main thread, which appends them
     * to localContacts. Earlier results are never cleared.
     */
    public void loadContacts() {
      // The provider queries and Realm lookups run off the main thread, and only the list change
      // is posted back.
      new Thread(new Runnable() {
        @Override
        public void run() {
          String[] projection = {
              ContactsContract.Contacts._ID,
              ContactsContract.Contacts.DISPLAY_NAME,
              ContactsContract.Contacts.HAS_PHONE_NUMBER,
              ContactsContract.Contacts.PHOTO_URI
          };

          Context context = getApplicationContext();

          // Realm instances are confined to the thread that opens them, so this thread opens its
          // own and closes it after the cursor loop.
          Realm realm = Realm.getDefaultInstance();
          if (context != null) {
            ContentResolver contentResolver = context.getContentResolver();
            // Only contacts in visible groups are read, sorted case-insensitively by display name;
            // the posts run in this order, so the list and its scroll letters follow it.
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection,
                ContactsContract.Contacts.IN_VISIBLE_GROUP
                    + "=1", null,
                ContactsContract.Contacts.DISPLAY_NAME
                    + " COLLATE NOCASE ASC");
            if (cursor != null) {
              while (cursor.moveToNext()) {
                String id = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String url = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

                Contact contact = new Contact();
                contact.setFirst_name(name);
                contact.setImage(url);
                // The _ID string becomes the contact's numeric id, later used as the stable id and
                // as EXTRA_ID.
                contact.setId_user(Long.valueOf(id));

                Cursor emailCursor =
                    contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{
                            ContactsContract.CommonDataKinds.Email.DATA,
                        }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{ id }, null);
                if (emailCursor != null) {
                  // When a contact has several email rows, only the first is kept.
                  if (emailCursor.getCount() != 0) {
                    emailCursor.moveToFirst();
                    contact.setEmail(emailCursor.getString(
                        emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                  }
                  emailCursor.close();
                }

                String hasPhone = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                // HAS_PHONE_NUMBER holds "1" or "0" as text, and zero skips the phone query.
                if (Integer.parseInt(hasPhone) > 0) {
                  Cursor phoneCursor =
                      contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                          ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                          new String[]{ id }, null);

                  if (phoneCursor != null) {
                    if (phoneCursor.getCount() > 0) {
                      phoneCursor.moveToFirst();
                      // As with email, only the first phone row's NUMBER is kept.
                      contact.setPhone(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    }
                    phoneCursor.close();
                  }
                }

                // Contacts with neither a phone nor an email cannot be invited and are skipped.
                if (contact.getPhone() != null || contact.getEmail() != null) {
                  // Only contacts that are not already stored locally are offered for invitation
                  RealmQuery<Contact> query = realm
                      .where(Contact.class);
                  // When both are present both conditions apply, so a stored Contact must match
                  // the trimmed phone and the trimmed email; for example " 12345 " is compared as
                  // "12345".
                  if (contact.getPhone() != null) {
                    query = query.equalTo("phone", contact.getPhone().trim());
                  }
                  if (contact.getEmail() != null) {
                    query = query.equalTo("email", contact.getEmail().trim());
                  }
                  if (query.findFirst() == null) {
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        localContacts.add(contact);
                        // Appending at the end and notifying that single position keeps the
                        // adapter in step with each contact that is added.
                        notifyItemInserted(getItemCount() - 1);
                      }
                    });
                  }
                }
              }
              cursor.close();
            }
          }
          realm.close();
        }
      }).start();

    }
  }
}

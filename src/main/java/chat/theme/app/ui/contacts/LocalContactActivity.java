/*
 * Shows every email address and phone number the contacts provider holds for one contact, with the
 * contact's name as title, and sends an invitation for the tapped entry. onCreate reads the
 * contact id from EXTRA_ID, gathers the emails and the normalised, de-duplicated phone numbers on
 * the main thread, and hands both lists to the adapter. The adapter lays out the emails first and
 * the phones after them, each group headed by a subheader. A tap goes from the holder to
 * onItemClick, which asks for confirmation and then either opens an SMS app with invite text or
 * calls the invite API for the email.
 */
package chat.theme.app.ui.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.services.ThemeChatApi;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class to display the basic details of a contact, and allow the user to invite them to join the
 * app.
 */

public class LocalContactActivity extends AppCompatActivity {

  /**
   * Key for the contacts-provider _ID passed by InviteFriendsActivity, read as a long with 0 as
   * the missing value.
   */
  public static final String EXTRA_ID = "contact_id";
  private static final String TAG = "LocalContact";
  private RecyclerView list;
  private LocalContactAdapter adapter;

  /**
   * Invite calls for email entries go through this shared API client.
   */
  private ThemeChatApi api;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_local_contact);

    api = ThemeChatApplication.getApi();
    list = findViewById(R.id.list);
    ActionBar actionBar = getSupportActionBar();

    // 0 means no id was supplied, and that case finishes the activity below.
    long contactId = getIntent().getLongExtra(EXTRA_ID, 0);

    List<String> emailList = new ArrayList<>();
    List<String> phoneNumberList = new ArrayList<>();

    if (contactId != 0) {

      ContentResolver contentResolver = getApplicationContext().getContentResolver();
      String[] PROJECTION = {
          ContactsContract.Contacts._ID,
          ContactsContract.Contacts.DISPLAY_NAME,
          ContactsContract.Contacts.HAS_PHONE_NUMBER,
      };

      String SELECTION = ContactsContract.Contacts._ID + " = ?";
      // _ID is the provider's key, so the loop below runs for at most one row.
      String[] SELECTION_ARGS = { String.valueOf(contactId) };

      Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION,
          SELECTION_ARGS, null);
      if (cursor != null) {
        while (cursor.moveToNext()) {

          // The title comes from the contact's display name; the up button is enabled only here,
          // so with no matching row it stays off.
          if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            String name = cursor.getString(
                cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            actionBar.setTitle(name);

          }

          String id = cursor.getString(
              cursor.getColumnIndex(ContactsContract.Contacts._ID));
          Cursor emailCursor =
              contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{
                      ContactsContract.CommonDataKinds.Email.DATA,
                  }, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                  new String[]{ id }, null);
          if (emailCursor != null) {
            // Every email row is kept, in provider order and without de-duplication.
            while (emailCursor.moveToNext()) {
              emailList.add(emailCursor.getString(
                  emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
            }
            emailCursor.close();
          }

          String hasPhone = cursor.getString(
              cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
          if (Integer.parseInt(hasPhone) > 0) {
            Cursor phoneCursor =
                contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{ id }, null);

            if (phoneCursor != null) {
              while (phoneCursor.moveToNext()) {
                String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Dashes and spaces are removed before the duplicate check, so "555-12 34" and
                // "5551234" produce one row.
                number = number.replace("-", "");
                number = number.replace(" ", "");
                if (!phoneNumberList.contains(number)) {
                  phoneNumberList.add(number);
                }
              }
              phoneCursor.close();
            }
          }
        }
        cursor.close();
      }
    } else {
      // With no id the lists stay empty, and the adapter is still attached below before the
      // activity closes.
      finish();
    }

    adapter = new LocalContactAdapter(emailList, phoneNumberList);
    list.setLayoutManager(new LinearLayoutManager(this));
    list.setAdapter(adapter);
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

  /**
   * position indexes the list named by fieldType; for phone rows the holder has already subtracted
   * the email count.
   */
  public void onItemClick(View view, int position, int fieldType) {
    if (fieldType == LocalContactAdapter.TYPE_PHONE) {

      final String phone = adapter.phoneNumberList.get(position);

      new MaterialDialog.Builder(getContext())
          .title(R.string.local_contact_invite_title)
          .content(phone)
          .positiveText(R.string.local_contact_invite_positive)
          .negativeText(android.R.string.cancel)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              Intent sendIntent = new Intent(Intent.ACTION_VIEW);
              // Opens a messaging app addressed to the number, with the invite text prefilled
              // through the sms_body extra.
              sendIntent.setData(Uri.parse("sms:" + phone));
              sendIntent.putExtra("sms_body", getString(R.string.contact_list_invite_sms));
              startActivity(sendIntent);
            }
          })
          .show();
    } else if (fieldType == LocalContactAdapter.TYPE_EMAIL) {
      final String email = adapter.emailList.get(position);

      new MaterialDialog.Builder(getContext())
          .title(R.string.local_contact_invite_title)
          .content(String.format(getString(R.string.local_contact_invite_email_content), email))
          .positiveText(R.string.local_contact_invite_positive)
          .negativeText(android.R.string.cancel)
          .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
              // The invite is requested from the server asynchronously, and Retrofit on Android
              // delivers these callbacks on the main thread, so the toasts can be shown directly.
              api.inviteContact(email).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                  // A response outside the 2xx range counts as an error, while onFailure covers
                  // requests that got no response at all.
                  if (response.isSuccessful()) {
                    Toast.makeText(getContext(), R.string.local_contact_invite_success, Toast
                        .LENGTH_SHORT).show();
                  } else {
                    Toast.makeText(getContext(), R.string.local_contact_invite_error, Toast
                        .LENGTH_SHORT).show();
                  }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                  Toast.makeText(getContext(), R.string.network_error, Toast
                      .LENGTH_SHORT).show();
                }
              });
            }
          })
          .show();
    }
  }

  private Context getContext() {
    return this;
  }

  class ContactFieldHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView value;
    int fieldType;

    RelativeLayout subheaderLayout;
    TextView subheader;

    public ContactFieldHolder(View itemView, int type) {
      super(itemView);
      // The view type becomes the field type, and RecyclerView reuses a holder only for positions
      // of the same view type, so this stays valid across rebinds.
      fieldType = type;
      value = itemView.findViewById(R.id.local_contact_field);
      subheaderLayout = itemView.findViewById(R.id.local_contact_subheader_layout);
      subheader = itemView.findViewById(R.id.local_contact_subheader);
      ((LinearLayout) value.getParent()).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Phone rows follow the email rows, so their index is offset by the email count
      if (fieldType == LocalContactAdapter.TYPE_EMAIL) {
        LocalContactActivity.this.onItemClick(v, getAdapterPosition(), fieldType);
      } else {
        LocalContactActivity.this
            .onItemClick(v, getAdapterPosition() - adapter.emailList.size(), fieldType);
      }
    }
  }

  private class LocalContactAdapter extends RecyclerView.Adapter<ContactFieldHolder> {

    /**
     * Distinct view types for the two row kinds; the values only need to differ.
     */
    private static final int TYPE_EMAIL = 2;
    private static final int TYPE_PHONE = 1;
    private List<String> emailList;
    private List<String> phoneNumberList;

    public LocalContactAdapter(List<String> emailList, List<String> phoneNumberList) {
      this.emailList = emailList;
      this.phoneNumberList = phoneNumberList;
    }

    @Override
    public ContactFieldHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(getContext())
          .inflate(R.layout.layout_local_contact_item, parent, false);
      return new ContactFieldHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ContactFieldHolder holder, int position) {
      // With 2 emails and 3 phones, positions 0 and 1 are emails and 2 to 4 are phones at indexes
      // 0 to 2, and subheaders show at positions 0 and 2.
      String text;
      if (holder.fieldType == TYPE_EMAIL) {
        text = emailList.get(position);
        if (position == 0) {
          holder.subheaderLayout.setVisibility(View.VISIBLE);
          holder.subheader.setText(getString(R.string.local_contact_emails));
        } else {
          // Hiding the subheader on the other rows matters because a recycled holder may still
          // show one.
          holder.subheaderLayout.setVisibility(View.GONE);
        }
      } else {
        text = phoneNumberList.get(position - emailList.size());
        if (position == emailList.size()) {
          holder.subheaderLayout.setVisibility(View.VISIBLE);
          holder.subheader.setText(getString(R.string.local_contact_phonenumbers));
        } else {
          holder.subheaderLayout.setVisibility(View.GONE);
        }
      }

      holder.value.setText(text);

    }

    @Override
    public int getItemCount() {
      // When both lists are empty, the screen shows no rows and no subheaders.
      return emailList.size() + phoneNumberList.size();
    }

    @Override
    public int getItemViewType(int position) {
      // Positions below the email count are emails and the rest are phones, the same split that
      // binding and clicks rely on.
      if (position < emailList.size()) {
        return TYPE_EMAIL;
      } else {
        return TYPE_PHONE;
      }
    }
  }

}

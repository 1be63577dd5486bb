/*
 * Reads every visible device contact and turns each of its email addresses and phone numbers into
 * its own ContactSync entry. It then sends the whole list to the server as one JSON string. run
 * does the reads and a blocking network call in sequence, so it has to run off the main thread. On
 * a successful answer it posts SyncContactEvent through the activity's UI thread.
 */
package chat.theme.app.core.services;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.events.SyncContactEvent;
import chat.theme.app.core.objects.ContactSync;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class SyncContacts implements Runnable {

    private Context context;
    private Activity activity;
    private ThemeChatApi api;
    private Bus bus = ThemeChatApplication.getBus();
    /**
     * Filled by run and never emptied, so running the same instance twice sends the first run's
     * entries again along with the second run's.
     */
    private List<ContactSync> contactList;
    private PhoneNumberUtil phoneUtil;
    private Gson gson;

    public SyncContacts(@NonNull Context context,@NonNull Activity activity, Gson gson) {
        this.gson = gson;
        this.api = ThemeChatApplication.getApi();
        this.activity = activity;
        this.context = context;
        this.contactList = new ArrayList<>();
        this.phoneUtil = PhoneNumberUtil.getInstance();
    }

    @Override
    public void run() {
        String email, phoneNumber, phone;
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        };

        // Keeps only contacts that belong to a group the user has set as visible.
        final String condition = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";

        ContentResolver contentResolver = context.getContentResolver();

        // Get all the contacts
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, condition, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                // This row id keys both sub-queries below, which match it through their CONTACT_ID
                // column.
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                // Get all the emails for the contacts
                Cursor cursorEmail = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);

                if (cursorEmail != null) {
                    while (cursorEmail.moveToNext()) {
                        email = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        // Each address becomes a separate entry with only its email set, so one
                        // person with two addresses yields two entries.
                        ContactSync contact = new ContactSync();
                        contact.setEmail(email);
                        this.contactList.add(contact);
                    }
                    cursorEmail.close();
                }

                // Get all the phone numbers for the contacts
                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor cursorPhone = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id},
                            null);

                    if (cursorPhone != null) {
                        while (cursorPhone.moveToNext()) {
                            phoneNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Keep only the national number, or strip dashes and spaces if it can't be parsed
                            try {
                                // With an empty default region, only numbers written with a
                                // leading + parse, and their country code is dropped: "+33 6 12 34
                                // 56 78" becomes "612345678". A number without + throws and takes
                                // the fallback, so "06-12 34" becomes "061234".
                                phone = String.valueOf(phoneUtil.parse(phoneNumber, "").getNationalNumber());
                            } catch (NumberParseException e) {
                                phone = phoneNumber.replace("-","").replace(" ","");
                            }


                            ContactSync contact = new ContactSync();
                            contact.setPhone(phone);
                            this.contactList.add(contact);
                        }
                        cursorPhone.close();
                    }
                }
            }
            cursor.close();
        }

        // Without a network the collected entries stay in the field but are not sent.
        if (Utils.isNetworkAvailable(context) && contactList != null) {
            final String jsonList = this.gson.toJson(this.contactList);
            final Call<ResponseBody> syncCall = this.api.syncContact(jsonList);

            try {
                // execute blocks this thread until the server answers or the request fails.
                final Response<ResponseBody> responseBodyResponse = syncCall.execute();
                if (responseBodyResponse.isSuccessful()) {
                    if (activity != null) {
                        // The event is posted from the UI thread, so bus subscribers receive it
                        // there. With no activity, no event is posted.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bus.post(new SyncContactEvent());
                            }
                        });
                    }
                }

            } catch (IOException e) {
                // A failed send, like an unsuccessful response above, ends run with no event.
                e.printStackTrace();
            }
        }
    }
}

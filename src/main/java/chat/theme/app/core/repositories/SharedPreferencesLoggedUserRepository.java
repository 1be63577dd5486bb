/*
 * Stores the logged-in user's contact in SharedPreferences with one key per field, and builds a
 * fresh Contact from those keys on each fetch. storeLoggedUser and fetchLoggedUser must use the
 * same key for every field, since nothing else maps one to the other.
 */
package chat.theme.app.core.repositories;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import chat.theme.app.core.objects.Contact;

public class SharedPreferencesLoggedUserRepository implements LoggedUserRepository{
    private SharedPreferences preferences;

    public SharedPreferencesLoggedUserRepository(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public long fetchLoggedUserId() {
        // Returns -1 when no user has been stored yet, so callers can test for that value.
        return preferences.getLong("uid", -1);
    }

    @NonNull
    @Override
    public Contact fetchLoggedUser() {
        // A new Contact is built on each call. Fields never stored come back null and the id comes
        // back -1, so the result is never null but may be empty.
        Contact contact = new Contact();
        contact.setId_user(fetchLoggedUserId());
        contact.setFirst_name(preferences.getString("ufname", null));
        contact.setLast_name(preferences.getString("ulname", null));
        contact.setCompany(preferences.getString("ucompany", null));
        contact.setUsername(preferences.getString("username", null));
        contact.setEmail(preferences.getString("uemail", null));
        contact.setEmail_work(preferences.getString("uwemail", null));
        contact.setImage(preferences.getString("uimage", null));
        contact.setPhone(preferences.getString("uphone", null));
        contact.setPhone_work(preferences.getString("uwphone", null));
        contact.setAddress(preferences.getString("uaddress", null));
        contact.setCity(preferences.getString("ucity", null));
        contact.setState(preferences.getString("ustate", null));
        contact.setCountry(preferences.getString("ucountry", null));

        return contact;
    }

    @Override
    public void storeLoggedUser(Contact contact) {
        // All fields go through one editor. apply updates the in-memory preferences at once and
        // writes to disk in the background, so a fetch right after this call sees the new values.
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong("uid", contact.getId_user());
        editor.putString("ufname", contact.getFirst_name());
        editor.putString("ulname", contact.getLast_name());
        editor.putString("ucompany", contact.getCompany());
        editor.putString("username", contact.getUsername());
        editor.putString("uemail", contact.getEmail());
        editor.putString("uwemail", contact.getEmail_work());
        editor.putString("uimage", contact.getImage());
        editor.putString("uphone", contact.getPhone());
        editor.putString("uwphone", contact.getPhone_work());
        editor.putString("uaddress", contact.getAddress());
        editor.putString("ucity", contact.getCity());
        editor.putString("ustate", contact.getState());
        editor.putString("ucountry", contact.getCountry());

        editor.apply();
    }


}

/*
 * Handles the response of a profile request that was started with a progress dialog open, hiding
 * that dialog first on both outcomes. On success each field of the returned Contact is written
 * into the same "internal_preferences" file the activity builds its repository on, and only once
 * that write commits does it ask the activity to refresh its views and show the confirmation.
 * Failures show a Snackbar on the activity's main layout.
 */
package chat.theme.app.ui.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.Snackbar;

import chat.theme.app.R;
import chat.theme.app.core.objects.Contact;

import com.afollestad.materialdialogs.MaterialDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ProfileUpdateCallback implements retrofit2.Callback<Contact> {

    final ProfileActivity activity;
    final MaterialDialog progressDialog;

    ProfileUpdateCallback(ProfileActivity activity, MaterialDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onResponse(Call<Contact> call, Response<Contact> response) {
        // Hidden before anything else so the spinner clears on every response.
        progressDialog.hide();
        if (response.isSuccessful()) {
            Contact contact = response.body();
            SharedPreferences preferences = activity.getSharedPreferences(
                    "internal_preferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("uid", contact.getId_user());
            editor.putString("ufname", contact.getFirst_name());
            editor.putString("ulname", contact.getLast_name());
            editor.putString("ucompany", contact.getCompany());
            editor.putString("uemail", contact.getEmail());
            editor.putString("username", contact.getUsername());
            editor.putString("uwemail", contact.getEmail_work());
            editor.putString("uimage", contact.getImage());
            editor.putString("uphone", contact.getPhone());
            editor.putString("uwphone", contact.getPhone_work());
            editor.putString("uaddress", contact.getAddress());
            editor.putString("ucity", contact.getCity());
            editor.putString("ustate", contact.getState());
            editor.putString("ucountry", contact.getCountry());
            // commit writes synchronously and returns false if the write failed; in that case
            // neither the refresh nor the confirmation dialog appears.
            if (editor.commit()) {
                activity.refreshData();

                new MaterialDialog.Builder(activity)
                        .content(R.string.profile_updated_title)
                        .positiveText(R.string.profile_updated_ok)
                        .show();
            }

        } else {
            // Any non-2xx status gets the generic server-error message.
            Snackbar.make(activity.mainLayout, R.string.server_error_content, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailure(Call<Contact> call, Throwable t) {
        progressDialog.hide();
        // A network failure with no response shows a short Snackbar.
        Snackbar.make(activity.mainLayout, R.string.network_error, Snackbar.LENGTH_SHORT).show();
    }
}

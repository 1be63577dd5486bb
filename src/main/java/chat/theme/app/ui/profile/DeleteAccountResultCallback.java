/*
 * Receives the asynchronous result of the delete-account request: a 2xx response logs the user out
 * through Utils.logOut, and a failure with no response at all shows a long network-error Snackbar
 * on the activity's main layout.
 */
package chat.theme.app.ui.profile;

import android.support.design.widget.Snackbar;

import chat.theme.app.R;
import chat.theme.app.core.Utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DeleteAccountResultCallback implements Callback<ResponseBody> {

    final ProfileActivity activity;

    DeleteAccountResultCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            Utils.logOut(activity);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        Snackbar.make(activity.mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
    }
}

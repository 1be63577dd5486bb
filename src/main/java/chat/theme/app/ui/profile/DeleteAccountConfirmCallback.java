/*
 * Dialog button handler that sends the activity's delete-account request asynchronously and passes
 * its result to DeleteAccountResultCallback; the activity's api field must already be set when the
 * button is pressed.
 */
package chat.theme.app.ui.profile;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class DeleteAccountConfirmCallback implements MaterialDialog.SingleButtonCallback {

    final ProfileActivity activity;

    DeleteAccountConfirmCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        activity.getApi().deleteAccount().enqueue(new DeleteAccountResultCallback(activity));
    }
}

/*
 * Shows the reply dialog for a relationship request and sends the matching server call. showDialog
 * links the positive button to accept and the negative button to reject. Each of them calls the
 * callback's beforeExecute and then queues the call with that callback. The default onResponse in
 * AcceptCallback stores the accepted sender as a contact, so subclasses call super to keep that.
 */
package chat.theme.app.ui.relationship.requests;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.objects.RelationshipRequest;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class RelationshipRequestOps {
    private RelationshipRequestOps() { }

    public static void showDialog(final Context context, final RelationshipRequest relationshipRequest, final AcceptCallback acceptCallback, final RejectCallback rejectCallback) {
        // Same dialog with no dismiss listener.
        showDialog(context, relationshipRequest, acceptCallback, rejectCallback, null);
    }

    public static void showDialog(final Context context, final RelationshipRequest relationshipRequest, final AcceptCallback acceptCallback, final RejectCallback rejectCallback, final DialogInterface.OnDismissListener dismissListener) {
        // The title is the sender's contact name, so the request must carry a sender; the neutral
        // button has no handler and closes the dialog without any call.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(relationshipRequest.getFromUser().getContactName(context.getResources()))
                .content(R.string.contact_request_reply_content)
                .positiveText(R.string.contact_request_reply_positive)
                .negativeText(R.string.contact_request_reply_negative)
                .neutralText(R.string.contact_request_reply_neutral)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        accept(relationshipRequest, acceptCallback);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        reject(relationshipRequest, rejectCallback);
                    }
                });

        if (dismissListener != null) builder.dismissListener(dismissListener);

        builder.show();
    }

    public static void accept(RelationshipRequest relationshipRequest, AcceptCallback callback) {
        // beforeExecute runs on the caller's thread before the call is queued, so whatever it sets
        // is in place before the response can arrive.
        if (callback != null) callback.beforeExecute();

        ThemeChatApplication.getApi()
                .acceptRelationshipRequest(relationshipRequest.getIdRelationship())
                .enqueue(callback);
    }

    public static void reject(RelationshipRequest relationshipRequest, RejectCallback callback) {
        if (callback != null) callback.beforeExecute();

        ThemeChatApplication.getApi()
                .rejectRelationshipRequest(relationshipRequest.getIdRelationship())
                .enqueue(callback);
    }

    public static abstract class AcceptCallback implements Callback<Void> {
        RelationshipRequest relationshipRequest;

        public abstract void beforeExecute();

        public AcceptCallback(RelationshipRequest relationshipRequest) {
            this.relationshipRequest = relationshipRequest;
        }

        /**
         * On success, copies the sender's contact into the default Realm, or updates it if it is
         * already stored; the instance is opened and closed here because this method has no
         * caller's Realm to use.
         */
        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            if (response.isSuccessful()) {
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(relationshipRequest.getFromUser());
                realm.commitTransaction();
                realm.close();
            }
        }
    }

    /**
     * Reject has no default response handling, so subclasses supply both outcomes.
     */
    public static abstract class RejectCallback implements Callback<Void> {
        public abstract void beforeExecute();
    }
}

/*
 * Walks through the relationship requests behind the notifications stored in Realm and shows them
 * one at a time for the user to answer. The constructor takes a snapshot of their relationship
 * ids, and run fetches the request at requestIndex and shows its dialog on the UI thread. Each
 * outcome (a fetch error, an answer sent, an answer failed, or a dialog closed without an answer)
 * ends in startNextRun, which moves the index on and calls run again, so the dialogs follow one
 * after another. Once the thread is started, the first fetch is queued from it, and later fetches
 * are queued from the callbacks that finish the step before.
 */
package chat.theme.app.ui.relationship.requests;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.objects.RealmNotification;
import chat.theme.app.core.objects.RelationshipRequest;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ShowAllRelationshipRequestsThread extends Thread {
    /**
     * Snapshot taken in the constructor; notifications stored later are not picked up.
     */
    private List<Long> contactRequestIds;
    private int requestIndex = 0;
    /**
     * Set when the shown request is accepted or rejected: its call's answer then moves the index
     * on, and the dialog's closing does not.
     */
    private boolean answered;
    private Activity activity;
    private NotificationManager notificationManager;

    /**
     * Thread's other constructor shapes are hidden, so the Activity constructor is the public way
     * to create one.
     */
    @SuppressWarnings("unused")
    private ShowAllRelationshipRequestsThread() { }
    @SuppressWarnings("unused")
    private ShowAllRelationshipRequestsThread(ThreadGroup group, Runnable target, String name,
                                              long stackSize) { }
    @SuppressWarnings("unused")
    private ShowAllRelationshipRequestsThread(ThreadGroup group, Runnable target, String name) { }
    @SuppressWarnings("unused")
    private ShowAllRelationshipRequestsThread(ThreadGroup group, Runnable target) { }
    @SuppressWarnings("unused")
    private ShowAllRelationshipRequestsThread(Runnable target, String name) { }
    @SuppressWarnings("unused")
    private ShowAllRelationshipRequestsThread(String name) { }
    @SuppressWarnings("unused")
    private ShowAllRelationshipRequestsThread(ThreadGroup group, String name) { }
    @SuppressWarnings("unused")
    private ShowAllRelationshipRequestsThread(Runnable task) { }

    public ShowAllRelationshipRequestsThread(Activity activity) {
        this.activity = activity;
        // Collect the relationship ids of all stored relationship notifications

        this.contactRequestIds = new ArrayList<>();
        // Reads the ids on the constructing thread through its own Realm instance, which is closed
        // once the ids are copied out.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RealmNotification> bufferedRealmNotifications = realm.where(RealmNotification.class)
                .notEqualTo("id_relationship", 0)
                .findAll();
        for (RealmNotification realmNotification : bufferedRealmNotifications) {
            this.contactRequestIds.add(realmNotification.getId_relationship());
        }
        realm.close();

        this.notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void run() {
        // Ends the walk once the index passes the last id; with no stored notifications, nothing
        // is shown.
        if (requestIndex < contactRequestIds.size()) {
            retrieveAndShowContactRequest(contactRequestIds.get(requestIndex));
        }
    }

    private void retrieveAndShowContactRequest(long idRelationship) {
        ThemeChatApplication.getApi()
                .retrieveRelationshipRequest(idRelationship)
                .enqueue(new Callback<RelationshipRequest>() {
                    @Override
                    public void onResponse(Call<RelationshipRequest> call, Response<RelationshipRequest> response) {
                        // A request that cannot be fetched is skipped, and the walk goes on.
                        if (response.isSuccessful()) {
                            // Good
                            RelationshipRequest relationshipRequest = response.body();
                            showRequest(relationshipRequest);
                        } else {
                            // Bad
                            startNextRun();
                        }
                    }

                    @Override
                    public void onFailure(Call<RelationshipRequest> call, Throwable t) {
                        // Failed
                        startNextRun();
                    }
                });
    }

    private void showRequest(final RelationshipRequest relationshipRequest) {
        // With no activity, the dialog is not shown and startNextRun is not called, so the walk
        // stops here.
        if (getActivity() != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reset for each dialog so that the answer to the previous request does not
                    // block this dialog's dismiss handling.
                    answered = false;
                    RelationshipRequestOps.showDialog(getActivity(), relationshipRequest, new RelationshipRequestOps.AcceptCallback(relationshipRequest) {
                        @Override
                        public void beforeExecute() {
                            answered = true;
                        }

                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // Stores the sender through the base callback first, then drops the
                            // notification only if the server accepted.
                            super.onResponse(call, response);
                            if (response.isSuccessful()) {
                                removeNotificationByRequestId(relationshipRequest.getIdRelationship());
                            }
                            startNextRun();
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            // Failed to accept!
                            startNextRun();
                        }
                    }, new RelationshipRequestOps.RejectCallback() {
                        @Override
                        public void beforeExecute() {
                            answered = true;
                        }

                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (response.isSuccessful()) {
                                removeNotificationByRequestId(relationshipRequest.getIdRelationship());
                            }

                            startNextRun();
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            // Failed to reject!
                            startNextRun();
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Closing the dialog without an answer moves on at once; after an
                            // answer, the call's callback moves on instead, so each request moves
                            // the index once.
                            if (!answered) {
                                startNextRun();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Deletes every stored notification for this relationship and cancels the system notification
     * whose id is the relationship id cast to int; e.g. id 42 cancels notification 42.
     */
    private void removeNotificationByRequestId(long idRelationship) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(RealmNotification.class)
                .equalTo("id_relationship", idRelationship)
                .findAll()
                .deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        notificationManager.cancel((int)idRelationship);
    }

    /**
     * Calls run directly instead of starting a thread, so the next fetch is queued from whichever
     * thread delivered the last callback.
     */
    private void startNextRun() {
        requestIndex++;
        this.run();
    }

    private Context getActivity() {
        return this.activity;
    }
}

/*
 * Shows the user's pending contact requests in a pull-to-refresh list and lets them accept or
 * reject each one. onRefresh loads the list and replaces the adapter's rows with the server's
 * answer. A row's accept button goes through the holder to onItemClick, which opens the reply
 * dialog from RelationshipRequestOps and edits that same list when the answer arrives. Each time
 * the fragment is both resumed and visible, it reloads, reports a screen view and deletes the
 * stored relationship notifications. The Realm instance is opened with the first view, shared with
 * ChatCopyCallback and closed in onDestroy.
 */
package chat.theme.app.ui.relationship.requests;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.RealmNotification;
import chat.theme.app.core.objects.RelationshipRequest;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.ContainerActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactRequestListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private static final String TAG = "ContactRequestList";
    private ThemeChatApi api;
    private RecyclerView list;
    private SwipeRefreshLayout refreshLayout;
    private ContactRequestAdapter adapter;
    /**
     * Package-visible so ChatCopyCallback can write into it; ChatCopyCallback checks isClosed
     * before using it.
     */
    Realm realm;
    /**
     * Built in onCreateView and shown while an accept or reject call is out; hide keeps it for
     * reuse, and onDestroy dismisses it.
     */
    private MaterialDialog progressDialog;
    private CoordinatorLayout mainLayout;

    public ContactRequestListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_contact_request_list, container, false);

        // The cast requires the host activity to be a ContainerActivity; its main layout anchors
        // the network-error snackbars.
        mainLayout = ((ContainerActivity)getActivity()).getMainLayout();
        list = rootView.findViewById(R.id.list);
        refreshLayout = rootView.findViewById(R.id.pullToRefresh);

        api = ThemeChatApplication.getApi();
        // A re-created view keeps the same instance, which is closed in onDestroy.
        if (realm == null) realm = Realm.getDefaultInstance();

        // The fragment is the click listener that the adapter gives to every row holder, so row
        // clicks arrive in onItemClick.
        adapter = new ContactRequestAdapter(this);
        adapter.setHasStableIds(true);

        refreshLayout.setOnRefreshListener(this);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        progressDialog = new MaterialDialog.Builder(getContext())
                .content(R.string.contact_request_loading)
                .progress(true, 0)
                .build();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the list already held, before onShow fetches a new one.
        adapter.notifyDataSetChanged();
        onShow();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onShow();
    }

    /**
     * Does its work only when the fragment is visible and resumed, so the work starts from
     * whichever of onResume and setUserVisibleHint completes the pair; e.g. a page scrolled into
     * view while resumed reloads, while a hidden page being resumed does not.
     */
    private void onShow() {
        if (getUserVisibleHint() && isResumed()) {
            // Turns the spinner on by hand because setting it in code does not fire the swipe
            // listener; the callbacks in onRefresh turn it off.
            refreshLayout.setRefreshing(true);
            onRefresh();
            Tracker tracker = ((ThemeChatApplication) getActivity().getApplication()).getDefaultTracker();
            tracker.setScreenName("ContactRequestList");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            // Deletes every stored notification that has a non-zero id_relationship; the async
            // transaction runs on a background thread with its own Realm, which is why execute
            // uses its parameter and not the field.
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(RealmNotification.class)
                            .notEqualTo("id_relationship", 0)
                            .findAll()
                            .deleteAllFromRealm();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing here rather than when the view is destroyed keeps the instance valid across view
        // re-creation, which fits the null check in onCreateView.
        if (realm != null) realm.close();
        progressDialog.dismiss();
    }

    @Override
    public void onRefresh() {
        // Fetches the full list of pending requests; on success the adapter's list is cleared and
        // refilled from the body, and otherwise the old rows stay. The spinner stops on every
        // outcome, including a network failure.
        api.listRelationshipRequests().enqueue(new Callback<List<RelationshipRequest>>() {
            @Override
            public void onResponse(Call<List<RelationshipRequest>> call, Response<List<RelationshipRequest>> response) {
                if (response.isSuccessful()) {
                    adapter.getResults().clear();
                    adapter.getResults().addAll(response.body());
                    adapter.notifyDataSetChanged();
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<RelationshipRequest>> call, Throwable t) {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Called by a row holder with a null parent and the row's adapter position, which indexes the
     * adapter's current list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Reconnect to Realm, just to be sure
        if (realm == null) realm = Realm.getDefaultInstance();

        final RelationshipRequest contactRequest = adapter.getResults().get(position);
        // The accept callback gets the request so that its base onResponse can store the sender;
        // both callbacks show the progress dialog in beforeExecute, which RelationshipRequestOps
        // runs before queuing the call.
        RelationshipRequestOps.showDialog(getContext(), contactRequest, new RelationshipRequestOps.AcceptCallback(contactRequest) {
            @Override
            public void beforeExecute() {
                progressDialog.show();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressDialog.hide();
                if (response.isSuccessful()) {
                    // Removed by itself, as the list may have changed while the call was out.
                    adapter.getResults().remove(contactRequest);
                    adapter.notifyDataSetChanged();
                    // The base implementation copies the sender's contact into Realm.
                    super.onResponse(call, response);
                } else {
                    // Accept and reject handle error codes the same way: 403 drops the request
                    // from the list, 404 reloads the whole list, 500 shows a server-error dialog,
                    // and any other code only hides the progress dialog.
                    switch (response.code()) {
                        case 403:
                            adapter.getResults().remove(contactRequest);
                            adapter.notifyDataSetChanged();
                            break;
                        case 404:
                            onRefresh();
                            break;
                        case 500:   // Server error
                            new MaterialDialog.Builder(getContext())
                                    .title(R.string.server_error_title)
                                    .content(R.string.server_error_content)
                                    .positiveText(R.string.close)
                                    .show();
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                progressDialog.hide();
                // A network failure leaves the row in place.
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
            }
        }, new RelationshipRequestOps.RejectCallback() {
            @Override
            public void beforeExecute() {
                progressDialog.show();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                progressDialog.hide();
                if (response.isSuccessful()) {
                    adapter.getResults().remove(contactRequest);
                    adapter.notifyDataSetChanged();
                } else {
                    switch (response.code()) {
                        case 403:
                            adapter.getResults().remove(contactRequest);
                            adapter.notifyDataSetChanged();
                            break;
                        case 404:
                            onRefresh();
                            break;
                        case 500:   // Server error
                            new MaterialDialog.Builder(getContext())
                                    .title(R.string.server_error_title)
                                    .content(R.string.server_error_content)
                                    .positiveText(R.string.close)
                                    .show();
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                progressDialog.hide();
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only the accept button is wired, so clicks elsewhere on the row do nothing, and a layout
     * with no button of that id gives the row no click at all.
     */
    private class ContactRequestHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;
        TextView name;
        TextView username;
        Button accept;
        AdapterView.OnItemClickListener listener;

        ContactRequestHolder(View rootView, AdapterView.OnItemClickListener listener) {
            super(rootView);

            name = rootView.findViewById(R.id.contact_name);
            username = rootView.findViewById(R.id.contact_username);
            image = rootView.findViewById(R.id.contact_image);
            accept = rootView.findViewById(R.id.contact_request_accept);

            this.listener = listener;
            if (accept != null) {
                accept.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Fits the click to the AdapterView listener signature, passing null as the
                // parent, so the listener must not use it.
                listener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
            }
        }
    }

    /**
     * Keeps the rows in a plain list that the fragment edits directly through getResults; each
     * edit there is followed by notifyDataSetChanged, because the list sends no change events
     * itself.
     */
    private class ContactRequestAdapter extends RecyclerView.Adapter<ContactRequestHolder> {
        private AdapterView.OnItemClickListener itemClickListener;
        private CircleTransform circleTransform;
        private List<RelationshipRequest> results = new ArrayList<>();

        ContactRequestAdapter(AdapterView.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
            this.circleTransform = new CircleTransform();
        }

        @Override
        public ContactRequestHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.layout_contact_request_list_item, parent, false);
            return new ContactRequestHolder(rootView, itemClickListener);
        }

        @Override
        public void onBindViewHolder(ContactRequestHolder holder, int position) {
            RelationshipRequest contactRequest = results.get(position);

            // Fills a row only when the request carries a sender; the second line falls back from
            // username to phone to email, e.g. a contact with no username but a phone shows the
            // phone.
            if (contactRequest.getFromUser() != null) {
                Contact contact = contactRequest.getFromUser();

                holder.name.setText(contactRequest.getFromUser().getContactName(getResources()));
                if (contact.getUsername() != null) {
                    holder.username.setText(contact.getUsername());
                } else if (contact.getPhone() != null) {
                    holder.username.setText(contact.getPhone());
                } else {
                    holder.username.setText(contact.getEmail());
                }

                // Loads the avatar at 48 dp square, converted to pixels, center-cropped and then
                // masked round by the shared CircleTransform.
                Picasso
                        .with(getContext())
                        .load(contact.getImage())
                        .resize(Utils.dptopx(getResources(), 48), Utils.dptopx(getResources(), 48))
                        .centerCrop()
                        .transform(circleTransform)
                        .into(holder.image);
            }
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        /**
         * Returns the live list, so a caller's edits change what the adapter shows.
         */
        List<RelationshipRequest> getResults() {
            return results;
        }
    }
}

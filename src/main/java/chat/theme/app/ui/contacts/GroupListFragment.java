/*
 * Tab fragment that lists the groups stored in Realm, sorted by name, and uses pull-to-refresh to
 * replace them with the server's list. It borrows the host ContainerActivity's floating button and
 * points it at GroupAddActivity in create mode whenever the fragment is both resumed and visible
 * to the user. Tapping a row opens GroupAddActivity with that group's id. A long press asks for
 * confirmation, deletes the group on the server, then deletes it locally. One Realm instance,
 * opened with the first view and closed in onDestroy, backs the adapter and every network
 * callback.
 */
package chat.theme.app.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.Group;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.ContainerActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static final String TAG = "GroupList";

    private RecyclerView list;
    private FloatingActionButton fab;
    private SwipeRefreshLayout refreshLayout;
    private GroupAdapter adapter;
    private ThemeChatApi api;
    private Realm realm;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_group_list, container, false);
        // Assumes the host is a ContainerActivity, since the cast would fail for any other
        // activity.
        ContainerActivity activity = (ContainerActivity) this.getActivity();

        this.list = v.findViewById(R.id.list);
        this.refreshLayout = v.findViewById(R.id.pullToRefresh);

        // Without an activity the fab stays null, and onShow skips the button setup.
        if (activity != null)
            this.fab = activity.getFab();

        this.api = ThemeChatApplication.getApi();
        // A re-created view keeps the same instance, which is closed in onDestroy.
        if (this.realm == null) this.realm = Realm.getDefaultInstance();
        this.adapter = new GroupAdapter();

        this.adapter.setHasStableIds(true);

        this.refreshLayout.setOnRefreshListener(this);
        this.list.setAdapter(this.adapter);
        this.list.setLayoutManager(new LinearLayoutManager(this.getContext()));
        Utils.enableHideFabOnScroll(list, this.fab);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return, for example after GroupAddActivity has written a group to Realm
        // and finished.
        this.adapter.notifyDataSetChanged();
        this.onShow();
    }

    /**
     * onShow checks both the visibility hint and the resumed state, so the button is rebound by
     * whichever of this call and onResume happens last.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.onShow();
    }

    private void onShow() {
        if (this.getUserVisibleHint() && this.isResumed()) {
            if (this.fab != null) {
                this.fab.setImageResource(R.drawable.ic_group_add);
                this.fab.setOnClickListener(this);
                if (!this.fab.isShown())
                    this.fab.show();
            }

            Tracker tracker = ((ThemeChatApplication) this.getActivity().getApplication()).getDefaultTracker();

            tracker.setScreenName("GroupList");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.realm.close();
    }

    /**
     * Replaces the stored groups with the server's list in one transaction. The refresh spinner is
     * stopped on both success and failure.
     */
    @Override
    public void onRefresh() {
        this.api.listGroup().enqueue(new Callback<List<Group>>() {
            @Override
            public void onResponse(Call<List<Group>> call, Response<List<Group>> response) {
                // An answer after onDestroy closed the Realm has no screen left to update.
                if (realm.isClosed()) return;
                if (response.isSuccessful()) {
                    realm.beginTransaction();
                    // Clearing all groups before copying makes groups deleted on the server
                    // disappear locally, rather than being kept by copyToRealmOrUpdate.
                    realm.delete(Group.class);
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();

                    adapter.notifyDataSetChanged();
                }
                else {
                    switch (response.code()) {
                        case 405:
                            Log.wtf(TAG, "Method not allowed");
                            break;
                        default:
                            Log.wtf(TAG, "Unknown error");
                            break;
                    }
                }

                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<Group>> call, Throwable t) {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        this.startActivity(new Intent(this.getContext(), GroupAddActivity.class));
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupHolder> {

        /**
         * Live results sorted by name. They change with each Realm write, so the later
         * notifyDataSetChanged calls only need to redraw.
         */
        private RealmResults<Group> results;

        public GroupAdapter() {
            this.results = realm.where(Group.class)
                    .sort("name")
                    .findAll();
        }

        @Override
        public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_group_list_item, parent, false);
            return new GroupHolder(v);
        }

        /**
         * The members text depends on the user count. Above 2, it is the count format, for example
         * with 5. With exactly 2, it shows both contact names when both contacts exist locally.
         * Otherwise it falls back to the server-provided users_names.
         */
        @Override
        public void onBindViewHolder(GroupHolder holder, int position) {
            Group group = this.results.get(position);
            String usersName;

            int membersCount = group.getUsers().size();

            if(membersCount > 2) {
                usersName = String.format(getString(R.string.group_list_members_format_3), membersCount);
            }
            else if(membersCount > 1) {
                Contact contact1 = realm.where(Contact.class).equalTo("id_user", group.getUsers().get(0).getVal()).findFirst();
                Contact contact2 = realm.where(Contact.class).equalTo("id_user", group.getUsers().get(1).getVal()).findFirst();

                if(contact1 != null && contact2 != null)
                    usersName = String.format(getString(R.string.group_list_members_format_2), contact1.getContactName(getResources()), contact2.getContactName(getResources()));
                else
                    usersName = group.getUsers_names();
            }
            else
                usersName = group.getUsers_names();

            holder.name.setText(group.getName());
            holder.members.setText(usersName);
        }

        @Override
        public int getItemCount() {
            return this.results.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the group id as the stable id set in onCreateView.
            return this.results.get(position).getId_group();
        }

        public RealmResults<Group> getResults() {
            return this.results;
        }

    }

    /**
     * Opens the editor in edit mode by passing the group id through EXTRA_ID.
     */
    private void onGroupClick(int position) {
        Group group = this.adapter.getResults().get(position);

        Intent intent = new Intent(this.getContext(), GroupAddActivity.class);
        intent.putExtra(GroupAddActivity.EXTRA_ID, group.getId_group());

        this.startActivity(intent);
    }

    private void onGroupLongClick(int position) {
        Group group = this.adapter.getResults().get(position);
        // The id is copied into a final local so the dialog and request callbacks can use it after
        // this method returns.
        final long id = group.getId_group();

        new MaterialDialog.Builder(getContext())
                .title(R.string.group_list_delete_title)
                .content(String.format(getString(R.string.group_list_delete_content), group.getName()))
                .positiveText(R.string.group_list_delete_positive)
                .negativeText(android.R.string.cancel)
                .positiveColor(ContextCompat.getColor(getContext(), R.color.deactivateAccount))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        api.destroyGroup(id).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // The local row is deleted only after the server confirms; on an
                                // error response the group stays listed. A refresh may have
                                // removed it already.
                                if (realm.isClosed()) return;
                                if (response.isSuccessful()) {
                                    realm.beginTransaction();
                                    // Looks the group up again by id inside the transaction
                                    // instead of reusing the object read before the dialog was
                                    // shown.
                                    Group group = realm.where(Group.class).equalTo("id_group", id).findFirst();
                                    if (group != null) group.deleteFromRealm();
                                    realm.commitTransaction();

                                    adapter.notifyDataSetChanged();
                                }
                                else {
                                    switch (response.code()) {
                                        case 405:
                                            Log.wtf(TAG, "Method not allowed");
                                            break;
                                        default:
                                            Log.wtf(TAG, "Unknown error");
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // A fragment no longer attached has no context to show it in.
                                if (getContext() != null)
                                    Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * Forwards taps and long presses by adapter position to the fragment's handlers.
     */
    private class GroupHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView name;
        TextView members;

        public GroupHolder(View v) {
            super(v);

            this.name = v.findViewById(R.id.group_name);
            this.members = v.findViewById(R.id.group_members);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            onGroupClick(this.getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            onGroupLongClick(this.getAdapterPosition());
            // Consume the long press so the click that follows it does not open the editor
            return true;
        }

    }

}

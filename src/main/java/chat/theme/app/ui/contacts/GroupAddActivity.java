/*
 * Screen for creating a group or editing an existing one by picking contacts, with the chosen user
 * ids kept in currentMembers. onCreate reads the group named by the EXTRA_ID extra from Realm and
 * seeds currentMembers with those of its users that exist as local contacts. A single RecyclerView
 * shows members first and all other contacts after them. Each tap moves a contact between the two
 * sections by editing currentMembers and re-running the adapter's queries. Saving sends the name
 * and a comma-separated id string to the API; on success the returned group is written to Realm
 * and the screen closes.
 */
package chat.theme.app.ui.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.Group;
import chat.theme.app.core.objects.RealmLong;
import chat.theme.app.core.services.ThemeChatApi;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implementing the Retrofit callback here lets the create and edit requests share one onResponse
 * and onFailure.
 */
public class GroupAddActivity extends AppCompatActivity implements retrofit2.Callback<Group> {

    /**
     * Intent extra key for the group to edit; when it is absent, idGroup falls back to -1, which
     * means create mode.
     */
    public final static String EXTRA_ID = "group_id";
    private static final String TAG = "GroupAdd";

    private RecyclerView list;
    private EditText groupName;
    private MemberAdapter adapter;
    private ThemeChatApi api;
    private Realm realm;
    /**
     * Ids of the selected users, in the order they were added. The adapter's queries and the
     * string built in save both read this list.
     */
    private List<Long> currentMembers;
    /**
     * -1 selects createGroup in save, and any other value selects editGroup.
     */
    private long idGroup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add);

        // The Realm and currentMembers must exist before the adapter is built, because the
        // MemberAdapter constructor runs updateItems, which queries through both.
        this.realm = Realm.getDefaultInstance();
        this.api = ThemeChatApplication.getApi();
        this.currentMembers = new ArrayList<>();
        this.adapter = new MemberAdapter();

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.list = this.findViewById(R.id.list);
        this.groupName = this.findViewById(R.id.group_name);

        if (toolbar != null) {
            this.setSupportActionBar(toolbar);

            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(null);
            }
        }

        this.idGroup = this.getIntent().getLongExtra(EXTRA_ID, -1);

        // Stable ids come from getItemId, which returns each contact's user id, so a row keeps its
        // identity when it moves between sections.
        this.adapter.setHasStableIds(true);

        this.list.setAdapter(this.adapter);
        this.list.setLayoutManager(new LinearLayoutManager(this));

        // Only group users that also have a local Contact row become members. For example, with
        // group users 5, 7 and 9 and contacts only for 5 and 9, currentMembers becomes [5, 9].
        if(this.idGroup != -1) {
            Group group = this.realm.where(Group.class).equalTo("id_group", this.idGroup).findFirst();
             this.groupName.setText(group.getName());

            for (RealmLong user : group.getUsers()) {
                Contact contact = this.realm.where(Contact.class).equalTo("id_user", user.getVal()).findFirst();
                if(contact != null)
                    this.currentMembers.add(contact.getId_user());
            }

        }

        // The queries are re-run here because the constructor ran them while currentMembers was
        // still empty.
        this.adapter.updateItems();

        Tracker tracker = ((ThemeChatApplication) this.getApplication()).getDefaultTracker();

        tracker.setScreenName("GroupAdd");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with Realm.getDefaultInstance() in onCreate.
        this.realm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_group_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.menu_save:
                this.save();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks that the trimmed name is not empty and that at least two members are selected; either
     * failure shows a toast and sends nothing.
     */
    private void save() {
        String name = this.groupName.getText().toString().trim();

        if(name.isEmpty()) {
            Toast.makeText(this.getContext(), R.string.group_add_name_error, Toast.LENGTH_LONG).show();
            return;
        }

        if(this.currentMembers.size() < 2) {
            Toast.makeText(this.getContext(), R.string.group_add_members_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Joins the ids with commas and no trailing separator; for example, [12, 40, 7] becomes
        // "12,40,7".
        String members = "";
        for(int i =0 ; i < this.currentMembers.size(); i++) {
            members += String.valueOf(this.currentMembers.get(i));
            if(i != (this.currentMembers.size() - 1))
                members += ",";
        }

        if (idGroup == -1)
            this.api.createGroup(name, members).enqueue(this);
        else
            this.api.editGroup(this.idGroup, name, members).enqueue(this);
    }

    /**
     * On success, copyToRealmOrUpdate replaces any stored group with the same primary key, so an
     * edit overwrites the local row. Of the error codes, only 405 is logged, and the screen stays
     * open in every error case.
     */
    @Override
    public void onResponse(Call<Group> call, Response<Group> response) {
        // An answer after onDestroy closed the Realm has no screen left to update.
        if (this.realm.isClosed()) return;
        if (response.isSuccessful()) {
            this.realm.beginTransaction();
            this.realm.copyToRealmOrUpdate(response.body());
            this.realm.commitTransaction();
            this.finish();
        } else {
            switch (response.code()) {
                case 405:
                    Log.wtf(TAG, "Method not allowed");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onFailure(Call<Group> call, Throwable t) {
        Toast.makeText(this.getContext(), R.string.network_error, Toast.LENGTH_LONG).show();
    }

    /**
     * The view type at the tapped position tells whether the contact is a member or not. A member
     * is removed from currentMembers and any other contact is added. The queries are then re-run,
     * and the row is moved to its new place in the re-sorted sections.
     */
    private void onContactClicked(int position) {
        Contact contact;

        if (this.adapter.getItemViewType(position) == MemberAdapter.TYPE_GROUP_MEMBER) {
            contact = this.adapter.getGroupMembers().get(position);
            // index is an int, so remove(int) removes by position rather than looking for a
            // matching object.
            int index = this.currentMembers.indexOf(contact.getId_user());
            if (index != -1)
                this.currentMembers.remove(index);
            this.adapter.notifyItemChanged(position);
        } else {
            // Contact rows start after the member rows, so the member count is subtracted to index
            // into contacts.
            contact = this.adapter.getContacts().get(position - this.adapter.getGroupMembers().size());
            this.currentMembers.add(contact.getId_user());
        }

        this.adapter.updateItems();

        // The new position is looked up in the refreshed results. For example, with members [A, B]
        // and contacts [C, D, E], tapping C at position 2 yields members [A, B, C], so C's new
        // position is members.indexOf(C), which is 2.
        int newPosition;
        if (this.adapter.getContacts().indexOf(contact) != -1)
            newPosition = this.adapter.getContacts().indexOf(contact) + this.adapter.getGroupMembers().size();
        else
            newPosition = this.adapter.getGroupMembers().indexOf(contact);

        this.adapter.notifyItemMoved(position, newPosition);
        // Every row is rebound because the subheader shows only on the first row of each section,
        // and those rows change when the section sizes change.
        this.adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    private Context getContext() {
        return this;
    }

    /**
     * Reuses the contact list row layout with the online indicator hidden, and forwards clicks by
     * adapter position.
     */
    private class MemberHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView username;
        ImageView image;
        ImageView selected;
        RelativeLayout subheaderLayout;
        TextView subheader;

        public MemberHolder(View itemView) {
            super(itemView);

            this.name = itemView.findViewById(R.id.contact_name);
            this.username = itemView.findViewById(R.id.contact_username);
            this.image = itemView.findViewById(R.id.contact_image);
            this.selected = itemView.findViewById(R.id.contact_favorite);
            ImageView online = itemView.findViewById(R.id.contact_online);
            this.subheaderLayout = itemView.findViewById(R.id.contact_subheader_layout);
            this.subheader = itemView.findViewById(R.id.contact_subheader);

            online.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            onContactClicked(this.getAdapterPosition());
        }
    }

    /**
     * Presents two live RealmResults as one list: positions 0 to m-1 are members and positions
     * from m onward are contacts, where m is the member count.
     */
    private class MemberAdapter extends RecyclerView.Adapter<MemberHolder> {

        public static final int TYPE_GROUP_MEMBER = 0;
        public static final int TYPE_CONTACT = 1;

        /**
         * A single CircleTransform instance is shared by every image load in this adapter.
         */
        private Transformation circleTransform = new CircleTransform();
        private RealmResults<Contact> contacts;
        private RealmResults<Contact> groupMembers;

        public MemberAdapter() {
            this.updateItems();
        }

        public void updateItems() {
            Long[] currentMemberIds = currentMembers.toArray(new Long[currentMembers.size()]);

            RealmQuery<Contact> groupMembersQuery = realm.where(Contact.class);
            RealmQuery<Contact> contactsQuery = realm.where(Contact.class);

            // With no members, the members query matches id_user -1, giving an empty section
            // unless a contact has that id, and the contacts query takes every contact.
            if(currentMembers.size() != 0) {
                // The members query uses in(), and the contacts query uses its negation with the
                // same ids, so each contact lands in exactly one section. Both sort by first name,
                // then last name.
                this.groupMembers = groupMembersQuery.in("id_user", currentMemberIds)
                        .sort("first_name", Sort.ASCENDING, "last_name", Sort.ASCENDING)
                        .findAll();
                this.contacts = contactsQuery.not().in("id_user", currentMemberIds)
                        .sort("first_name", Sort.ASCENDING, "last_name", Sort.ASCENDING)
                        .findAll();
            }
            else {
                this.groupMembers = groupMembersQuery.equalTo("id_user", -1)
                        .sort("first_name", Sort.ASCENDING, "last_name", Sort.ASCENDING)
                        .findAll();
                this.contacts = contactsQuery.sort("first_name", Sort.ASCENDING, "last_name", Sort.ASCENDING).findAll();
            }

        }

        @Override
        public int getItemViewType(int position) {
            if (position >= this.groupMembers.size())
                return TYPE_CONTACT;

            return TYPE_GROUP_MEMBER;
        }

        @Override
        public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contact_list_item, parent, false);
            return new MemberHolder(view);
        }

        @Override
        public void onBindViewHolder(MemberHolder holder, int position) {
            Contact contact;

            // A subheader appears on the first contact row and on row 0 of the members. For
            // example, with 2 members, position 2 is contacts[0] and shows the contacts header;
            // position 3 hides it.
            if (position >= this.groupMembers.size()) {
                contact = this.contacts.get(position - this.groupMembers.size());
                if (position - this.groupMembers.size() == 0) {
                    holder.subheaderLayout.setVisibility(View.VISIBLE);
                    holder.subheader.setText(R.string.group_add_members_header);
                }
                else
                    holder.subheaderLayout.setVisibility(View.GONE);
            }
            else {
                contact = this.groupMembers.get(position);
                if (position == 0) {
                    holder.subheaderLayout.setVisibility(View.VISIBLE);
                    holder.subheader.setText(R.string.chat_members_header_1);
                }
                else
                    holder.subheaderLayout.setVisibility(View.GONE);
            }

            holder.name.setText(contact.getContactName(getResources()));
            holder.username.setText(Contact.usernameFormat(getResources(), contact.getUsername()));

            // Loads the avatar resized to 48dp square, center-cropped and clipped to a circle.
            Picasso.with(getContext()).load(contact.getImage())
                    .resize(
                            Utils.dptopx(getResources(), 48),
                            Utils.dptopx(getResources(), 48))
                    .centerCrop()
                    .transform(this.circleTransform)
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            return this.contacts.size() + this.groupMembers.size();
        }

        /**
         * Returns the user id, which is what makes the stable ids set in onCreate hold across
         * moves.
         */
        @Override
        public long getItemId(int position) {
            if (this.getItemViewType(position) == MemberAdapter.TYPE_GROUP_MEMBER)
                return this.groupMembers.get(position).getId_user();
            else
                return this.contacts.get(position - this.groupMembers.size()).getId_user();
        }

        public RealmResults<Contact> getContacts() {
            return this.contacts;
        }

        public RealmResults<Contact> getGroupMembers() {
            return this.groupMembers;
        }

    }
}

/*
 * Shows the blocked users stored in Realm, sorted by first and then last name, and lets the user
 * unblock one. Pull-to-refresh, and the first view when the local table is empty, fetch the list
 * from the server and replace the whole BlockedContact table in one transaction. The adapter reads
 * a live RealmResults query, so after the commit notifyDataSetChanged only has to rebind rows.
 * Tapping a row asks for confirmation, calls the unblock endpoint and then refreshes again.
 * Whenever the fragment is both visible and resumed, the host's fab is hidden and a screen view is
 * sent.
 */
package chat.theme.app.ui.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.BlockedContact;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.ContainerActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlockedContactListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
  private static final String TAG = "GroupList";
  /**
   * Taken from the ContainerActivity host; it stays null if no activity is attached when the view
   * is created.
   */
  private FloatingActionButton fab;
  private CoordinatorLayout mainLayout;

  private SwipeRefreshLayout refreshLayout;
  private ThemeChatApi api;
  /**
   * Shared by the adapter's query and the refresh callback, and closed in onDestroy.
   */
  private Realm realm;
  private BlockedContactAdapter adapter;

  @Override
  @Nullable
  public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
      @Nullable final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_blocked_contact_list, container, false);

    // The host is cast to ContainerActivity, which supplies the snackbar anchor and the fab.
    ContainerActivity activity = (ContainerActivity) getActivity();

    RecyclerView recyclerView = view.findViewById(R.id.list);
    refreshLayout = view.findViewById(R.id.pullToRefresh);

    if (activity != null) {
      mainLayout = activity.getMainLayout();
      fab = activity.getFab();
    }

    api = ThemeChatApplication.getApi();
    // A re-created view keeps the same instance, which is closed in onDestroy.
    if (realm == null) realm = Realm.getDefaultInstance();

    adapter = new BlockedContactAdapter();
    adapter.setHasStableIds(true);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    refreshLayout.setOnRefreshListener(this);

    // A fetch runs on its own only when nothing is stored. Otherwise the stored rows show at once,
    // and new data waits for a pull.
    if (realm.where(BlockedContact.class).count() == 0) {
      onRefresh();
    }

    return view;
  }

  @Override public void onResume() {
    super.onResume();
    // Visibility and resume can arrive in either order, so both callbacks run onShow, and its
    // check passes only after both have happened.
    onShow();
  }

  @Override public void setUserVisibleHint(final boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    onShow();
  }


  private void onShow() {
    // Both conditions are required: a visibility hint can arrive before the fragment is resumed,
    // or after it.
    if (getUserVisibleHint() && isResumed()) {
      if (fab != null) fab.hide();
      Tracker tracker = ((ThemeChatApplication) getActivity().getApplication()).getDefaultTracker();
      tracker.setScreenName(TAG);
      tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Closing ends the adapter's live results as well, and for that reason the refresh callback
    // checks isClosed before using realm.
    realm.close();
  }

  @Override public void onRefresh() {
    api.listBlockedContact().enqueue(new Callback<List<BlockedContact>>() {
      @Override public void onResponse(@NonNull final Call<List<BlockedContact>> call,
          @NonNull final Response<List<BlockedContact>> response) {
        // An answer after onDestroy closed the Realm has no screen left to update.
        if (realm.isClosed()) return;
        if (response.isSuccessful()) {
          // Delete and copy share one transaction, so users no longer blocked on the server
          // disappear, and no commit ever leaves the table empty in between.
          realm.beginTransaction();
          realm.delete(BlockedContact.class);
          realm.copyToRealmOrUpdate(response.body());
          realm.commitTransaction();
          // The live results already contain the committed rows; this only tells RecyclerView to
          // rebind.
          adapter.notifyDataSetChanged();
        } else {
          // Error codes are only logged, and the stored list stays as it was.
          switch (response.code()) {
            case 405:
              Log.wtf(TAG, "Method not allowed");
              break;
            default:
              Log.wtf(TAG, "Unknown error");
          }
        }
        // The spinner stops for any HTTP answer, success or error.
        refreshLayout.setRefreshing(false);
      }

      @Override public void onFailure(@NonNull final Call<List<BlockedContact>> call, @NonNull final Throwable t) {
        Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
        refreshLayout.setRefreshing(false);
      }
    });
  }

  private void onBlockedContactClicked(final int index) {
    final Context context = getContext();
    if (context == null) return;

    // getAdapterPosition returns NO_POSITION, which is -1, while the row is being re-laid out, so
    // that tap is dropped.
    if (index < 0) return;
    final RealmResults<BlockedContact> blocked = adapter.getResults();
    final BlockedContact contact = blocked.get(index);
    final String contactName = Contact.getContactName(getResources(), contact);
    new MaterialDialog.Builder(getContext())
        .title(R.string.blocked_contact_remove_title)
        .content(String.format(getString(R.string.blocked_contact_remove_content), contactName))
        .positiveColorRes(R.color.checkUsernameNotAvailable)
        .positiveText(R.string.blocked_contact_remove_positive)
        .negativeText(android.R.string.cancel)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override public void onClick(@NonNull final MaterialDialog dialog, @NonNull final DialogAction which) {
            // The request uses the user id of the contact read when the dialog was opened.
            api.removeBlockedContact(contact.getId_user()).enqueue(new Callback<ResponseBody>() {
              @Override
              public void onResponse(@NonNull final Call<ResponseBody> call,
                  @NonNull final Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                  // Instead of removing the row locally, the whole list is downloaded again, so
                  // the screen shows the server's list.
                  onRefresh();
                } else {
                  switch (response.code()) {
                    // A 403 also triggers a refresh, bringing the local list back in line with the
                    // server.
                    case 403:
                      onRefresh();
                      break;
                    case 405:
                      Log.wtf(TAG, "Method not allowed");
                      break;
                    default:
                      Log.wtf(TAG, "Unknown error");
                  }
                }
              }

              @Override public void onFailure(@NonNull final Call<ResponseBody> call, @NonNull final Throwable t) {
                // After a network failure the list is not refreshed.
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
              }
            });
          }
        }).show();
  }

  private class BlockedContactAdapter extends RecyclerView.Adapter<BlockedContactHolder> {
    private Transformation circleTransform;
    private RealmResults<BlockedContact> results;

    BlockedContactAdapter() {
      circleTransform = new CircleTransform();
      // Sorted by first_name and then last_name, ascending; findAll returns live results that
      // update after each commit made through this Realm.
      results = realm.where(BlockedContact.class).sort("first_name", Sort.ASCENDING, "last_name", Sort.ASCENDING).findAll();
    }

    @Override @NonNull public BlockedContactHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contact_list_item, parent, false);
      return new BlockedContactHolder(view);
    }

    @Override public void onBindViewHolder(@NonNull final BlockedContactHolder holder, final int position) {
      BlockedContact contact = results.get(position);
      // A null entry binds nothing, so the holder keeps whatever it showed before.
      if (contact == null) return;

      holder.name.setText(Contact.getContactName(getResources(), contact));
      holder.username.setText(Contact.usernameFormat(getResources(), contact.getUsername()));
      Picasso.with(getContext()).load(contact.getImage())
          .resize(Utils.dptopx(getResources(), 48), Utils.dptopx(getResources(), 48)).centerCrop()
          .transform(circleTransform).into(holder.image);
    }

    @Override public int getItemCount() {
      return results.size();
    }

    @Override public long getItemId(final int position) {
      BlockedContact contact = results.get(position);
      // A missing object gets NO_ID; otherwise the user id serves as the stable id.
      if (contact == null) return RecyclerView.NO_ID;

      return contact.getId_user();
    }

    public RealmResults<BlockedContact> getResults() {
      return results;
    }
  }

  private class BlockedContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView name;
    TextView username;
    ImageView image;
    ImageView selected;

    BlockedContactHolder(View view) {
      super(view);

      name = view.findViewById(R.id.contact_name);
      username = view.findViewById(R.id.contact_username);
      image = view.findViewById(R.id.contact_image);
      selected = view.findViewById(R.id.contact_favorite);

      ImageView online = view.findViewById(R.id.contact_online);
      // The layout's online indicator is hidden for every blocked contact.
      online.setVisibility(View.GONE);

      // The whole row takes the click, and the click opens the unblock dialog through
      // onBlockedContactClicked.
      view.setOnClickListener(this);
    }

    @Override public void onClick(final View view) {
      onBlockedContactClicked(getAdapterPosition());
    }
  }
}

/*
 * Lets the user search for other users and send one of them a contact request. Typing in the
 * action-bar SearchView schedules a server search after a one-second pause, and submitting
 * searches at once. Both paths record the text in currentQuery, and onResponse fills the adapter
 * only when the answer carries that latest query. The activity is also the row click listener: a
 * row's add button reaches onItemClick, which posts the relationship request and, on success,
 * marks that result pending so its row is redrawn with the pending label. The empty view is
 * switched on or off each time the list asks the adapter for its size.
 */
package chat.theme.app.ui.contactadd;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.SearchedContact;
import chat.theme.app.core.services.ThemeChatApi;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContactAddActivity extends AppCompatActivity
    implements SearchView.OnQueryTextListener, Callback<List<SearchedContact>>, AdapterView.OnItemClickListener {
  private static final String TAG = "ContactAdd";
  /**
   * Quiet time after the last keystroke before a search is sent; every new keystroke restarts it.
   */
  private static final long DELAY = 1000; // milliseconds
  private CoordinatorLayout mainLayout;
  private RecyclerView list;
  private LinearLayout emptyLayout;
  private SearchView searchView;
  private ThemeChatApi api;
  private Realm realm;
  /**
   * Text of the most recently sent search; onResponse discards any answer whose query parameter
   * differs from it.
   */
  private String currentQuery;
  private ContactAddAdapter adapter;
  /**
   * A new Timer is made on each keystroke because a cancelled Timer cannot schedule further tasks.
   */
  private Timer timer = new Timer();
  /**
   * Built once here; it is shown while a contact request is in flight and hidden by either
   * callback of that request.
   */
  private MaterialDialog progressDialog;

  @Override
  protected void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_contact_add);

    api = ThemeChatApplication.getApi();
    mainLayout = findViewById(R.id.main_content);
    list = findViewById(R.id.list);
    emptyLayout = findViewById(R.id.empty);

    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setTitle(null);
    }
    list.setLayoutManager(new LinearLayoutManager(this));
    adapter = new ContactAddAdapter(this);
    // Stable ids come from getItemId, which returns the result's user id, so rows keep their
    // identity across notifyDataSetChanged.
    adapter.setHasStableIds(true);
    list.setAdapter(adapter);

    progressDialog = new MaterialDialog.Builder(ContactAddActivity.this)
        .content(R.string.contact_add_loading)
        .progress(true, 0)
        .build();

    Tracker tracker = ((ThemeChatApplication) getApplication()).getDefaultTracker();
    tracker.setScreenName(TAG);
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    if (realm != null) realm.close();
    // Dismissing here stops the dialog window from outliving the activity when a request is still
    // pending.
    progressDialog.dismiss();
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.activity_contact_add, menu);
    SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
    searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    searchView.setIconifiedByDefault(true);
    // The search field opens already expanded so the user can type at once, and the magnifier
    // button is then hidden.
    searchView.setIconified(false);
    searchView.setOnQueryTextListener(this);
    // Lets the expanded field stretch across the whole toolbar.
    searchView.setMaxWidth(Integer.MAX_VALUE);
    ImageView icon = searchView.findViewById(R.id.search_button);
    icon.setVisibility(View.GONE);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onNewIntent(final Intent intent) {
    // The new intent is only logged: it is not stored with setIntent and its query is not
    // searched.
    Log.w(TAG, "onNewIntent");
  }

  @Override
  public boolean onQueryTextSubmit(final String query) {
    Log.i(TAG, "onQueryTextSubmit : query=" + query);
    Call<List<SearchedContact>> call = api.searchContact(query);
    // Set before enqueue, so the check in onResponse already expects this query.
    currentQuery = query;
    call.enqueue(this);
    return true;
  }

  @Override
  public boolean onQueryTextChange(final String newText) {
    // Cancelling drops the search scheduled for the previous text. Typing "ab" quickly cancels the
    // task for "a", and only "ab" is searched one second after the last key.
    if (timer != null) timer.cancel();
    // Clearing the field cancels any pending search and leaves the current results on screen.
    if (newText.length() > 0) {
      // Debounce: search only once typing has paused for DELAY
      timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // TimerTask runs on the Timer's background thread, so the work moves to the UI thread,
          // where submit and the response callbacks also read and write currentQuery.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Call<List<SearchedContact>> call = api.searchContact(newText);
              currentQuery = newText;
              call.enqueue(ContactAddActivity.this);
            }
          });
        }
      }, DELAY);
    }

    // Returning false lets the SearchView keep its default handling of text changes.
    return false;
  }

  /* Server request */

  @Override
  public void onResponse(final Call<List<SearchedContact>> call, final Response<List<SearchedContact>> response) {
    // Only the answer to the latest query is shown; an older one that answers last is dropped.
    if (!currentQuery.equals(call.request().url().queryParameter("query"))) return;
    if (response.isSuccessful()) {
      // The list is cleared and refilled in place because the adapter and onItemClick both read
      // this same list through getResults.
      adapter.getResults().clear();
      for (SearchedContact contact : response.body()) {
        adapter.getResults().add(contact);
      }
      adapter.notifyDataSetChanged();
    } else {
      // Only 405 is logged; any other error code leaves the previous results on screen without a
      // message.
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
  public void onFailure(final Call<List<SearchedContact>> call, final Throwable t) {
    // A failed search leaves the earlier results in place, and unlike onResponse this path does
    // not compare against currentQuery.
    Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();

  }

  /* List item click listener */

  @Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    // A row being rebuilt has no position yet, and the tap is dropped.
    if (position == RecyclerView.NO_POSITION) return;
    if (realm == null) realm = Realm.getDefaultInstance();
    progressDialog.show();
    // The callback changes this same object, which is the list element bound at position.
    SearchedContact contact = adapter.getResults().get(position);
    api.requestContactRelationship(contact.getIdUser()).enqueue(new Callback<Void>() {
      @Override public void onResponse(final Call<Void> call, final Response<Void> response) {
        progressDialog.hide();
        if (response.isSuccessful()) {
          // With the status set to pending, onBindViewHolder hides the add button and shows the
          // pending label when notifyItemChanged rebinds the row.
          contact.setStatus("pending");
          adapter.notifyItemChanged(position);
          new MaterialDialog.Builder(getContext())
              .title(R.string.contact_add_invite_success_title)
              .content(R.string.contact_add_invite_confirmation)
              .positiveText(R.string.close)
              .show();
        } else {
          // Codes not listed here, such as 401, close the progress dialog without any message.
          switch (response.code()) {
            case 400:
              // The request is not formatted correctly
              Log.wtf(TAG, "The request is not formatted correctly");
              break;
            case 403:
              new MaterialDialog.Builder(getContext())
                  .title(R.string.contact_add_invite_error_title)
                  .content(R.string.contact_add_invite_error_content)
                  .positiveText(R.string.close)
                  .show();
              break;
            case 404:
              // The username sent does not exist
              Log.wtf(TAG, "The username sent does not exist");
              break;
            case 405:
              Log.wtf(TAG, "Method not allowed");
              break;
            case 500:
              new MaterialDialog.Builder(getContext())
                  .title(R.string.server_error_title)
                  .content(R.string.server_error_content)
                  .positiveText(R.string.close)
                  .show();
              break;
          }
        }
      }

      @Override public void onFailure(final Call<Void> call, final Throwable t) {
        progressDialog.hide();
        Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Gives the anonymous callbacks a Context for building dialogs, since inside them this is the
   * callback, not the activity.
   */
  private Context getContext() {
    return this;
  }

  /* UI Components */

  private class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    TextView name;
    TextView username;
    ImageView image;
    Button addButton;
    TextView pendingText;
    /**
     * Set to the activity, passed down through ContactAddAdapter.
     */
    AdapterView.OnItemClickListener listener;

    public ContactHolder(View view, AdapterView.OnItemClickListener listener) {
      super(view);
      name = view.findViewById(R.id.contact_name);
      username = view.findViewById(R.id.contact_username);
      image = view.findViewById(R.id.contact_image);
      addButton = view.findViewById(R.id.contact_add_invite);
      pendingText = view.findViewById(R.id.contact_add_pending);
      this.listener = listener;
      // Only the add button takes clicks; a row whose button is hidden, either pending or of
      // another status, cannot start a request.
      if (addButton != null) addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
      // Turns the RecyclerView click into the AdapterView signature with a null parent.
      // getAdapterPosition returns NO_POSITION while the row is being re-laid out.
      if (listener != null) listener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
    }
  }

  private class ContactAddAdapter extends RecyclerView.Adapter<ContactHolder> {
    private List<SearchedContact> results;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * One circle transform is shared by every row's image request.
     */
    private CircleTransform circleTransform;

    public ContactAddAdapter(AdapterView.OnItemClickListener itemClickListener) {
      results = new ArrayList<>();
      this.itemClickListener = itemClickListener;
      circleTransform = new CircleTransform();
    }

    @Override
    public ContactHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_contact_add_item, parent, false);
      return new ContactHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(final ContactHolder holder, final int position) {
      try {
        SearchedContact contact = results.get(position);
        holder.name.setText(Contact.getContactName(getResources(), contact.getFirstName(), contact.getLastName(), contact.getCompany()));
        if (contact.getUsername() != null) {
          holder.username.setText(Contact.usernameFormat(getResources(), contact.getUsername()));
        } else {
          holder.username.setText("");
        }

        // The avatar is resized to a 48dp square, converted to pixels for the screen density,
        // centre-cropped and then cut to a circle.
        Picasso.with(ContactAddActivity.this).load(contact.getImage())
            .resize(Utils.dptopx(getResources(), 48), Utils.dptopx(getResources(), 48)).centerCrop()
            .transform(circleTransform).into(holder.image);

        // "not_contact" shows the add button, "pending" shows the pending label, and any other
        // status hides both.
        switch (contact.getStatus()) {
          case "not_contact":
            holder.addButton.setVisibility(View.VISIBLE);
            holder.pendingText.setVisibility(View.GONE);
            break;
          case "pending":
            holder.addButton.setVisibility(View.GONE);
            holder.pendingText.setVisibility(View.VISIBLE);
            break;
          default:
            holder.addButton.setVisibility(View.GONE);
            holder.pendingText.setVisibility(View.GONE);
            break;
        }
      } catch (IndexOutOfBoundsException e) {
        // A position past the end of the results gives a snackbar instead of a crash, and the row
        // keeps its old content.
        Snackbar.make(mainLayout, R.string.chat_list_error_index, Snackbar.LENGTH_LONG).show();
      }
    }

    @Override
    public int getItemCount() {
      // RecyclerView calls this on each layout pass, so the empty view follows the results. Before
      // any search the count is 0 and the empty view shows.
      int count = results.size();
      if (count == 0) {
        emptyLayout.setVisibility(View.VISIBLE);
      } else {
        emptyLayout.setVisibility(View.GONE);
      }
      return count;
    }


    @Override
    public long getItemId(final int position) {
      // The stable id is the same user id that onItemClick sends in requestContactRelationship.
      return results.get(position).getIdUser();
    }

    public List<SearchedContact> getResults() {
      return results;
    }
  }
}

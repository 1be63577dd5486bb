/*
 * Shows the signed-in user's name, username and photo above a set of settings rows, each opening
 * another screen, a dialog or the system app-details page. onCreateView injects api and
 * internalPreferences before binding the views. onResume first paints the profile cached in those
 * preferences, then fetches a fresh profile; a successful response is written back under the same
 * keys and the screen is painted again from them. setupUserData is the only method that copies the
 * cache into views, and it reposts itself to the UI thread when called from another thread. The
 * password dialog allows confirming only while text is entered and sends the new password through
 * the application-wide API.
 */
package chat.theme.app.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.AboutActivity;
import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.contacts.InviteFriendsActivity;
import chat.theme.app.ui.profile.ProfileActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import dagger.android.support.AndroidSupportInjection;

import javax.inject.Inject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends Fragment {

    /**
     * Filled by ButterKnife in onCreateView and null until then; setupUserData writes the cached
     * profile into them.
     */
    @BindView(R.id.settings_profile_image) protected ImageView userImage;
    @BindView(R.id.settings_profile_name) protected TextView userFullNameView;
    @BindView(R.id.settings_profile_username) protected TextView usernameView;

    /**
     * Set by AndroidSupportInjection inside onCreateView. onResume and setupUserData rely on these
     * fields, and onResume runs only after the view has been created.
     */
    @Inject ThemeChatApi api;
    /**
     * Serves as the local cache of the user's profile under short keys such as "ufname" and
     * "uimage", rewritten after each successful profile fetch.
     */
    @Inject SharedPreferences internalPreferences;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Injection runs here rather than in onAttach, so api and internalPreferences can be used
        // only once the view exists.
        AndroidSupportInjection.inject(this);

        ButterKnife.bind(this, view);

        return view;
    }

    /**
     * Nine row ids share this handler. An id listed in the annotation but missing from the switch
     * would be bound yet do nothing when clicked.
     */
    @OnClick({R.id.settings_profile, R.id.settings_about, R.id.settings_password, R.id.settings_logout, R.id.settings_invite, R.id.settings_requests, R.id.settings_groups, R.id.settings_blocked, R.id.settings_system_settings})
    public void onSectionsClick(View view) {
        // A click that arrives after the fragment has detached has no Context, so the method
        // returns before building intents or dialogs.
        Context context = getContext();
        if (context == null)
            return;

        Intent intent;

        switch (view.getId()) {

            case R.id.settings_profile:
                intent = new Intent(context, ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.settings_about:
                intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.settings_password:
                // The field masks the text and turns off suggestions. alwaysCallInputCallback
                // makes the input callback run on every edit instead of only on submit, which
                // keeps the button state in step with the field.
                new MaterialDialog
                        .Builder(context)
                        .content(R.string.password_title)
                        .positiveText(R.string.password_positive)
                        .negativeText(R.string.cancel)
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                        .alwaysCallInputCallback()
                        .input(null, null, (dialog, input) -> {
                            // The positive button is only enabled while a password is entered
                            if (input.length() == 0) {
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                            } else {
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                            }
                        })
                        // Nothing is typed yet, so the positive button starts disabled.
                        .showListener(dialog -> ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).setEnabled(false))
                        .onPositive((dialog, which) -> {
                            // Read straight from the field when the user confirms. The button is
                            // enabled only for non-empty input, so at least one character is sent,
                            // but the text is not trimmed, so a password of only spaces is sent as
                            // typed.
                            String newPassword = dialog.getInputEditText().getText().toString();
                            changePassword(newPassword);
                        })
                        .show();
                break;
            case R.id.settings_logout:
                // Confirming passes the application Context to Utils.logOut; cancelling only
                // closes the dialog.
                new MaterialDialog
                        .Builder(context)
                        .content(R.string.logout_title)
                        .positiveText(R.string.logout_positive)
                        .negativeText(R.string.logout_negative)
                        .onPositive((dialog, which) -> Utils.logOut(getContext().getApplicationContext()))
                        .show();
                break;
            case R.id.settings_invite:
                intent = new Intent(context, InviteFriendsActivity.class);
                startActivity(intent);
                break;

            case R.id.settings_requests:
                intent = new Intent(context, ContainerActivity.class);
                // The three ContainerActivity rows differ only in the ChildFragment value stored
                // under "extra_fragment".
                intent.putExtra("extra_fragment", ContainerActivity.ChildFragment.contactRequests);
                startActivity(intent);
                break;

            case R.id.settings_groups:
                intent = new Intent(context, ContainerActivity.class);
                intent.putExtra("extra_fragment", ContainerActivity.ChildFragment.groups);
                startActivity(intent);
                break;

            case R.id.settings_blocked:
                intent = new Intent(context, ContainerActivity.class);
                intent.putExtra("extra_fragment", ContainerActivity.ChildFragment.blocked);
                startActivity(intent);
                break;

            case R.id.settings_system_settings:
                // Opens the platform's app-details page for this app. The URI takes the form
                // package:<package name>, built from the "package" scheme and this app's package
                // name.
                intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from ProfileActivity or another screen shows the
        // cached data at once and then fetches it again.
        loadUserInformation(api);
    }

    private void loadUserInformation(final ThemeChatApi api) {
        // Painting before the request shows cached values right away; the network result replaces
        // them later.
        setupUserData();
        api.retrieveProfile().enqueue(new Callback<Contact>() {
            @Override
            public void onResponse(@NonNull Call<Contact> call, @NonNull Response<Contact> response) {
                // An unsuccessful response or a network failure leaves both the cache and the
                // screen as they were.
                if (response.isSuccessful()) {
                    Contact contact = response.body();

                    // Stores every profile field: "uid" as a long and the rest as strings.
                    // setupUserData reads back "ufname", "ulname", "ucompany", "username" and
                    // "uimage".
                    SharedPreferences.Editor editor = internalPreferences.edit();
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
                    // commit writes synchronously and returns whether the write succeeded. The
                    // view is painted again only on success, so a failed write leaves the earlier
                    // display in place.
                    if(editor.commit()) {
                        setupUserData();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<Contact> call, @NonNull Throwable t) {
            }
        });
    }

    private void setupUserData() {
        // The profile callback can arrive after the fragment has detached; this check keeps
        // getResources() and the bound views from being used with no host.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        // Views may be changed only on the main thread. From any other thread the method reposts
        // itself through runOnUiThread and runs all its checks again there.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            String firstName = internalPreferences.getString("ufname", null);
            String lastName = internalPreferences.getString("ulname", null);
            String company = internalPreferences.getString("ucompany", null);
            // Any of the three parts may be null when nothing has been cached yet;
            // Contact.getContactName receives them as they are.
            userFullNameView.setText(Contact.getContactName(getResources(), firstName, lastName, company));
            usernameView.setText(Contact.usernameFormat(getResources(), internalPreferences.getString("username", "")));

            // Loads the cached image into a 72 dp square, converted to pixels by Utils.dptopx and
            // cropped to a circle by CircleTransform. If the load fails, user_default is shown
            // instead.
            Picasso.with(getActivity().getApplicationContext())
                    .load(internalPreferences.getString("uimage", null))
                    .error(R.drawable.user_default)
                    .resize(Utils.dptopx(getResources(), 72), Utils.dptopx(getResources(), 72))
                    .transform(new CircleTransform())
                    .into(userImage);
        }
        else {
            getActivity().runOnUiThread(this::setupUserData);
        }
    }

    private void changePassword(String newPassword) {
        // Uses ThemeChatApplication.getApi() rather than the injected api field. Success opens a
        // confirmation dialog, an unsuccessful response shows an error toast, and a network
        // failure shows a network-error toast.
        ThemeChatApplication.getApi().changeProfilePassword(newPassword).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // The response can outlive the fragment. Without a Context no dialog or toast can
                // be built, so the result is dropped.
                if (getContext() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    new MaterialDialog
                            .Builder(getContext())
                            .title(R.string.password_changed_successfully)
                            .positiveText(R.string.close)
                            .show();
                } else {
                    Toast.makeText(getContext(), R.string.password_changed_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull  Call<ResponseBody> call, @NonNull Throwable t) {
                if (getContext() == null) {
                    return;
                }
                Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}

/*
 * Shows and edits the logged-in user's profile: onCreate binds the views, fills them from the
 * stored Contact through a SharedPreferences-backed repository, and wires a delete-account
 * confirmation dialog. onClick validates the name and email fields and sends an update, while
 * onActivityResult uploads a picked picture, converting non-JPEG files first. Both successful
 * responses store the returned Contact in the repository and then run setupData again so the views
 * show it. The picture flow runs from onChoosePicture through a storage permission request when
 * needed to the picker and onActivityResult, with request codes 556 and REQUEST_GET_IMAGE tying
 * those steps together.
 */
package chat.theme.app.ui.profile;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.ColorFilterTransformation;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.repositories.LoggedUserRepository;
import chat.theme.app.core.repositories.SharedPreferencesLoggedUserRepository;
import chat.theme.app.core.services.ThemeChatApi;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Log tag, and also the screen name reported to the analytics tracker in onCreate.
     */
    private static final String TAG = "Profile";

    /**
     * Created in onCreate over the "internal_preferences" file; setupData reads the logged user
     * from it and both update responses write the returned Contact back to it.
     */
    private LoggedUserRepository loggedUserRepository;

    private ImageView backImage;
    private TextInputEditText firstNameView;
    private TextInputEditText lastNameView;
    private TextInputEditText emailPersonalView;
    private TextInputEditText phonePersonalView;
    private TextInputEditText usernameView;
    private Button deactivateAccountButton;
    /**
     * Assigned at the end of onCreate; the delete dialog's lambda and the update and upload calls
     * read it only later, from user actions, so it is set by then.
     */
    private ThemeChatApi api;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        mainLayout = findViewById(R.id.main_content);
        Toolbar toolbar = findViewById(R.id.toolbar);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        backImage = findViewById(R.id.backdrop);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Private to this app; ProfileUpdateCallback writes to this same file by name.
        SharedPreferences sharedPreferences = getSharedPreferences("internal_preferences", MODE_PRIVATE);
        loggedUserRepository = new SharedPreferencesLoggedUserRepository(sharedPreferences);

        firstNameView = findViewById(R.id.profile_first_name);
        lastNameView = findViewById(R.id.profile_last_name);
        emailPersonalView = findViewById(R.id.profile_email);
        phonePersonalView = findViewById(R.id.profile_phone);
        usernameView = findViewById(R.id.profile_username);
        deactivateAccountButton = findViewById(R.id.profile_deactivate_account);

        firstNameView.setActivated(false);

        // Runs only after the views and the repository above are set, since it fills those views
        // from that repository.
        setupData();

        collapsingToolbarLayout.setTitle(getString(R.string.profile_title));

        // The delete request is sent only from the dialog's positive button; the negative button
        // has no handler here. A successful response logs the user out, while a network failure
        // shows a Snackbar.
        deactivateAccountButton.setOnClickListener(v -> new MaterialDialog.Builder(ProfileActivity.this)
                .title(R.string.profile_delete_title)
                .content(R.string.profile_delete_content)
                .positiveText(R.string.profile_delete_positive)
                .positiveColor(Color.RED)
                .negativeText(R.string.profile_delete_negative)
                .onPositive((dialog, which) ->
                        api.deleteAccount().enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(@NonNull Call<ResponseBody> call,
                                                   @NonNull Response<ResponseBody> response) {
                                // isSuccessful covers status codes 200 to 299; only those log the
                                // user out.
                                if (response.isSuccessful()) {
                                    Utils.logOut(ProfileActivity.this);
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<ResponseBody> call,
                                                  @NonNull Throwable t) {
                                Snackbar.make(mainLayout,
                                        R.string.network_error, Snackbar.LENGTH_LONG).show();
                            }

                        }))

                .show());
        api = ThemeChatApplication.getApi();

        // Reports one screen view under the name "Profile" each time the activity is created.
        Tracker tracker = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_picture:
                onChoosePicture();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void setupData() {
        // Reads the logged user fresh on every call, so refreshData and the response handlers can
        // call this again after a new Contact is stored.
        Contact user = loggedUserRepository.fetchLoggedUser();

        firstNameView.setText(user.getFirst_name());
        lastNameView.setText(user.getLast_name());
        usernameView.setText(Contact.usernameFormat(getResources(), user
                .getUsername()));
        // Email and phone are set only when non-empty, so an empty value leaves whatever text the
        // field already holds.
        String email = user.getEmail();
        if (email != null && !email.isEmpty()) {
            emailPersonalView.setText(email);
        }
        String phone = user.getPhone();
        if (phone != null && !phone.isEmpty()) {
            phonePersonalView.setText(phone);
        }

        // Picasso's centerCrop needs a target size, so the image is resized to the full screen
        // width by 256 dp, cropped to fill that box and passed through the color filter before it
        // reaches the backdrop.
        Picasso.with(this).load(user.getImage())
                .resize(Utils.getScreenWidth(this), Utils.dptopx(getResources(), 256))
                .centerCrop()
                .transform(new ColorFilterTransformation(Color.parseColor("#66000000")))
                .into(backImage);
    }

    // Accessors for the callback classes of this package.
    ThemeChatApi getApi() {
        return api;
    }

    void refreshData() {
        // Package-visible so ProfileUpdateCallback can reload the views after writing the
        // preferences.
        setupData();
    }


    @Override
    public void onClick(View v) {
        // Fields are checked in the order first name, last name, email; the first empty one gets
        // an error and the method returns, so at most one error appears per click and no request
        // is sent. Trimming makes a field of only spaces count as empty.
        String firstName = firstNameView.getText().toString().trim();
        if (firstName.isEmpty()) {
            firstNameView.setError(getString(R.string.profile_error_first_name));
            return;
        }
        String lastName = lastNameView.getText().toString().trim();
        if (lastName.isEmpty()) {
            lastNameView.setError(getString(R.string.profile_error_last_name));
            return;
        }

        String emailPersonal = emailPersonalView.getText().toString().trim();

        if (emailPersonal.isEmpty()) {
            emailPersonalView.setError(getString(R.string.profile_error_email));
            return;
        }

        // Phone is optional: an empty phone is sent as an empty string.
        String phonePersonal = phonePersonalView.getText().toString().trim();

        // Only the name, email and phone values come from the form; every other argument is passed
        // as an empty string.
        api.updateProfile(firstName, lastName, "", emailPersonal, "", phonePersonal, "",
                "", "", "", "").enqueue(new Callback<Contact>() {
            @Override
            public void onResponse(@NonNull Call<Contact> call, @NonNull Response<Contact> response) {
                if (response.isSuccessful()) {
                    Contact contact = response.body();
                    // Stored before the dialog opens, so the show listener's setupData call reads
                    // the updated Contact.
                    loggedUserRepository.storeLoggedUser(contact);
                    new MaterialDialog.Builder(ProfileActivity.this)
                            .content(R.string.profile_updated_title)
                            .positiveText(R.string.profile_updated_ok)
                            .showListener(dialog -> setupData())
                            .show();
                } else {
                    // Only 400 and 405 are logged; every error code is shown to the user.
                    switch (response.code()) {
                        case 400:
                            Log.wtf(TAG, "Bad request");
                            break;
                        case 405:
                            Log.wtf(TAG, "Method not allowed");
                            break;
                    }
                    Snackbar.make(mainLayout, R.string.server_error_content, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Contact> call, @NonNull Throwable t) {
                // Reached when no HTTP response arrives at all, such as on a lost connection.
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // storage read permission request
            case 556:
                // Android hands back empty arrays when the request is interrupted, so the length
                // is checked first; only index 0 matters because a single permission is requested.
                // A denial does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    dispatchGetImageIntent();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void onChoosePicture() {
        // Before Android 6.0 the storage permission is granted at install time, so the picker
        // opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

                // If the user has denied before, a rationale dialog comes first and the request
                // starts only from its positive button; otherwise the system prompt appears
                // directly. Either path ends in onRequestPermissionsResult with code 556.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    new MaterialDialog.Builder(this)
                            .title(R.string.permission_read_external_storage_explained_title)
                            .content(R.string.permission_read_external_storage_explained_content)
                            .positiveText(R.string.working_gotit)
                            .onPositive((dialog, which) -> requestPermissions(new String[]{Manifest
                                            .permission.READ_EXTERNAL_STORAGE},
                                    556)).show();

                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            556);
                }
            } else {
                dispatchGetImageIntent();
            }
        } else {
            dispatchGetImageIntent();
        }
    }

    /**
     * Matched in onActivityResult to recognise the picker's result.
     */
    private static final int REQUEST_GET_IMAGE = 200;

    private void dispatchGetImageIntent() {
        // Picks from the device's external image collection, asking for JPEG items.
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/jpeg");
        startActivityForResult(pickPhoto, REQUEST_GET_IMAGE);
    }

    /**
     * Package-visible so the callback classes in this package can anchor Snackbars to the root
     * layout.
     */
    CoordinatorLayout mainLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results of any other request are ignored.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_GET_IMAGE) {
                final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                        .content(R.string.profile_picture_loading)
                        .progress(true, 0)
                        .build();
                progressDialog.show();

                File targetFile = null;
                try {
                    // Prefixing "file:" lets Uri.parse treat the resolved path as a file URI, so
                    // getPath returns the bare filesystem path, e.g. "file:/sdcard/a.png" gives
                    // "/sdcard/a.png".
                    String path = "file:" + Utils.getFilePathFromURI(this, data.getData());
                    targetFile = new File(Uri.parse(path).getPath());

                    // The suffix test is case-sensitive: "a.jpg" is sent as it is, while "a.png"
                    // or "a.JPG" is decoded and re-encoded.
                    if (!path.endsWith(".jpg") && !path.endsWith(".jpeg")) {

                        // no file is sent unless the temp file could be created
                        targetFile = null;
                        try {
                            // The bitmap is written as JPEG at quality 100, the highest, into a
                            // new temp file under the app's "profile" external files directory.
                            // Any exception here, including one from a failed decode that returned
                            // null, is logged and leaves targetFile null.
                            Bitmap original = BitmapFactory.decodeFile(Uri.parse
                                    (path).getPath());

                            targetFile = File.createTempFile("temp",
                                    ".jpg", getExternalFilesDir("profile"));
                            try (FileOutputStream out = new FileOutputStream(targetFile)) {
                                original.compress(Bitmap.CompressFormat.JPEG, 100,
                                        out);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "onActivityResult : file picked is not jpg : error on conversion", e);
                            targetFile = null;
                        }

                    }

                } catch (IOException e) {
                    // If the path cannot be resolved, targetFile is still null here, so the
                    // conversion-error Snackbar below is shown.
                    Log.d(TAG, "onActivityResult : getImage : getFilePathFromURI", e);
                }

                // A null file means resolving or converting failed; nothing is uploaded then.
                if (targetFile != null) {
                    RequestBody requestFile =
                            RequestBody.create(MediaType.parse("multipart/form-data"), targetFile);

                    // Sent as the multipart field "file", with the file's own name as the
                    // filename.
                    MultipartBody.Part body =
                            MultipartBody.Part.createFormData("file", targetFile.getName(), requestFile);

                    api.updateProfilePicture(body).enqueue(new Callback<Contact>() {
                        @Override
                        public void onResponse(@NonNull Call<Contact> call,
                                               @NonNull Response<Contact> response) {
                            // Hidden first so the spinner goes away whatever the outcome.
                            progressDialog.hide();
                            if (response.isSuccessful()) {
                                Contact contact = response.body();
                                // The server's returned Contact replaces the stored user, and
                                // setupData reloads the views, including the backdrop image, from
                                // it.
                                loggedUserRepository.storeLoggedUser(contact);
                                setupData();

                                new MaterialDialog.Builder(ProfileActivity.this)
                                        .content(R.string.profile_updated_title)
                                        .positiveText(R.string.profile_updated_ok)
                                        .show();

                            } else {
                                Snackbar.make(mainLayout, R.string.server_error_content, Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Contact> call, @NonNull Throwable throwable) {
                            progressDialog.hide();
                            Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Snackbar.make(mainLayout, R.string.profile_picture_error_conversion,
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    }

}

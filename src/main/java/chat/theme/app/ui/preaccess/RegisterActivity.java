/*
 * Signs a new user up on the token server. A submit click checks that the username, password and
 * email are not blank after trimming. It then shows a progress dialog and enqueues the token API's
 * register call with all five trimmed fields, with the activity itself as the Retrofit callback.
 * On success the username is stored in "internal_preferences", a toast confirms it, and
 * LoginActivity is started. A 409 marks the username as taken, other failure codes are only
 * logged, and a network failure shows a snackbar. The one progress dialog built in onCreate is
 * shared by the click, both callbacks and onDestroy.
 */
package chat.theme.app.ui.preaccess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.objects.Token;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates an account on the token server, then returns to the login screen with the new username.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener, Callback<Token> {

    private static final String TAG = "Register";

    private CoordinatorLayout mainLayout;
    private EditText usernameView;
    private EditText passwordView;
    private EditText emailView;
    private EditText firstNameView;
    private EditText lastNameView;
    /**
     * Shown while the register call is in flight, hidden by either callback, and dismissed when
     * the activity is destroyed.
     */
    private MaterialDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        mainLayout = findViewById(R.id.main_content);
        usernameView = findViewById(R.id.register_username);
        passwordView = findViewById(R.id.register_password);
        emailView = findViewById(R.id.register_email);
        firstNameView = findViewById(R.id.register_first_name);
        lastNameView = findViewById(R.id.register_last_name);
        findViewById(R.id.register_submit).setOnClickListener(this);

        progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.register_loading)
                .progress(true, 0)
                .build();

        Tracker analytics = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        analytics.setScreenName(TAG);
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity if the screen
        // closes while a call is still pending.
        progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The checks stop at the first blank field, so one error shows per press; the first and
        // last names are never checked and may be sent empty.
        if (usernameView.getText().toString().trim().isEmpty()) {
            usernameView.setError(getString(R.string.login_error_username));
            return;
        }
        if (passwordView.getText().toString().trim().isEmpty()) {
            passwordView.setError(getString(R.string.login_error_password));
            return;
        }
        if (emailView.getText().toString().trim().isEmpty()) {
            emailView.setError(getString(R.string.register_error_email));
            return;
        }

        // The dialog is shown before enqueue, which runs the call in the background and later
        // delivers exactly one of onResponse or onFailure.
        progressDialog.show();
        ThemeChatApplication.getTokenApi().register(usernameView.getText().toString().trim(),
                passwordView.getText().toString().trim(), emailView.getText().toString().trim(),
                firstNameView.getText().toString().trim(), lastNameView.getText().toString().trim())
                .enqueue(this);
    }

    @Override
    public void onResponse(Call<Token> call, Response<Token> response) {
        // The dialog is hidden rather than dismissed, so the same dialog can be shown again when
        // the user retries.
        progressDialog.hide();
        if (response.isSuccessful()) {
            // The login screen offers the stored username.
            getSharedPreferences("internal_preferences", Context.MODE_PRIVATE).edit()
                    .putString("username", usernameView.getText().toString().trim()).apply();
            Toast.makeText(this, R.string.register_success, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            // With CLEAR_TOP, if a login screen is already in the task, the activities above it
            // are removed instead of another login screen being stacked on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // 409 is shown on the username field. Codes 400, 405, 500 and any other unsuccessful code
        // only reach the log, so the user sees just the dialog closing.
        switch (response.code()) {
            case 409:
                usernameView.setError(getString(R.string.register_username_taken));
                break;
            case 400:
            case 405:
            case 500:
                Log.wtf(TAG, "Sign-up refused: code=" + response.code());
                break;
            default:
                Log.wtf(TAG, "Error Unknown : code=" + response.code());
                break;
        }
    }

    @Override
    public void onFailure(Call<Token> call, Throwable t) {
        progressDialog.hide();
        // The snackbar is anchored to the coordinator layout so that it can show over the form.
        Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
    }
}

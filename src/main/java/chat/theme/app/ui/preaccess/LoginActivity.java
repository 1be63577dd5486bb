/*
 * Signs the user in by requesting a token through TokenApi with the password grant, then stores it
 * and starts follow-up work. A click validates both fields, shows a progress dialog and enqueues
 * the call with this activity as the Retrofit callback. On success, the token parts go into the
 * private internal_preferences file. A work request for the Firebase token is enqueued, the
 * last-notification time is reset, and a thread runs UserInformationsFetcher. The dialog then
 * stays up until a ChatSyncCompletedEvent on the Otto bus opens the navigation screen. Errors hide
 * the dialog and are reported by status code or as a network error.
 */
package chat.theme.app.ui.preaccess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.events.ChatSyncCompletedEvent;
import chat.theme.app.core.notifications.factory.SendTokenToServerWorkFactory;
import chat.theme.app.core.oauth.TokenApi;
import chat.theme.app.core.objects.Token;
import chat.theme.app.core.services.UserInformationsFetcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity
        implements View.OnClickListener, retrofit2.Callback<Token> {

    private static final String TAG = "Login";

    private Bus bus;
    private TokenApi tokenApi;
    private MaterialDialog progressDialog;
    private CoordinatorLayout mainLayout;

    private EditText usernameView, passwordView;
    private ImageView logo;

    private SharedPreferences internalPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mainLayout = findViewById(R.id.main_content);

        logo = findViewById(R.id.app_logo);
        usernameView = findViewById(R.id.login_username);
        passwordView = findViewById(R.id.login_password);
        Button btnSubmit = findViewById(R.id.login_submit);
        Button btnRecovery = findViewById(R.id.login_recovery);
        Button btnRegister = findViewById(R.id.login_register);

        // The same file holds the saved username read below and the token values written in
        // onResponse.
        internalPreferences = getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
        tokenApi = ThemeChatApplication.getTokenApi();
        bus = ThemeChatApplication.getBus();

        if (btnSubmit != null) {
            btnSubmit.setOnClickListener(this);
        }

        if (btnRecovery != null) {
            btnRecovery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRecoveryActivity();
                }
            });
        }

        if (btnRegister != null) {
            btnRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRegisterActivity();
                }
            });
        }

        // Prefills the field from the "username" key if one is stored; this activity only reads
        // that key.
        String username = internalPreferences.getString("username", null);

        if (username != null) {
            usernameView.setText(username);
        }

        // An indeterminate dialog reused for every attempt. It is shown in onClick and hidden on
        // error, on failure or by onChatSync.
        progressDialog = new MaterialDialog.Builder(this)
                .content(R.string.login_wait)
                .progress(true, 0)
                .build();

        Tracker analytics = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        analytics.setScreenName("Login");
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering only while resumed means onChatSync runs only while the screen is in the
        // foreground. An event posted while the activity is paused is not delivered to it.
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed rather than hidden, so the dialog's window goes away with the activity.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the submit button uses this listener. Each field is trimmed first, so
        // whitespace-only input counts as empty, and only the first empty field gets an error.
        if (usernameView.getText().toString().trim().isEmpty()) {
            usernameView.setError(getString(R.string.login_error_username));
            return;
        }

        if (passwordView.getText().toString().trim().isEmpty()) {
            passwordView.setError(getString(R.string.login_error_password));
            return;
        }

        progressDialog.show();

        // The trimmed values are sent, so a password entered as " abc " goes to the server as
        // "abc".
        tokenApi.retriveToken("password", usernameView.getText().toString().trim(),
                passwordView.getText().toString().trim(),
                "YOUR_CLIENT_SECRET")
                .enqueue(this);
    }

    @Override
    public void onResponse(Call<Token> call, Response<Token> response) {
        if (response.isSuccessful()) {
            Token authToken = response.body();

            // Each token field is kept under its own key: "at", "tt", "rt" and "te" take the
            // access token, token type, refresh token and expiry getters in turn. apply() writes
            // in the background.
            SharedPreferences.Editor editor = internalPreferences.edit();
            editor.putString("at", authToken.getAccessToken());
            editor.putString("tt", authToken.getTokenType());
            editor.putString("rt", authToken.getRefreshToken());
            editor.putString("te", authToken.getExpiresIn());
            editor.apply();

            sendFirebaseTokenToServer();

            // The current time, formatted in the server date-time format supplied by Utils.
            String lastNotification = Utils.getServerDateTimeFormat().format(new Date());

            // A new token is available : the last notification date will be updated
            internalPreferences.edit().putString("last_notification_request", lastNotification).apply();

            // Runs on a plain thread. The progress dialog is left showing here; it is hidden only
            // when onChatSync runs.
            Thread userInformationsThread = new Thread(new UserInformationsFetcher((ThemeChatApplication) getApplication()));
            userInformationsThread.start();
        } else {
            // Only a 401 gives the user feedback. The 400, 405, 500 and any other codes are
            // written to the log only.
            checkResponseCode(response);
            progressDialog.hide();
        }
    }

    @Override
    public void onFailure(Call<Token> call, Throwable t) {
        Log.e(TAG, t.getMessage());
        progressDialog.hide();
        Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Finishes a successful login by hiding the dialog and opening the navigation screen through
     * Utils.
     */
    @Subscribe
    public void onChatSync(ChatSyncCompletedEvent chatSyncCompletedEvent) {
        progressDialog.hide();
        Utils.startNavigationActivity(this);
    }

    private void checkResponseCode(Response response) {
        switch (response.code()) {
            case 400:
                Log.wtf(TAG, "Bad request");
                break;
            case 405:
                Log.wtf(TAG, "Method not allowed");
                break;
            case 401:
                // Treated as wrong credentials: a Snackbar offers an action, in the warning
                // colour, that opens the recovery screen.
                @ColorInt int warningColor = ContextCompat.getColor(this, R.color.colorWarning);

                Snackbar.make(mainLayout, R.string.login_recovery, Snackbar.LENGTH_LONG)
                        .setAction(R.string.login_recovery_action, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startRecoveryActivity();
                            }
                        })
                        .setActionTextColor(warningColor)
                        .show();
                break;
            case 500:
                Log.e(TAG, "Internal server error");
                break;
            default:
                Log.wtf(TAG, "Error Unknown : code=" + response.code());
                break;
        }
    }

    private void startRecoveryActivity() {
        Intent recoveryIntent = new Intent(this, RecoveryActivity.class);
        startActivity(recoveryIntent);
    }

    private void startRegisterActivity() {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerIntent);
    }

    private void sendFirebaseTokenToServer() {
        // A one-time request built by SendTokenToServerWorkFactory, handed to WorkManager to run
        // in the background.
        OneTimeWorkRequest work = new SendTokenToServerWorkFactory().make();
        WorkManager.getInstance().enqueue(work);
    }

}

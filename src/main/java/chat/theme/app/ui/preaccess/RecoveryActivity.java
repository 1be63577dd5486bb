/*
 * Requests a password reset for a username. A click validates the trimmed username and ignores
 * repeat taps while a request is in flight. It then shows a progress dialog and enqueues
 * TokenApi.recoveryPassword with this activity as the callback. Both onResponse and onFailure hide
 * the dialog and clear the in-flight flag. Success shows a dialog whose OK button closes the
 * screen; a 404 or a network failure shows a Snackbar, and any other status only closes the
 * progress dialog.
 */
package chat.theme.app.ui.preaccess;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.oauth.TokenApi;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class RecoveryActivity extends AppCompatActivity
        implements View.OnClickListener, retrofit2.Callback<ResponseBody>,
        MaterialDialog.SingleButtonCallback {

    private static final String TAG = "Recovery";

    private MaterialDialog recoveryDialog;
    /**
     * True from enqueue until a response or failure arrives, so repeated taps cannot start
     * duplicate requests.
     */
    private boolean isRecovering = false;
    private TokenApi tokenApi;

    private CoordinatorLayout mainLayout;
    private EditText usernameView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recovery);

        tokenApi = ThemeChatApplication.getTokenApi();

        mainLayout = findViewById(R.id.main_content);
        Button btnSubmit = findViewById(R.id.recovery_submit);
        usernameView = findViewById(R.id.recovery_username);

        btnSubmit.setOnClickListener(this);

        recoveryDialog = new MaterialDialog.Builder(this)
                .content(R.string.recovery_loading)
                .progress(true, 0)
                .build();

        Tracker analytics = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        analytics.setScreenName("Recovery");
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onClick(View v) {
        String username = usernameView.getText().toString().trim();

        // Checked before the in-flight flag, so an empty field shows its error even while a
        // request is running.
        if (username.isEmpty()) {
            usernameView.setError(getString(R.string.recovery_error));
            return;
        }

        if (isRecovering) {
            return;
        }

        isRecovering = true;
        recoveryDialog.show();

        tokenApi.recoveryPassword(username).enqueue(this);
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        recoveryDialog.hide();
        isRecovering = false;

        if (response.isSuccessful()) {
            // Not cancelable, so the only way out is OK, which calls onClick(MaterialDialog,
            // DialogAction) and finishes the activity.
            new MaterialDialog.Builder(this)
                    .title(R.string.recovery_success_title)
                    .content(R.string.recovery_success_content)
                    .positiveText(android.R.string.ok)
                    .onPositive(this)
                    .cancelable(false)
                    .show();
        } else if (response.code() == 404) {
            Snackbar.make(mainLayout, R.string.recovery_fail_message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        recoveryDialog.hide();
        isRecovering = false;

        Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // A request may still be in flight; its progress dialog goes with the screen.
        recoveryDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        finish();
    }

}

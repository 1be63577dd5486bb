/*
 * Shows the installed version name under a toolbar with an up arrow. It also records an "About"
 * screen view with the app's analytics tracker each time the activity is created.
 */
package chat.theme.app.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // The action bar may be null, so the up arrow and the title are set only when it exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings_about);
        }

        String version;
        // Flags 0 fetch only basic package info, which includes versionName. A failed lookup of
        // the app's own package is caught, so the screen still opens.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        ((TextView) findViewById(R.id.about_version)).setText(String.format(getString(R.string.about_version), version));

        // This runs on every onCreate, so a recreated activity, for example after rotation, sends
        // another screen view.
        Tracker analytics = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        analytics.setScreenName("About");
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button. The method still returns whatever super returns,
        // even after handling home.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}

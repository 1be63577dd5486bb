/*
 * Hosts one of four screens (settings, groups, blocked contacts, contact requests), picked by a
 * ChildFragment enum passed in the starting intent. onCreate injects the activity, inflates the
 * layout, maps the enum to a fragment and a title string, turns on the up arrow and places the
 * fragment in the frame container. The activity also serves as the fragment injector host,
 * returning the dispatcher it received by injection, and it exposes its coordinator layout and
 * floating button to the hosted fragments.
 */
package chat.theme.app.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import chat.theme.app.R;
import chat.theme.app.ui.contacts.BlockedContactListFragment;
import chat.theme.app.ui.contacts.GroupListFragment;
import chat.theme.app.ui.relationship.requests.ContactRequestListFragment;
import chat.theme.app.ui.settings.SettingsFragment;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.HasSupportFragmentInjector;

import javax.inject.Inject;

public class ContainerActivity extends AppCompatActivity implements HasSupportFragmentInjector {

    /**
     * Callers store a ChildFragment value under this key; onCreate reads it back with
     * getSerializableExtra.
     */
    public static final String EXTRA_FRAGMENT = "extra_fragment";
    @BindView(R.id.main_content)
    protected CoordinatorLayout mainLayout;

    @BindView(R.id.fab)
    protected FloatingActionButton fab;

    @Inject
    DispatchingAndroidInjector<Fragment> fragmentDispatchingAndroidInjector;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Injection runs before super.onCreate because super may restore fragments that ask this
        // activity for supportFragmentInjector, which needs the injected field set.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Fragment fragment;
        String title;
        // A missing extra gives null and the exception below; an extra of another type fails this
        // cast with ClassCastException.
        ChildFragment requestedChild = (ChildFragment) getIntent().getSerializableExtra(EXTRA_FRAGMENT);
        if (requestedChild == null) {
            throw new RuntimeException("ContainerActivity started without setting the child fragment");
        }

        switch (requestedChild) {
            case groups:
                fragment = new GroupListFragment();
                title = getString(R.string.group_list_title);
                break;
            case blocked:
                fragment = new BlockedContactListFragment();
                title = getString(R.string.blocked_contact_list_title);
                break;
            case contactRequests:
                fragment = new ContactRequestListFragment();
                title = getString(R.string.contact_request_list_title);
                break;
            // The default branch also gives every enum value a fragment and a title, so both
            // locals are always assigned after the switch.
            case settings:
            default:
                fragment = new SettingsFragment();
                title = getString(R.string.settings_title);
                break;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
        // replace swaps out whatever the container holds, so after a recreation the fragment
        // restored by super is replaced by a fresh instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like the back button; the item still goes to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public CoordinatorLayout getMainLayout() {
        return mainLayout;
    }

    /**
     * Only GONE is switched to VISIBLE; an INVISIBLE button is returned unchanged.
     */
    public FloatingActionButton getFab() {
        if (fab.getVisibility() == View.GONE) {
            fab.setVisibility(View.VISIBLE);
        }
        return fab;
    }

    @Override
    public AndroidInjector<Fragment> supportFragmentInjector() {
        return fragmentDispatchingAndroidInjector;
    }

    /**
     * Enum values are Serializable, which lets them travel through EXTRA_FRAGMENT.
     */
    public enum ChildFragment {
        settings,
        groups,
        blocked,
        contactRequests,
    }
}

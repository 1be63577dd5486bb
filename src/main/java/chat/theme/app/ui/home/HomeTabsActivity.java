/*
 * Decides at start whether the user is logged in by reading the "at" value from
 * internal_preferences; if it is missing, it opens IntroActivity and finishes. Otherwise it builds
 * a two-tab pager of chats and contacts and labels the chats tab with the unread total from Realm.
 * It then starts ShowAllRelationshipRequestsThread with this activity. The floating button is
 * exposed through getFab.
 */
package chat.theme.app.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import chat.theme.app.R;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.ui.chatlist.ChatListFragment;
import chat.theme.app.ui.contactlist.ContactListFragment;
import chat.theme.app.ui.intro.IntroActivity;
import chat.theme.app.ui.relationship.requests.ShowAllRelationshipRequestsThread;

import io.realm.Realm;

/**
 * The launcher and the logged-in home: the chats and contacts tabs, with their shared button.
 * Without a stored access token it opens the intro instead.
 */
public class HomeTabsActivity extends AppCompatActivity {

    private FloatingActionButton fab;
    private TabLayout tabs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSharedPreferences("internal_preferences", Context.MODE_PRIVATE).getString("at", null) == null) {
            startActivity(new Intent(this, IntroActivity.class));
            finish();
            // Returning here skips setContentView, so fab and tabs stay null on this path.
            return;
        }

        setContentView(R.layout.activity_home_tabs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fab = findViewById(R.id.fab);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        tabs = findViewById(R.id.tabs);
        // Links the tabs to the pager; the tab titles come from TabsAdapter.getPageTitle.
        tabs.setupWithViewPager(pager);
        // Must follow setupWithViewPager, since the tabs exist only after that call.
        updateNavigationCounters();

        new ShowAllRelationshipRequestsThread(this).start();
    }

    public FloatingActionButton getFab() {
        return fab;
    }

    /**
     * Shows the unread comments of the chats not left on the chats tab.
     */
    public void updateNavigationCounters() {
        // The Realm is opened and closed within this call, and the sum is copied to an int before
        // close, so nothing read from Realm is used afterwards.
        Realm realm = Realm.getDefaultInstance();
        // Adds up the badges of the chats not left. With badges 3 and 5 the tab shows the title
        // followed by " (8)"; with no chats the sum is 0 and the plain title shows.
        int unread = realm.where(Chat.class).equalTo("left", false).sum("badges").intValue();
        realm.close();
        // Index 0 is the chats tab because TabsAdapter puts chats first. This relies on tabs
        // having been set in onCreate.
        TabLayout.Tab chatsTab = tabs.getTabAt(0);
        if (chatsTab != null) {
            String title = getString(R.string.tab_chats);
            chatsTab.setText(unread > 0 ? title + " (" + unread + ")" : title);
        }
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gives the contacts list, and getCount limits positions to
            // 0 and 1.
            return position == 0 ? new ChatListFragment() : new ContactListFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.tab_chats : R.string.tab_contacts);
        }
    }
}

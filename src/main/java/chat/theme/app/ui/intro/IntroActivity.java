/*
 * Shows a three-page swipeable introduction and sends the user on to the login or register screen.
 * onCreate wires the views and both buttons. setupViewPager fills a private FragmentPagerAdapter
 * with one image fragment and one title per page. The activity also listens for page changes and
 * copies the selected page's title into the message view. One string array supplies both the
 * adapter's titles and the initial message, so the two line up by index. A screen view is sent to
 * the analytics tracker each time the activity is created.
 */
package chat.theme.app.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.ui.preaccess.LoginActivity;
import chat.theme.app.ui.preaccess.RegisterActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.intrusoft.indicator.Flare;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Also used as the analytics screen name in onCreate.
     */
    private static final String TAG = "Intro";

    private ViewPager viewPager;
    private TextView messageView;
    private Flare indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        viewPager = findViewById(R.id.intro_pager);
        messageView = findViewById(R.id.intro_message);
        Button btnLogin = findViewById(R.id.intro_login);
        Button btnSignup = findViewById(R.id.intro_signup);
        indicator = findViewById(R.id.intro_indicator);

        btnLogin.setOnClickListener(this);
        btnSignup.setOnClickListener(this);

        setupViewPager();

        Tracker analytics = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        analytics.setScreenName(TAG);
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void setupViewPager() {
        // The array must hold at least three entries: indexes 0 to 2 are read directly, and a
        // shorter array throws ArrayIndexOutOfBoundsException.
        String[] slides = getResources().getStringArray(R.array.intro_sections);

        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Fragments and titles are added in the same order, so page i shows the drawable intro_1,
        // intro_2 or intro_3 with title slides[i], e.g. page 1 pairs intro_2 with slides[1].
        pagerAdapter.addFragment(IntroSlideFragment.instantiateFragment(R.drawable.intro_1), slides[0]);
        pagerAdapter.addFragment(IntroSlideFragment.instantiateFragment(R.drawable.intro_2), slides[1]);
        pagerAdapter.addFragment(IntroSlideFragment.instantiateFragment(R.drawable.intro_3), slides[2]);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // The page-change listener fires only when the selection changes, so the first page's
        // title is set here by hand.
        messageView.setText(slides[0]);
        // The indicator is bound to the same pager, and this activity is also registered with the
        // indicator as a page-change listener.
        indicator.setUpWithViewPager(viewPager);
        indicator.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // We don't need it
    }

    @Override
    public void onPageSelected(int position) {
        // Reads the title back from the adapter rather than from the array, so the text always
        // matches the adapter's list; position 2 shows slides[2].
        CharSequence selectedTitle = viewPager.getAdapter().getPageTitle(position);
        messageView.setText(selectedTitle);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // We don't need it
    }

    @Override
    public void onClick(View v) {
        // Stays null for any view id other than the two buttons, and then nothing is started.
        Intent intent = null;

        switch (v.getId()) {
            case R.id.intro_login:
                intent = new Intent(this, LoginActivity.class);
                break;
            case R.id.intro_signup:
                intent = new Intent(this, RegisterActivity.class);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }


    /**
     * Keeps pages in two parallel lists indexed by position. addFragment is the only writer and
     * appends to both, so the lists stay the same size and getPageTitle works for every position
     * that getCount reports.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> titleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }

        void addFragment(Fragment fragment, String title) {
            fragmentList.add(fragment);
            titleList.add(title);
        }

    }

}

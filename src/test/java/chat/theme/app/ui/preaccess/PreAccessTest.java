package chat.theme.app.ui.preaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.ui.home.HomeTabsActivity;
import chat.theme.app.ui.intro.IntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreAccessTest extends AppTestCase {

    @Test
    public void launcherSendsANewUserToTheIntroAndAUserWithASessionToTheTabs() throws Exception {
        Activity launcher = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        logInAs(signUp(newName("ann"), "Ann", "Lee"));
        Activity home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Chats", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void registerThenLogIn() {
        String username = newName("cy");
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.register_username)).setText(username);
        ((EditText) register.findViewById(R.id.register_password)).setText("secret");
        ((EditText) register.findViewById(R.id.register_email)).setText(username + "@example.com");
        ((EditText) register.findViewById(R.id.register_first_name)).setText("Cy");
        ((EditText) register.findViewById(R.id.register_last_name)).setText("Press");
        register.findViewById(R.id.register_submit).performClick();
        waitFor("the login screen", register::isFinishing);
        Intent toLogin = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertEquals(username, ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_submit).performClick();
        waitFor("the home screen", login::isFinishing);
        assertEquals(HomeTabsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        SharedPreferences preferences = app().getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
        assertNotNull(preferences.getString("at", null));
        assertEquals(username, preferences.getString("username", null));
        waitFor("the profile", () -> preferences.getLong("uid", -1) > 0);
    }
}

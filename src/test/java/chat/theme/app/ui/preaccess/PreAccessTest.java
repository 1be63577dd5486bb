/*
 * Robolectric tests of the screens around a session: where the launcher sends a user, sign-up
 * followed by login, the intro slides, login and recovery checks, and logout. Each test builds a
 * real activity, types into its fields, clicks its buttons, and reads the intent that the
 * activity's shadow recorded as started next to see where the flow led. Work that ends later, such
 * as server answers or loaded images, is polled with waitFor under a label. Session state is
 * checked in the "internal_preferences" shared preferences and in the default Realm.
 */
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
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.home.HomeTabsActivity;
import chat.theme.app.ui.intro.IntroActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.google.firebase.iid.FirebaseInstanceId;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers such as newName, signUp, logInAs, annAndBob, waitFor, shows, dialog and press are not
 * defined here, so they come from AppTestCase along with the server field.
 */
public class PreAccessTest extends AppTestCase {

    @Test
    public void launcherSendsANewUserToTheIntroAndAUserWithASessionToTheTabs() throws Exception {
        // setup() runs the activity through create, start and resume, so by the time get()
        // returns, the screen has already decided to finish and start the intro, because no user
        // has logged in yet.
        Activity launcher = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // After logInAs, a fresh build of the same activity stays open and shows its tabs instead
        // of redirecting, which the tab count and first label confirm.
        logInAs(signUp(newName("ann"), "Ann", "Lee"));
        Activity home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Chats", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void registerThenLogIn() {
        // The same username is typed into the form, then expected back in the login field, and
        // then stored under "username" in the preferences.
        String username = newName("cy");
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.register_username)).setText(username);
        ((EditText) register.findViewById(R.id.register_password)).setText("secret");
        ((EditText) register.findViewById(R.id.register_email)).setText(username + "@example.com");
        ((EditText) register.findViewById(R.id.register_first_name)).setText("Cy");
        ((EditText) register.findViewById(R.id.register_last_name)).setText("Press");
        // Registration completes later, so the test waits for the screen to finish rather than
        // checking the next intent straight after the click.
        register.findViewById(R.id.register_submit).performClick();
        waitFor("the login screen", register::isFinishing);
        Intent toLogin = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // The login screen is built from the intent that registration started, so the username
        // found in its field at the next line can only have come through that intent.
        Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        assertEquals(username, ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_submit).performClick();
        waitFor("the home screen", login::isFinishing);
        assertEquals(HomeTabsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // These are the preferences that logout later clears; "at" must hold some value once login
        // has finished.
        SharedPreferences preferences = app().getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
        assertNotNull(preferences.getString("at", null));
        assertEquals(username, preferences.getString("username", null));
        // -1 stands for a missing uid, so the wait ends once a positive id has been stored, which
        // happens after login and not at the same moment.
        waitFor("the profile", () -> preferences.getLong("uid", -1) > 0);
        // The push token goes to the server once a session exists.
        waitFor("the push token", () -> FirebaseInstanceId.getInstance().getToken().equals(server.pushToken(username)));
    }

    @Test
    public void introShowsItsSlidesAndLeadsToLoginAndSignUp() {
        Activity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The pager adapter must report exactly three slides, and the message text checked below
        // belongs to the first one.
        assertEquals(3, ((ViewPager) intro.findViewById(R.id.intro_pager)).getAdapter().getCount());
        assertEquals("Chat with your contacts, one to one or in groups", ((TextView) intro.findViewById(R.id.intro_message)).getText().toString());
        intro.findViewById(R.id.intro_login).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after the signup
        // click sees the register intent and not the login one again.
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        intro.findViewById(R.id.intro_signup).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // A slide re-created with its screen, as after a rotation, still shows its image.
        ActivityController<IntroActivity> rotated = Robolectric.buildActivity(IntroActivity.class).setup().recreate();
        // recreate() replaces the activity, so the pager must be looked up on the new instance
        // from rotated.get() and not on intro.
        ViewPager pager = rotated.get().findViewById(R.id.intro_pager);
        // The first pager child is expected to be an ImageView, and its drawable may arrive after
        // setup, so the test polls for it.
        waitFor("the first slide's image", () -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
    }

    @Test
    public void loginNeedsBothFieldsAndRefusesAWrongPassword() throws Exception {
        String username = newName("dee");
        signUp(username, "Dee", "Dot");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText usernameView = login.findViewById(R.id.login_username);
        EditText passwordView = login.findViewById(R.id.login_password);
        // With both fields empty, only the username error is checked; the password error is
        // checked at 106 after a username has been filled in.
        login.findViewById(R.id.login_submit).performClick();
        assertEquals("Enter your username", usernameView.getError().toString());
        usernameView.setText(username);
        login.findViewById(R.id.login_submit).performClick();
        assertEquals("Enter your password", passwordView.getError().toString());

        passwordView.setText("wrong");
        login.findViewById(R.id.login_submit).performClick();
        // The refusal comes from the server after the click, so the test waits for the text to
        // appear inside main_content.
        waitFor("the refusal", () -> shows(login.findViewById(R.id.main_content), "Wrong username or password"));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void recoveryConfirmsAKnownUserAndRefusesAnUnknownOne() throws Exception {
        String username = newName("eve");
        signUp(username, "Eve", "Ho");
        Activity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        EditText usernameView = recovery.findViewById(R.id.recovery_username);
        // Adding "-nobody" to the new username makes a name that was not signed up, which produces
        // the refusal.
        usernameView.setText(username + "-nobody");
        recovery.findViewById(R.id.recovery_submit).performClick();
        waitFor("the refusal", () -> shows(recovery.findViewById(R.id.main_content), "No account with this username"));

        usernameView.setText(username);
        recovery.findViewById(R.id.recovery_submit).performClick();
        // dialog() is called again for each check, and the null check comes first so that the
        // later calls cannot fail while no dialog exists yet.
        waitFor("the confirmation", () -> dialog() != null && dialog().isShowing() && shows(dialog().getView(), "Request sent"));
        press(DialogAction.POSITIVE);
        // Confirming the dialog is what finishes the recovery screen.
        assertTrue(recovery.isFinishing());
    }

    @Test
    public void logOutForgetsTheSessionAndItsData() throws Exception {
        annAndBob();
        // ContainerActivity chooses its fragment from EXTRA_FRAGMENT; the settings fragment
        // supplies the logout row.
        Activity settings = Robolectric.buildActivity(ContainerActivity.class, new Intent()
                .putExtra(ContainerActivity.EXTRA_FRAGMENT, ContainerActivity.ChildFragment.settings)).setup().get();
        settings.findViewById(R.id.settings_logout).performClick();
        // The logout only happens after the confirmation dialog is accepted.
        press(DialogAction.POSITIVE);

        SharedPreferences preferences = app().getSharedPreferences("internal_preferences", Context.MODE_PRIVATE);
        assertEquals(null, preferences.getString("at", null));
        Realm realm = Realm.getDefaultInstance();
        // After logout, no Chat objects may remain in the default Realm; the instance is opened
        // here and closed again on the test thread.
        assertEquals(0, realm.where(Chat.class).count());
        realm.close();
        // The intro is started through the application and not through the settings activity, so
        // its intent is read from the application's shadow.
        assertEquals(IntroActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}

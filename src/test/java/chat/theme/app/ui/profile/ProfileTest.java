/*
 * Robolectric tests of the settings and profile screens, covering navigation from settings, a
 * password change, profile edits with their checks, a picture upload and account deactivation.
 * Each test sets up its data with annAndBob, drives the screen, and then checks the effect on the
 * server through call, polling with waitFor because saves finish after the click. annsProfile
 * reads ann's current profile from the server.
 */
package chat.theme.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.ui.AboutActivity;
import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.intro.IntroActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends AppTestCase {

    private JsonObject annsProfile() throws IOException {
        // Any error from call propagates as IOException; the deactivation test depends on this to
        // detect a refused account.
        return call(ann, "GET", "profile/").getAsJsonObject();
    }

    /** A tap, and the frame after it, as a user's taps come one frame apart at least. */
    private static void tap(android.view.View view) {
        view.performClick();
        // The condition holds at once, so this only hands control to waitFor for a single pass
        // before the next tap.
        waitFor("the next frame", () -> true);
    }

    @Test
    public void settingsShowTheProfileAndOpenEachSection() throws Exception {
        annAndBob();
        Activity settings = Robolectric.buildActivity(ContainerActivity.class, new Intent()
                .putExtra(ContainerActivity.EXTRA_FRAGMENT, ContainerActivity.ChildFragment.settings)).setup().get();
        // The header shows the name once the profile has loaded, so the test polls for "Ann Lee".
        waitFor("the header", () -> shows(settings.findViewById(R.id.settings_profile_name), "Ann Lee"));
        tap(settings.findViewById(R.id.settings_profile));
        // Every tap starts one screen, and reading the next started intent removes it, so each
        // check sees the intent of its own tap.
        assertEquals(ProfileActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(settings.findViewById(R.id.settings_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(settings.findViewById(R.id.settings_groups));
        Intent groups = shadowOf(settings).getNextStartedActivity();
        // The groups row opens another ContainerActivity and passes the groups fragment as a
        // serializable extra.
        assertEquals(ContainerActivity.ChildFragment.groups, groups.getSerializableExtra(ContainerActivity.EXTRA_FRAGMENT));

        // A new password works for the next login.
        tap(settings.findViewById(R.id.settings_password));
        assertTrue(dialog().getInputEditText().getTransformationMethod() instanceof PasswordTransformationMethod);
        dialog().getInputEditText().setText("n3w pass");
        press(DialogAction.POSITIVE);
        // The username is taken from the server profile, because annAndBob does not expose it
        // here.
        String username = annsProfile().get("username").getAsString();
        waitFor("the new password", () -> {
            try {
                // Called with no user; an IOException means the new password is not yet accepted,
                // so the wait tries again.
                call(null, "POST", "oauth/token/", "grant_type", "password", "username", username, "password", "n3w pass");
                return true;
            } catch (IOException refused) {
                return false;
            }
        });
    }

    @Test
    public void theProfileIsEditedAndGetsAPicture() throws Exception {
        annAndBob();
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText firstName = profile.findViewById(R.id.profile_first_name);
        firstName.setText("");
        profile.findViewById(R.id.profile_save).performClick();
        // An empty first name is refused on the screen itself, and the error is set on the field
        // right after the click.
        assertEquals("Enter your first name", firstName.getError().toString());

        firstName.setText("Annie");
        ((EditText) profile.findViewById(R.id.profile_phone)).setText("555 0101");
        profile.findViewById(R.id.profile_save).performClick();
        waitFor("the saved profile", () -> annsProfile().get("first_name").getAsString().equals("Annie"));
        // The phone number was saved together with the first name, so once the name has changed it
        // can be checked without waiting.
        assertEquals("555 0101", annsProfile().get("phone").getAsString());

        File picture = new File(profile.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Only the file name is checked later, so three bytes of any content are enough for
            // the test.
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(profile).clickMenuItem(R.id.menu_picture);
        // The permission is granted before the menu click, so the pick request is expected to be
        // the next activity started for a result.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The picked file comes back as the data URI of an OK result, as a picker would return it.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor("the picture", () -> annsProfile().has("image"));
        assertTrue(annsProfile().get("image").getAsString().endsWith("me.jpg"));
    }

    @Test
    public void deactivatingTheAccountLogsOut() throws Exception {
        annAndBob();
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_deactivate_account).performClick();
        press(DialogAction.POSITIVE);
        waitFor("the intro", () -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            // Each poll removes one started intent, so any intents started before the intro are
            // skipped until the intro's own intent appears.
            return next != null && next.getComponent().getClassName().equals(IntroActivity.class.getName());
        });
        try {
            annsProfile();
            // This line is reached only if the server still answers after deactivation;
            // AssertionError is not an IOException, so the catch below lets it through.
            throw new AssertionError("the account still answers");
        } catch (IOException refused) {
            assertNotNull(refused.getMessage());
        }
    }
}

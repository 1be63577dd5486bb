/*
 * Opens each activity of the app under Robolectric, with the intent extras it needs, and checks
 * that the activities hosting fragments show them. open builds and sets up an activity and, if
 * anything is thrown, records a short report in failures and returns null. hosts is then handed
 * that null and adds nothing, so one broken screen does not stop the others from being tried. The
 * single assertion at the end lists every collected failure at once. annAndBob from AppTestCase
 * prepares the data, including chatId and bobId, before any screen opens.
 */
package chat.theme.app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import chat.theme.app.AppTestCase;
import chat.theme.app.ui.chatchooser.ChatChooserActivity;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.chatlist.ChatListFragment;
import chat.theme.app.ui.chatmembers.ChatMembersActivity;
import chat.theme.app.ui.contactadd.ContactAddActivity;
import chat.theme.app.ui.contactdetail.ContactActivity;
import chat.theme.app.ui.contactlist.ContactListFragment;
import chat.theme.app.ui.contacts.BlockedContactListFragment;
import chat.theme.app.ui.contacts.GroupAddActivity;
import chat.theme.app.ui.contacts.GroupListFragment;
import chat.theme.app.ui.contacts.InviteFriendsActivity;
import chat.theme.app.ui.contacts.LocalContactActivity;
import chat.theme.app.ui.home.HomeTabsActivity;
import chat.theme.app.ui.imageattachment.ImageAttachmentActivity;
import chat.theme.app.ui.intro.IntroActivity;
import chat.theme.app.ui.intro.IntroSlideFragment;
import chat.theme.app.ui.newbroadcast.NewBroadcastActivity;
import chat.theme.app.ui.newchat.NewChatActivity;
import chat.theme.app.ui.preaccess.LoginActivity;
import chat.theme.app.ui.preaccess.RecoveryActivity;
import chat.theme.app.ui.preaccess.RegisterActivity;
import chat.theme.app.ui.profile.ProfileActivity;
import chat.theme.app.ui.relationship.requests.ContactRequestListFragment;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentActivity;
import chat.theme.app.ui.settings.SettingsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Every screen of the app opens, with its fragments, and finds the views and resources it uses.
 */
public class ScreensTest extends AppTestCase {

    /**
     * Each failed open or missing fragment adds one entry. The list is a field so that open and
     * hosts both add to it.
     */
    private List<String> failures = new ArrayList<>();

    /**
     * The class is set on the intent here, so callers pass only action, type and extras. setup()
     * runs the activity through create, start and resume.
     */
    private Activity open(Class<? extends Activity> type, Intent intent) {
        intent.setClass(app(), type);
        try {
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // The condition is true from the start, so this passes through waitFor once with
            // nothing left to wait on.
            waitFor("idle", () -> true);
            return activity;
        } catch (Throwable t) {
            // Throwable is caught so that errors as well as exceptions are recorded, each under
            // the screen's simple class name.
            StringBuilder trace = new StringBuilder(type.getSimpleName() + ": " + t);
            // Walks the cause chain. For each throwable in it, only the first stack frame in a
            // chat.theme class is kept, which keeps the report to one line of the app's own code
            // per cause.
            for (Throwable c = t; c != null; c = c.getCause()) {
                for (StackTraceElement e : c.getStackTrace()) {
                    if (e.getClassName().startsWith("chat.theme")) {
                        trace.append("\n   at ").append(e);
                        break;
                    }
                }
            }
            failures.add(trace.toString());
            // null tells hosts to skip this screen, because the failure has already been recorded.
            return null;
        }
    }

    /**
     * Passes when a fragment of the given type is attached and has a view, so a fragment that is
     * added but never inflated counts as missing.
     */
    private void hosts(Activity activity, Class<? extends Fragment> fragment) {
        if (activity == null) {
            return;
        }
        // The cast assumes every screen checked here is an AppCompatActivity, whose support
        // FragmentManager holds the fragments.
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f) && f.getView() != null) {
                return;
            }
        }
        failures.add(activity.getClass().getSimpleName() + " does not show " + fragment.getSimpleName());
    }

    @Test
    public void everyScreenOpens() throws Exception {
        annAndBob();
        File image = new File(app().getCacheDir(), "photo.jpg");
        new FileOutputStream(image).close();

        Activity home = open(HomeTabsActivity.class, new Intent());
        hosts(home, ChatListFragment.class);
        hosts(home, ContactListFragment.class);
        // The result of open is passed straight to hosts, which adds nothing when the screen
        // failed to open.
        hosts(open(IntroActivity.class, new Intent()), IntroSlideFragment.class);
        open(LoginActivity.class, new Intent());
        open(RecoveryActivity.class, new Intent());
        open(RegisterActivity.class, new Intent());
        // ContainerActivity chooses its child fragment from the ChildFragment constant in
        // EXTRA_FRAGMENT, so each of these four opens checks a different fragment.
        hosts(open(ContainerActivity.class, new Intent().putExtra(ContainerActivity.EXTRA_FRAGMENT, ContainerActivity.ChildFragment.settings)), SettingsFragment.class);
        hosts(open(ContainerActivity.class, new Intent().putExtra(ContainerActivity.EXTRA_FRAGMENT, ContainerActivity.ChildFragment.groups)), GroupListFragment.class);
        hosts(open(ContainerActivity.class, new Intent().putExtra(ContainerActivity.EXTRA_FRAGMENT, ContainerActivity.ChildFragment.blocked)), BlockedContactListFragment.class);
        hosts(open(ContainerActivity.class, new Intent().putExtra(ContainerActivity.EXTRA_FRAGMENT, ContainerActivity.ChildFragment.contactRequests)), ContactRequestListFragment.class);
        open(ChatActivity.class, new Intent().putExtra(ChatActivity.EXTRA_ID, chatId));
        // A text ACTION_SEND intent, of the kind another app sends when sharing text.
        open(ChatChooserActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        open(NewChatActivity.class, new Intent());
        open(NewBroadcastActivity.class, new Intent());
        open(ProfileActivity.class, new Intent());
        open(ContactActivity.class, new Intent().putExtra(ContactActivity.EXTRA_ID, bobId));
        open(ContactAddActivity.class, new Intent());
        open(GroupAddActivity.class, new Intent());
        open(InviteFriendsActivity.class, new Intent());
        // 1L is the id passed as EXTRA_ID.
        open(LocalContactActivity.class, new Intent().putExtra(LocalContactActivity.EXTRA_ID, 1L));
        open(ChatMembersActivity.class, new Intent().putExtra(ChatMembersActivity.EXTRA_ID, chatId));
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(image));
        open(SendImageAttachmentActivity.class, new Intent().putExtra(SendImageAttachmentActivity.EXTRA_CHAT, chatId)
                .putParcelableArrayListExtra(SendImageAttachmentActivity.EXTRA_URI_LIST, uris));
        open(AboutActivity.class, new Intent());
        // This screen takes its image, comment and date as plain string extras under literal keys.
        open(ImageAttachmentActivity.class, new Intent().putExtra("image_extra", Uri.fromFile(image).toString())
                .putExtra("comment_extra", "Hi").putExtra("date_extra", "Bob, today"));

        // The message joins every failure with newlines, so one run reports all broken screens.
        assertEquals(String.join("\n", failures), 0, failures.size());
    }
}

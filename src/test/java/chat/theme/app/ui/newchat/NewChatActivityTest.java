/*
 * Robolectric tests of the new-chat and new-broadcast screens, which share their view ids, so most
 * tests loop over SCREENS and run the same steps on each. They cover recipient chips, the
 * recipient and subject checks, and the chat screen posting the first comment it was opened with.
 * They also cover contact search by full name, camera attachments through a cancel and a
 * recreation, leaving while the chat is created, and the cast flag of broadcasts. Results are
 * checked as Bob through call(), and through the started ChatActivity intent and its extras.
 */
package chat.theme.app.ui.newchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.newbroadcast.NewBroadcastActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NewChatActivityTest extends AppTestCase {

    /** Types a recipient into the chips field, as a user does: the text and a space. */
    private static void typeRecipient(Activity screen, String text) {
        // Child 1 of newchat_with is taken as the text field; child 0 holds the chips, as the
        // removal click in the first test shows.
        ViewGroup chips = screen.findViewById(R.id.newchat_with);
        ((EditText) chips.getChildAt(1)).setText(text + " ");
    }

    /**
     * Finds the chat with this subject among Bob's chats on the server, or returns null. If
     * subjects repeat, the first match wins.
     */
    private JsonObject bobsChat(String subject) throws Exception {
        for (com.google.gson.JsonElement chat : call(bob, "GET", "chat/").getAsJsonArray()) {
            if (chat.getAsJsonObject().get("subject").getAsString().equals(subject)) {
                return chat.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void aChatIsCreatedWithItsFirstComment() throws Exception {
        annAndBob();
        String carolName = newName("carol");
        String carol = carolIsAContact(carolName);
        Activity newChat = Robolectric.buildActivity(NewChatActivity.class).setup().get();
        // A typed recipient whose chip is removed again is not one of the chat's members.
        typeRecipient(newChat, "@" + carolName);
        ((ViewGroup) ((ViewGroup) newChat.findViewById(R.id.newchat_with)).getChildAt(0)).getChildAt(0).performClick();
        newChat.findViewById(R.id.newchat_send).performClick();
        // With no recipient, sending is refused with a message shown in main_content rather than
        // as a field error.
        waitFor("the refusal", () -> shows(newChat.findViewById(R.id.main_content), "Add at least one contact"));

        typeRecipient(newChat, "@" + bobName);
        EditText subject = newChat.findViewById(R.id.newchat_subject);
        // Sending to Bob without a subject sets an error on the subject field instead.
        newChat.findViewById(R.id.newchat_send).performClick();
        assertEquals("Enter a subject", subject.getError().toString());
        subject.setText("Dinner");
        ((EditText) newChat.findViewById(R.id.newchat_first_message)).setText("At eight?");
        newChat.findViewById(R.id.newchat_send).performClick();
        // A successful create finishes this screen and starts the chat screen.
        waitFor("the chat screen", newChat::isFinishing);

        JsonObject created = bobsChat("Dinner");
        // A plain chat has cast false, and Carol, whose chip was removed, has no chats.
        assertEquals(false, created.get("cast").getAsBoolean());
        assertEquals(0, call(carol, "GET", "chat/").getAsJsonArray().size());
        Intent open = shadowOf(newChat).getNextStartedActivity();
        assertEquals(created.get("id_chat").getAsLong(), open.getLongExtra(ChatActivity.EXTRA_ID, -1));
        // The chat screen posts the first comment it is opened with. Here the screen shows the
        // comment before the post's answer comes in, as when its own fetch is answered first: the
        // answer waits on the main looper, which runs again only once the list is laid out.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).create().get();
        JsonArray comments;
        // Polls the server every 20 ms for up to 15 seconds until Bob sees the first comment. The
        // assertion below fails if the comment never arrives.
        long end = System.currentTimeMillis() + 15000;
        while ((comments = call(bob, "GET", "chat/" + created.get("id_chat").getAsLong() + "/comments/").getAsJsonArray()).size() == 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, comments.size());
        assertEquals("At eight?", comments.get(0).getAsJsonObject().get("text").getAsString());
        // The comment is stored locally, so the list shows it before the post's answer is handled.
        store(comments.get(0), Comment.class);
        RecyclerView list = chat.findViewById(R.id.list);
        // The first layout lets the main looper run again, and with it the queued answer of the
        // post.
        layOut(list);
        waitForCalls();
        // This always-true waitFor is there only for its wait, which lets the queued answer run.
        waitFor("the post's answer", () -> true);
        layOut(list);
        // One row after the second layout means the post's answer did not add a second copy of the
        // comment.
        assertEquals(1, list.getChildCount());
    }

    private static void layOut(RecyclerView list) {
        // Measures the list at exactly 480 by 800 pixels and lays it out at the origin, since the
        // activity that was only created never lays out its views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void bothScreensFindAContactByFirstAndLastName() throws Exception {
        annAndBob();
        // Both screens in SCREENS get the same check.
        for (Class<? extends Activity> screen : SCREENS) {
            Activity newChat = Robolectric.buildActivity(screen).setup().get();
            ViewGroup chips = newChat.findViewById(R.id.newchat_with);
            ((EditText) chips.getChildAt(1)).setText("Bob Roe");
            // row() is used here only as a lookup: typing the full name, without making a chip,
            // must list Bob among the suggestions.
            row((RecyclerView) newChat.findViewById(R.id.newchat_contact_list), R.id.newchat_contact_name, "Bob Roe");
        }
    }

    @Test
    public void bothScreensTakeAPhotoOnlyOnceTakenAndAcrossARecreation() throws Exception {
        annAndBob();
        aCameraIsInstalled();
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // A cancelled photo is no attachment.
            Intent capture = takePhoto(controller.get());
            // RESULT_CANCELED is delivered for the camera request, so firstAttachment must return
            // null.
            shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_CANCELED, null);
            assertEquals(null, firstAttachment(controller.get(), "Cancelled " + screen.getSimpleName()));

            // A photo taken while the screen was re-created is the attachment of the new screen.
            controller = Robolectric.buildActivity(screen).setup();
            capture = takePhoto(controller.get());
            // recreate() destroys the activity and builds a new one, so the camera result below
            // reaches a different instance than the one that started the camera.
            controller.recreate();
            // The result carries REQUEST_TAKE_PHOTO and no data, so the photo can only be matched
            // through the Uri given to the camera.
            shadowOf(controller.get()).callOnActivityResult(NewChatActivity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null);
            // Last path segments are compared: the attachment handed to the chat screen must name
            // the same file as the camera's EXTRA_OUTPUT.
            assertEquals(capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment(),
                    Uri.parse(firstAttachment(controller.get(), "Taken " + screen.getSimpleName())).getLastPathSegment());
        }
    }

    @Test
    public void leavingBothScreensWhileTheChatIsCreated() throws Exception {
        annAndBob();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity newChat = Robolectric.buildActivity(screen).setup().get();
            typeRecipient(newChat, bobName);
            ((EditText) newChat.findViewById(R.id.newchat_subject)).setText("Left " + screen.getSimpleName());
            newChat.findViewById(R.id.newchat_send).performClick();
            // The screen is left right after the send, before the create's answer, and the chat
            // must still exist on the server.
            leave(newChat);
            assertNotNull(bobsChat("Left " + screen.getSimpleName()));
        }
    }

    /**
     * The two screens that every looped test runs on.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(NewChatActivity.class, NewBroadcastActivity.class);

    /** Opens the camera from the attachment sheet and returns its request. */
    private static Intent takePhoto(Activity newChat) {
        newChat.findViewById(R.id.newchat_attachment_button).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.comment_attachment_camera).performClick();
        // getNextStartedActivityForResult returns the camera intent started for a result and
        // consumes it.
        return shadowOf(newChat).getNextStartedActivityForResult().intent;
    }

    /** Creates the chat with Bob and returns the attachment its first comment is sent with. */
    private String firstAttachment(Activity newChat, String subject) {
        typeRecipient(newChat, bobName);
        ((EditText) newChat.findViewById(R.id.newchat_subject)).setText(subject);
        ((EditText) newChat.findViewById(R.id.newchat_first_message)).setText("Look");
        newChat.findViewById(R.id.newchat_send).performClick();
        waitFor("the chat screen", newChat::isFinishing);
        // The EXTRA_FIRST_COMMENT_ATTACHMENT extra is null when no photo was attached, as the
        // cancelled case expects.
        return shadowOf(newChat).getNextStartedActivity().getStringExtra(ChatActivity.EXTRA_FIRST_COMMENT_ATTACHMENT);
    }

    @Test
    public void aBroadcastIsCreatedForItsMembers() throws Exception {
        annAndBob();
        Activity newBroadcast = Robolectric.buildActivity(NewBroadcastActivity.class).setup().get();
        typeRecipient(newBroadcast, bobName);
        ((EditText) newBroadcast.findViewById(R.id.newchat_subject)).setText("Weekly news");
        newBroadcast.findViewById(R.id.newchat_send).performClick();
        waitFor("the chat screen", newBroadcast::isFinishing);

        JsonObject created = bobsChat("Weekly news");
        // The broadcast has cast true, and its author is annId, the signed-in user.
        assertEquals(true, created.get("cast").getAsBoolean());
        assertEquals(annId, created.get("author").getAsLong());
    }
}

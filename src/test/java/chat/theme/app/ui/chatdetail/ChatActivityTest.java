/*
 * Exercises ChatActivity and the screens it leads to: reading, sending, editing, deleting and
 * copying comments, renaming and leaving a chat, cast replies, and attachments from the camera,
 * the document picker and the send screen. Each test first calls annAndBob, which leaves a chat in
 * chatId with one comment, "Hi", then opens the chat as the app's user and checks the outcome
 * through the server's JSON (call) and the local Realm. Started activities and services are read
 * from Robolectric shadows and run by hand. Uploads run through runUpload, which handles the
 * queued UploadAttachmentService intent synchronously. waitFor polls for an asynchronous result,
 * and waitForCalls lets pending requests settle before a later step depends on them.
 */
package chat.theme.app.ui.chatdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.services.uploadattachment.UploadAttachmentService;
import chat.theme.app.ui.imageattachment.ImageAttachmentActivity;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ChatActivityTest extends AppTestCase {

    /**
     * setup() runs create, start and resume, so the activity begins loading the chat given by the
     * current chatId. Tests that create another chat set chatId first.
     */
    private Activity openChat() {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra(ChatActivity.EXTRA_ID, chatId)).setup().get();
    }

    @Test
    public void aPhotoFromTheCameraGoesToTheSendScreen() throws Exception {
        annAndBob();
        // Lets the camera intent resolve, so the attachment sheet can start a capture.
        aCameraIsInstalled();
        Activity chat = openChat();

        chat.findViewById(R.id.comment_addattachment).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.comment_attachment_camera).performClick();
        // The capture is started for a result, and its EXTRA_OUTPUT Uri is where the camera is
        // expected to write the photo.
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera answers with no data: the photo is where it was asked to write it.
        try (OutputStream out = app().getContentResolver().openOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // A null data intent is how a camera reports that it wrote to EXTRA_OUTPUT. The screen
        // must then pass on the Uri it chose itself, as checked below.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);

        Intent send = shadowOf(chat).getNextStartedActivity();
        assertEquals(SendImageAttachmentActivity.class.getName(), send.getComponent().getClassName());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(SendImageAttachmentActivity.EXTRA_URI_LIST);
        assertEquals(photo, uris.get(0));
        // Sending from the attachment screen only queues the upload service; runUpload performs
        // it.
        Robolectric.buildActivity(SendImageAttachmentActivity.class, send).setup().get()
                .findViewById(R.id.attachment_send).performClick();
        runUpload();
        String attachment = comments().get(1).getAsJsonObject().get("attachment").getAsString();
        // The server's stored name is expected to include digits, "-camera" and a .jpg ending, as
        // in ".../files/123-camera-x.jpg".
        assertTrue(attachment, attachment.matches(".*/files/\\d+-camera.*\\.jpg"));
    }

    private static View row(Activity chat, String text) {
        // Finds the row whose comment_message shows the given text, in the chat's RecyclerView.
        return row((RecyclerView) chat.findViewById(R.id.list), R.id.comment_message, text);
    }

    private JsonArray comments() throws Exception {
        // Reads the chat's comments from the server through bob. Tests count them: one for "Hi"
        // plus each one they send.
        return call(bob, "GET", "chat/" + chatId + "/comments/").getAsJsonArray();
    }

    /**
     * which is a position in the long-click actions dialog. In these tests 1 edits, opening an
     * input field, and 2 deletes, asking for confirmation. The wait lets the dialog's list lay out
     * the row before it is clicked.
     */
    private void pickAction(int which) {
        RecyclerView items = dialog().getRecyclerView();
        waitFor("the actions", () -> items.findViewHolderForAdapterPosition(which) != null);
        items.findViewHolderForAdapterPosition(which).itemView.performClick();
        waitFor("idle", () -> true);
    }

    @Test
    public void openingTheChatShowsItsCommentsAndMarksItRead() throws Exception {
        annAndBob();
        // Before the chat is opened, Ann's view of it has a badge of 1.
        assertEquals(1, call(ann, "GET", "chat/" + chatId + "/").getAsJsonObject().get("badges").getAsInt());
        Activity chat = openChat();
        row(chat, "Hi");
        assertTrue(shows(chat.findViewById(R.id.toolbar), "Lunch"));
        // Only the server's count is awaited here. The local Realm copy is checked after the
        // resume below.
        waitFor("the read mark", () -> call(ann, "GET", "chat/" + chatId + "/").getAsJsonObject().get("badges").getAsInt() == 0);
        // The chat's own answer may land after the read's and store the old badge; the screen's
        // next resume marks it read again.
        waitForCalls();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(chat);
        instrumentation.callActivityOnResume(chat);
        Realm realm = Realm.getDefaultInstance();
        // Polls the stored chat until its badge is 0, which the second read mark from the resume
        // should bring about.
        waitFor("no badge", () -> realm.where(Chat.class).equalTo("id_chat", chatId).findFirst().getBadges() == 0);
        realm.close();
    }

    @Test
    public void aChatNotStoredYetOpensWithItsComments() throws Exception {
        annAndBob();
        // The chat is created on the server after annAndBob, so the screen has to fetch both the
        // chat and its comments.
        chatId = call(bob, "POST", "chat/", "shared_with", String.valueOf(annId), "subject", "Trip", "cast", "false")
                .getAsJsonObject().get("id_chat").getAsLong();
        call(bob, "POST", "chat/" + chatId + "/comments/", "comment", "Pack light", "id_pack", "0");
        row(openChat(), "Pack light");
    }

    @Test
    public void leavingTheChatWhileItsCallsAreInFlight() throws Exception {
        annAndBob();
        Activity chat = openChat();
        waitForCalls();
        ((EditText) chat.findViewById(R.id.comment_newmessage)).setText("Bye");
        chat.findViewById(R.id.comment_send).performClick();
        shadowOf(chat).clickMenuItem(R.id.menu_refresh);
        leave(chat);
        // "Hi" plus "Bye": the send still reaches the server after the screen is gone.
        assertEquals(2, comments().size());
    }

    @Test
    public void aFirstAttachmentThatCantBeSentClosesTheSendingDialog() throws Exception {
        annAndBob();
        // The file is never written, so the attachment Uri passed as the first comment points to
        // nothing.
        String gone = Uri.fromFile(new File(app().getCacheDir(), "gone.jpg")).toString();
        Robolectric.buildActivity(ChatActivity.class, new Intent(app(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_ID, chatId).putExtra(ChatActivity.EXTRA_FIRST_COMMENT_ATTACHMENT, gone)).setup();
        waitForCalls();
        waitFor("the dialog closed", () -> !dialog().isShowing());
    }

    @Test
    public void aCommentIsSentEditedAndDeleted() throws Exception {
        annAndBob();
        Activity chat = openChat();
        ((EditText) chat.findViewById(R.id.comment_newmessage)).setText("  Sure  ");
        chat.findViewById(R.id.comment_send).performClick();
        // The field is cleared once the send has gone through, which the wait below checks.
        waitFor("the comment", () -> comments().size() == 2);
        assertEquals("Sure", comments().get(1).getAsJsonObject().get("text").getAsString());
        waitFor("the cleared field", () -> ((EditText) chat.findViewById(R.id.comment_newmessage)).length() == 0);

        // Another user's comment can only be copied.
        row(chat, "Hi").findViewById(R.id.comment_layout).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((EditText) chat.findViewById(R.id.comment_newmessage)).setText("Bye");
        chat.findViewById(R.id.comment_send).performClick();
        waitFor("the second comment", () -> comments().size() == 3);
        row(chat, "Bye").findViewById(R.id.comment_layout).performLongClick();
        // Action 2 deletes, and the positive button confirms it, so the count drops from 3 back to
        // 2.
        pickAction(2);
        press(DialogAction.POSITIVE);
        waitFor("the deletion", () -> comments().size() == 2);
        // Lets the deletion's requests finish before the rows are long-clicked again.
        waitForCalls();

        // The rows moved by the deletion act on their own comments.
        row(chat, "Sure").findViewById(R.id.comment_layout).performLongClick();
        pickAction(1);
        // The edit dialog's input replaces the text, which the server then returns for the second
        // comment.
        dialog().getInputEditText().setText("Sure!");
        press(DialogAction.POSITIVE);
        waitFor("the edit", () -> comments().get(1).getAsJsonObject().get("text").getAsString().equals("Sure!"));
    }

    @Test
    public void theAuthorRenamesTheChatAndAMemberLeavesIt() throws Exception {
        annAndBob();
        // Ann creates this chat, so she is its author, and the rename menu acts on it.
        chatId = store(call(ann, "POST", "chat/", "shared_with", String.valueOf(bobId), "subject", "Trip", "cast", "false"), Chat.class).getChatId();
        Activity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.menu_rename);
        dialog().getInputEditText().setText("Holiday");
        press(DialogAction.POSITIVE);
        waitFor("the new subject", () -> call(bob, "GET", "chat/" + chatId + "/").getAsJsonObject().get("subject").getAsString().equals("Holiday"));
        // The rename shows on the server first and then in the toolbar.
        waitFor("the toolbar", () -> shows(chat.findViewById(R.id.toolbar), "Holiday"));

        shadowOf(chat).clickMenuItem(R.id.menu_leave);
        press(DialogAction.POSITIVE);
        waitFor("leaving", chat::isFinishing);
        JsonArray members = call(bob, "GET", "chat/" + chatId + "/").getAsJsonObject().getAsJsonArray("users");
        // After Ann leaves, the server's user list for the chat is empty, and the local Realm copy
        // is deleted.
        assertEquals(0, members.size());
        Realm realm = Realm.getDefaultInstance();
        assertNull(realm.where(Chat.class).equalTo("id_chat", chatId).findFirst());
        realm.close();
    }

    @Test
    public void anImageAttachmentOpensInFull() throws Exception {
        annAndBob();
        // Bob posts after the screen's first load would begin, so the chat is refreshed to list
        // the attachment.
        postFile(bob, chatId, "Look", "view.jpg");
        Activity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.menu_refresh);
        row(chat, "Look").findViewById(R.id.comment_attachment).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageAttachmentActivity.class.getName(), open.getComponent().getClassName());
        // The full-screen viewer gets the attachment's address, which ends with the uploaded name,
        // plus the comment text.
        assertTrue(open.getStringExtra("image_extra").endsWith("view.jpg"));
        assertEquals("Look", open.getStringExtra("comment_extra"));

        // A row bound again for an attachment of an unlisted kind shows no earlier icon.
        postFile(bob, chatId, "Menu", "menu.pdf");
        postFile(bob, chatId, "Notes", "notes.txt");
        shadowOf(chat).clickMenuItem(R.id.menu_refresh);
        RecyclerView list = chat.findViewById(R.id.list);
        int notes = list.getChildAdapterPosition(row(chat, "Notes"));
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(chat, "Menu"));
        // Binding Menu's holder to the Notes position reuses a view that showed the pdf
        // attachment, so any icon the bind does not reset would be left behind.
        list.getAdapter().bindViewHolder(holder, notes);
        assertNull(((ImageView) holder.itemView.findViewById(R.id.comment_attachment)).getDrawable());
    }

    @Test
    public void theCasterRepliesToAMemberInsideTheirPack() throws Exception {
        annAndBob();
        // Ann creates a cast chat, so her view shows Bob's comments grouped into packs she can
        // reply to.
        chatId = store(call(ann, "POST", "chat/", "shared_with", String.valueOf(bobId), "subject", "News", "cast", "true"), Chat.class).getChatId();
        call(bob, "POST", "chat/" + chatId + "/comments/", "comment", "Question?", "id_pack", "0");
        call(bob, "POST", "chat/" + chatId + "/comments/", "comment", "And?", "id_pack", "0");
        Activity chat = openChat();
        RecyclerView list = chat.findViewById(R.id.list);
        row(chat, "And?");
        // The pack at the edge of the visible rows is relabelled too.
        list.scrollToPosition(0);
        waitFor("idle", () -> true);
        // Position 1 is the pack next to the top of the list after scrolling to 0. Its text is
        // saved so the reply can be matched to it afterwards.
        View edge = list.findViewHolderForAdapterPosition(1).itemView;
        String asked = ((TextView) edge.findViewById(R.id.comment_message)).getText().toString();
        edge.findViewById(R.id.comment_pack_reply).performClick();
        waitFor("idle", () -> true);
        // The tapped pack's reply control now reads "Cancel", and the input hint names the member
        // being answered.
        assertTrue(shows(list.findViewHolderForAdapterPosition(1).itemView, "Cancel"));
        EditText message = chat.findViewById(R.id.comment_newmessage);
        assertEquals("Reply to Bob Roe", message.getHint().toString());
        message.setText("Answer");
        chat.findViewById(R.id.comment_send).performClick();

        // Bob's view lists the reply as the third comment.
        waitFor("the reply", () -> comments().size() == 3);
        JsonObject reply = comments().get(2).getAsJsonObject();
        assertEquals("Answer", reply.get("text").getAsString());
        // In Ann's view, only the pack that was answered holds one reply, and every other pack is
        // empty.
        for (JsonElement pack : call(ann, "GET", "chat/" + chatId + "/comments/").getAsJsonArray()) {
            JsonObject comment = pack.getAsJsonObject();
            assertEquals(comment.get("text").getAsString().equals(asked) ? 1 : 0, comment.getAsJsonArray("pack").size());
        }
    }

    /** Runs the upload the screen started, as the system runs a started service. */
    private void runUpload() {
        // The screen only starts the service. Robolectric records the intent without running it,
        // so the next started service is fetched and checked to be the upload.
        Intent upload = shadowOf(app()).getNextStartedService();
        assertEquals(UploadAttachmentService.class.getName(), upload.getComponent().getClassName());
        // handleIntent runs the service's work on this thread, so the upload has finished when it
        // returns.
        Robolectric.buildIntentService(UploadAttachmentService.class, upload).create().handleIntent();
    }

    @Test
    public void imagesAndDocumentsAreUploadedToTheChat() throws Exception {
        annAndBob();
        File photo = new File(app().getCacheDir(), "beach.jpg");
        File document = new File(app().getCacheDir(), "menu.pdf");
        // Both files get three bytes each, so neither upload is of an empty file.
        for (File file : new File[]{photo, document}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(photo));
        Activity send = Robolectric.buildActivity(SendImageAttachmentActivity.class, new Intent()
                .putExtra(SendImageAttachmentActivity.EXTRA_CHAT, chatId)
                .putParcelableArrayListExtra(SendImageAttachmentActivity.EXTRA_URI_LIST, uris)).setup().get();
        ((EditText) send.findViewById(R.id.attachment_comment)).setText("Our beach");
        send.findViewById(R.id.attachment_send).performClick();
        runUpload();
        JsonObject image = comments().get(1).getAsJsonObject();
        assertEquals("Our beach", image.get("text").getAsString());
        assertTrue(image.get("attachment").getAsString().endsWith("beach.jpg"));

        // READ_EXTERNAL_STORAGE is granted before the chat opens, and the document picker is then
        // used from the attachment sheet.
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity chat = openChat();
        chat.findViewById(R.id.comment_addattachment).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.comment_attachment_document).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picker's result carries the chosen file in its data Uri, which the screen uploads as
        // a document.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        runUpload();
        assertTrue(comments().get(2).getAsJsonObject().get("attachment").getAsString().endsWith("menu.pdf"));
    }

    @Test
    public void editingACommentDeletedElsewhereRemovesIt() throws Exception {
        annAndBob();
        // Ann posts "Typo" through the server. The refresh below lists it, and its id is kept for
        // the deletion.
        long gone = call(ann, "POST", "chat/" + chatId + "/comments/", "comment", "Typo", "id_pack", "0")
                .getAsJsonObject().get("id_comment").getAsLong();
        Activity chat = openChat();
        shadowOf(chat).clickMenuItem(R.id.menu_refresh);
        row(chat, "Typo").findViewById(R.id.comment_layout).performLongClick();
        // The comment is deleted on the server while the actions dialog is open, so the edit that
        // follows targets a comment that no longer exists.
        call(ann, "DELETE", "chat/" + chatId + "/comments/" + gone + "/");
        pickAction(1);
        dialog().getInputEditText().setText("Fixed");
        press(DialogAction.POSITIVE);
        Realm realm = Realm.getDefaultInstance();
        // The failed edit removes the comment from the local Realm, which is polled until no
        // comment with that id remains.
        waitFor("the local deletion", () -> realm.where(Comment.class).equalTo("id_comment", gone).count() == 0);
        realm.close();
    }
}

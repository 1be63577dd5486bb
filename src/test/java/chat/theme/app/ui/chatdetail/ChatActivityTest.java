package chat.theme.app.ui.chatdetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;

import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ChatActivityTest extends AppTestCase {

    private Activity openChat() {
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent(app(), ChatActivity.class).putExtra(ChatActivity.EXTRA_ID, chatId)).setup().get();
    }

    @Test
    public void aPhotoFromTheCameraGoesToTheSendScreen() throws Exception {
        annAndBob();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity chat = openChat();

        chat.findViewById(R.id.comment_addattachment).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.comment_attachment_camera).performClick();
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera answers with no data: the photo is where it was asked to write it.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);

        Intent send = shadowOf(chat).getNextStartedActivity();
        assertEquals(SendImageAttachmentActivity.class.getName(), send.getComponent().getClassName());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(SendImageAttachmentActivity.EXTRA_URI_LIST);
        assertEquals(photo, uris.get(0));
    }
}

/*
 * Builds the Intent that opens SendImageAttachmentActivity for a chat and a comment pack, carrying
 * the image URIs as a parcelable list.
 */
package chat.theme.app.core.factory;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import chat.theme.app.ui.sendimageattachment.SendImageAttachmentActivity;

import java.util.ArrayList;

public class IntentActivityFactory {

    private Context context;

    public IntentActivityFactory(Context context) {
        this.context = context;
    }

    @NonNull
    public Intent makeSendImageAttachment(long chatId, long commentPackId, Uri uri) {
        // A single URI is wrapped in a one-element list, so both overloads store "uri_list_extra"
        // as the same extra type.
        ArrayList<Uri> uriList = new ArrayList<>();
        uriList.add(uri);
        return makeSendImageAttachment(chatId, commentPackId, uriList);
    }

    @NonNull
    public Intent makeSendImageAttachment(long chatId, long commentPackId, ArrayList<Uri> uriList) {
        Intent intent = new Intent(context, SendImageAttachmentActivity.class);
        intent.putExtra("chat_extra", chatId);
        intent.putExtra("comment_pack", commentPackId);
        intent.putParcelableArrayListExtra("uri_list_extra", uriList);
        return intent;
    }
}

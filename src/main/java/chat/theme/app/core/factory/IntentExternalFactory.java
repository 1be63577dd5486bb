/*
 * Builds the intents the app hands to the camera and to the system content pickers. Each method
 * returns a new intent and starts nothing, so the caller launches it and reads the result.
 */
package chat.theme.app.core.factory;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;

/**
 * Intents handled by other apps: the camera and the pickers.
 */
public class IntentExternalFactory {

    @NonNull
    public Intent makeImageCapture(Uri outputUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Lets the camera app write into a content URI owned by this app.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    @NonNull
    public Intent makeMultipleImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The picker may return several images at once.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Only offers content that can be opened as a stream, which is what
        // Utils.getFilePathFromURI reads.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Documents, mp3 audio and avi video.
     */
    @NonNull
    public Intent makeDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/*,audio/mpeg,video/msvideo,video/avi,video/x-msvideo");
        // From API 19, EXTRA_MIME_TYPES lists the same five types one by one; older versions get
        // only the combined type string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] mimeTypes = {"application/*", "audio/mpeg", "video/msvideo", "video/avi", "video/x-msvideo"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        return intent;
    }
}

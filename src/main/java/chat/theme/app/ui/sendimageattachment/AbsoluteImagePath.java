/*
 * Wraps the file-system path of one picked image and turns it into a file Uri so it can be loaded
 * and uploaded.
 */
package chat.theme.app.ui.sendimageattachment;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.File;

public class AbsoluteImagePath {

    public final String value;

    AbsoluteImagePath(@NonNull String value) {
        this.value = value;
    }

    public Uri toUri() {
        return Uri.fromFile(new File(value));
    }
}

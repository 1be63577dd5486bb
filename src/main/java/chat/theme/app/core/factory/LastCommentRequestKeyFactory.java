/*
 * Builds a per-chat key string; for example, chatId 42 gives "42_comment_last_request".
 */
package chat.theme.app.core.factory;

import java.util.Locale;

public class LastCommentRequestKeyFactory {

    private static final String COMMENT_LAST = "%d_comment_last_request";

    public String make(long chatId) {
        return String.format(Locale.getDefault(), COMMENT_LAST, chatId);
    }

}

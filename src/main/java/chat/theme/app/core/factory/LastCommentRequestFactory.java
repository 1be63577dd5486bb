/*
 * Formats one fixed Date with the given DateFormat.
 */
package chat.theme.app.core.factory;

import java.text.DateFormat;
import java.util.Date;

public class LastCommentRequestFactory {

    private DateFormat dateFormat;
    private Date date;

    public LastCommentRequestFactory(DateFormat dateFormat) {
        // Captures the time of construction, so make() returns that same moment on every call, not
        // the time at which it is called.
        this(dateFormat, new Date());
    }

    public LastCommentRequestFactory(DateFormat dateFormat, Date date) {
        this.dateFormat = dateFormat;
        this.date = date;
    }

    public String make() {
        return dateFormat.format(date);
    }

}

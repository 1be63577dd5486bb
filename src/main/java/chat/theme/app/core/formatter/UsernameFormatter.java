/*
 * Returns the username exactly as given, null included.
 */
package chat.theme.app.core.formatter;

public class UsernameFormatter {

    public String format(String username) {
        return username;
    }
}

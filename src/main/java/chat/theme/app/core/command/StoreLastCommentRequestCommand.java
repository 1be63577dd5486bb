/*
 * Saves a date string under a given preferences key; apply() writes in the background, so execute
 * returns before the value is persisted.
 */
package chat.theme.app.core.command;

import android.content.SharedPreferences;

public class StoreLastCommentRequestCommand {

    private SharedPreferences preferences;

    public StoreLastCommentRequestCommand(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void execute(String key, String date) {
        preferences.edit().putString(key, date).apply();
    }
}

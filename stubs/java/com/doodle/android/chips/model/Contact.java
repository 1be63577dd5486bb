// Stand-in for the android-material-chips view (com.doodle.android.chips), which no registry here serves: recipients typed and shown as chips.
package com.doodle.android.chips.model;

import android.net.Uri;

/** What a chip stands for. */
public class Contact {
    private final String firstName;
    private final String lastName;
    private final String displayName;
    private final String userName;
    private final Uri avatarUri;

    public Contact(String firstName, String lastName, String displayName, String userName, Uri avatarUri) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.userName = userName;
        this.avatarUri = avatarUri;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public Uri getAvatarUri() {
        return avatarUri;
    }
}

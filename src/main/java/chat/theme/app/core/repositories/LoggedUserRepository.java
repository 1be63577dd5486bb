/*
 * Declares how the logged-in user's id and contact record are read back and stored.
 */
package chat.theme.app.core.repositories;

import android.support.annotation.NonNull;

import chat.theme.app.core.objects.Contact;

public interface LoggedUserRepository {
    long fetchLoggedUserId();

    @NonNull
    Contact fetchLoggedUser();

    void storeLoggedUser(Contact contact);
}

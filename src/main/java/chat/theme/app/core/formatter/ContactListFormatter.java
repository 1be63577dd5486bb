/*
 * Builds the label shown for a chat in a list, choosing by how many users the chat holds. With no
 * users it is a fixed string resource, with one or two it is the chat's stored users_names, and
 * with three or more it names one contact found in Realm, put into a format string. The contact is
 * taken first from the newest comment not written by the logged user, then from the chat's member
 * list in order. The Realm instance and logged user id given to the constructor are used on every
 * call.
 */
package chat.theme.app.core.formatter;

import android.content.Context;

import chat.theme.app.R;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.RealmLong;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

public class ContactListFormatter {

    private Context context;
    private Realm realm;
    private long loggedUserId;

    public ContactListFormatter(Context context, Realm realm, long loggedUserId) {
        this.context = context;
        this.realm = realm;
        this.loggedUserId = loggedUserId;
    }

    public String format(Chat chat) {

        RealmResults<Comment> comments;

        String name;
        Contact contact = null;

        // Example: a chat with 3 entries in getUsers skips both short branches and goes on to the
        // Realm lookups below.
        int size = chat.getUsers().size();

        if (size == 0) {
            name = context.getString(R.string.chat_list_users_not_shared);

        } else if (size <= 2) {
            name = chat.getUsers_names();

        } else {
            // Only this chat's comments by other users are queried, newest first, so index 0 is
            // the latest comment someone else wrote.
            comments = realm.where(Comment.class)
                    .equalTo("id_chat", chat.getChatId())
                    .notEqualTo("id_user", loggedUserId)
                    .sort("created", Sort.DESCENDING)
                    .findAll();


            // Prefer the author of the latest comment not written by the logged user
            if (comments.size() > 0 && comments.get(0) != null) {
                contact = realm.where(Contact.class).equalTo("id_user", comments.get(0).getId_user()).findFirst();
            }

            // This runs when there is no such comment or its author has no stored Contact; the
            // first user in list order that has a Contact is taken.
            if (contact == null) {
                for (RealmLong user : chat.getUsers()) {
                    contact = realm.where(Contact.class).equalTo("id_user", user.getVal()).findFirst();

                    if (contact != null) {
                        break;
                    }
                }
            }

            if (contact != null) {
                name = String.format(context.getString(R.string.chat_list_users_format_2),
                        contact.getContactName(context.getResources()));
            } else {
                // With no Contact found at all, the label falls back to the same users_names
                // string that small chats use.
                name = chat.getUsers_names();
            }
        }
        return name;
    }


}

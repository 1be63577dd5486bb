/*
 * Fills three custom views in the activity's toolbar from a Chat: the subject, a list of people
 * formatted by ContactListFormatter, and an online dot. The activity's layout must contain all
 * three ids. The Realm is used to look up the other user and must stay open while presentChat
 * runs.
 */
package chat.theme.app.ui.chatdetail;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.core.formatter.ContactListFormatter;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Contact;

import io.realm.Realm;

/**
 * Shows a chat in the toolbar: its subject, its people and, for a one-to-one chat, whether the
 * other user is online.
 */
public class ChatActionBarPresenter {

    private final AppCompatActivity activity;
    private final Realm realm;
    private final long loggedUserId;

    public ChatActionBarPresenter(AppCompatActivity activity, Realm realm, long loggedUserId) {
        this.activity = activity;
        this.realm = realm;
        this.loggedUserId = loggedUserId;
    }

    public void presentChat(Chat chat) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Hides the built-in title so it does not show over the custom subject view.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        TextView subject = activity.findViewById(R.id.chat_toolbar_subject);
        TextView subtitle = activity.findViewById(R.id.chat_toolbar_subtitle);
        ImageView online = activity.findViewById(R.id.chat_toolbar_online);

        subject.setText(chat.getSubject());
        subtitle.setText(new ContactListFormatter(activity, realm, loggedUserId).format(chat));

        Contact contact = null;
        // Only a chat with exactly one user in its list counts as one-to-one. A group or an empty
        // list leaves contact null and the dot hidden, and so does a user id that is absent from
        // Realm.
        if (chat.getUsers().size() == 1) {
            contact = realm.where(Contact.class).equalTo("id_user", chat.getUsers().get(0).getVal()).findFirst();
        }
        online.setVisibility(contact != null && contact.isOnline() ? View.VISIBLE : View.GONE);
    }
}

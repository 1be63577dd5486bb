/*
 * Writes one Chat into a ChatViewHolder's views. It uses the Realm to find the other user of a
 * one-to-one chat and the downloader to load that user's picture. The Realm must be open while
 * bind runs, because both the formatter and the contact lookup read from it.
 */
package chat.theme.app.ui.chatlist;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import chat.theme.app.R;
import chat.theme.app.core.Utils;
import chat.theme.app.core.downloader.UserAvatarDownloader;
import chat.theme.app.core.formatter.ContactListFormatter;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;

import io.realm.Realm;

/**
 * Fills a chat row: subject, people, last comment, time, unread count, and for a one-to-one chat
 * the other user's avatar and online state.
 */
public class ThemeChatBinder {

    private final long loggedUserId;
    private final Realm realm;
    private final Resources resources;
    private final UserAvatarDownloader downloader;

    public ThemeChatBinder(long loggedUserId, Realm realm, Resources resources, UserAvatarDownloader downloader) {
        this.loggedUserId = loggedUserId;
        this.realm = realm;
        this.resources = resources;
        this.downloader = downloader;
    }

    public void bind(Chat chat, ChatViewHolder holder) {
        Context context = holder.itemView.getContext();
        holder.title.setText(chat.getSubject());
        holder.subject.setText(new ContactListFormatter(context, realm, loggedUserId).format(chat));

        Comment lastComment = chat.getLast_comment();
        // Empty when there is no last comment or it has no text; otherwise the author and the text
        // are joined as "author: text".
        holder.lastComment.setText(lastComment == null || lastComment.getText() == null ? ""
                : lastComment.getAuthor() + ": " + lastComment.getText());
        holder.time.setText(Utils.getPackedCommentDateFormatted(context, chat.getEdited()));

        int badges = chat.getBadges();
        // Counts above 99 are capped, so 120 shows "99+" and 7 shows "7".
        holder.badges.setText(badges > 99 ? "99+" : String.valueOf(badges));
        // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
        // when the count reaches zero.
        holder.badges.setVisibility(badges > 0 ? View.VISIBLE : View.INVISIBLE);

        Contact contact = null;
        // Exactly one user marks a one-to-one chat; any other size leaves contact null.
        if (chat.getUsers().size() == 1) {
            contact = realm.where(Contact.class).equalTo("id_user", chat.getUsers().get(0).getVal()).findFirst();
        }
        if (contact != null) {
            downloader.downloadIntoView(contact, holder.image);
        } else {
            // When no contact was found, a chat with more than one user gets the group picture,
            // and one with one or zero users gets the single-user picture.
            holder.image.setImageDrawable(resources.getDrawable(
                    chat.getUsers().size() > 1 ? R.drawable.group_default : R.drawable.user_default));
        }
        // The online dot shows only for a contact found in Realm who is online.
        holder.online.setVisibility(contact != null && contact.isOnline() ? View.VISIBLE : View.GONE);
    }
}

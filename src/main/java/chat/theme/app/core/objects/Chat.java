package chat.theme.app.core.objects;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A chat as the logged user sees it. Field names are the Realm columns and the JSON keys.
 */
public class Chat extends RealmObject {
    @PrimaryKey
    private long id_chat;
    private String subject;
    private long author;
    /** The other participants. */
    private RealmList<RealmLong> users = new RealmList<>();
    private String users_names;
    /** Unread comments of the logged user. */
    private int badges;
    private Date edited;
    private boolean left;
    /** A broadcast (ThemeCast). */
    private boolean cast;
    private Comment last_comment;

    public long getChatId() {
        return id_chat;
    }

    public String getSubject() {
        return subject;
    }

    public long getAuthor() {
        return author;
    }

    public RealmList<RealmLong> getUsers() {
        return users;
    }

    public String getUsers_names() {
        return users_names;
    }

    public int getBadges() {
        return badges;
    }

    public void setBadges(int badges) {
        this.badges = badges;
    }

    public Date getEdited() {
        return edited;
    }

    public void setEdited(Date edited) {
        this.edited = edited;
    }

    public Comment getLast_comment() {
        return last_comment;
    }

    /**
     * True when the user is the caster of this broadcast, who sees the members' comments as packs.
     */
    public boolean isThemeCast(long userId) {
        return cast && author == userId;
    }

    /**
     * True when the user receives this broadcast without having cast it.
     */
    public boolean isMemberOfThemeCast(long userId) {
        return cast && author != userId;
    }
}

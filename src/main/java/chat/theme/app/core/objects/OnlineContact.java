/*
 * One contact's presence: a user id and an online flag, with getters only.
 */
package chat.theme.app.core.objects;

/**
 * The presence of one contact.
 */
public class OnlineContact {
    private long id_user;
    private boolean online;

    public long getId_user() {
        return id_user;
    }

    public boolean isOnline() {
        return online;
    }
}

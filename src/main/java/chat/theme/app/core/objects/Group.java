/*
 * Stores a named group of user ids as a Realm row, alongside a ready-made string of their names.
 */
package chat.theme.app.core.objects;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * A named set of contacts, for starting chats with them.
 */
public class Group extends RealmObject {
    @PrimaryKey
    private long id_group;
    /**
     * Realm rejects a null name for this column.
     */
    @Required
    private String name;
    private RealmList<RealmLong> users = new RealmList<>();
    /**
     * Kept as a stored string and not rebuilt from users here, so it only changes when the row is
     * written again.
     */
    private String users_names;

    public long getId_group() {
        return id_group;
    }

    public String getName() {
        return name;
    }

    public RealmList<RealmLong> getUsers() {
        return users;
    }

    public String getUsers_names() {
        return users_names;
    }
}

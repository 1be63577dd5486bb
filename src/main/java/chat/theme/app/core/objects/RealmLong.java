package chat.theme.app.core.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user id inside a RealmList (Chat.users, Group.users). The JSON form is a plain number.
 */
public class RealmLong extends RealmObject {
    @PrimaryKey
    private long val;

    public RealmLong() {
    }

    public RealmLong(long val) {
        this.val = val;
    }

    public long getVal() {
        return val;
    }
}

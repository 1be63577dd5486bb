package chat.theme.app.core.objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A string inside a RealmList. The JSON form is a plain string.
 */
public class RealmString extends RealmObject {
    @PrimaryKey
    private String val;

    public RealmString() {
    }

    public RealmString(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

package chat.theme.app.core.objects;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A shared file, used only by the retired files screens (schema 19 no longer holds it).
 */
public class File extends RealmObject {
    @PrimaryKey
    private long id_file;
    private String title;
    private String url;
    private Date edited;

    public long getId_file() {
        return id_file;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public Date getEdited() {
        return edited;
    }
}

package chat.theme.app.core.objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A comment of a chat. id_user 0 marks an event row. In a broadcast, pack holds the caster's
 * replies to this comment.
 */
public class Comment extends RealmObject {
    @PrimaryKey
    private long id_comment;
    private long id_chat;
    private long id_user;
    private Long id_file;
    /** The author's display name. */
    private String author;
    /** The author's avatar URL. */
    private String image;
    private String text;
    private String attachment;
    private String attachment_thumb;
    private Date created;
    private Date edited;
    private boolean read;
    private RealmList<PackedComment> pack = new RealmList<>();

    /**
     * The comment id of a notification: a plain number, or a JSON object (as NotificationAdapter
     * flattens it) holding id_comment. 0 when none can be read.
     */
    public static long parseNotificationCommentId(String id) {
        if (id == null) {
            return 0;
        }
        try {
            return Long.parseLong(id.trim());
        } catch (NumberFormatException ignored) {
        }
        try {
            JsonElement element = new JsonParser().parse(id);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("id_comment")) {
                    return object.get("id_comment").getAsLong();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return 0;
    }

    public long getId_comment() {
        return id_comment;
    }

    public long getId_chat() {
        return id_chat;
    }

    public long getId_user() {
        return id_user;
    }

    public Long getId_file() {
        return id_file;
    }

    public String getAuthor() {
        return author;
    }

    public String getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getAttachmentThumb() {
        return attachment_thumb;
    }

    public Date getCreated() {
        return created;
    }

    public Date getEdited() {
        return edited;
    }

    public boolean isRead() {
        return read;
    }

    public RealmList<PackedComment> getPack() {
        return pack;
    }
}

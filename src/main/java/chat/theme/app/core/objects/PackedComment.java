/*
 * Stores one reply inside a broadcast pack as its own Realm row, separate from Comment.
 */
package chat.theme.app.core.objects;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A reply inside a broadcast pack; it carries its own copy of the comment fields.
 */
public class PackedComment extends RealmObject {
    /**
     * The key is only unique among packed comments, so the same id can also exist in the Comment
     * table.
     */
    @PrimaryKey
    private long id_comment;
    private long id_chat;
    private long id_user;
    /**
     * Boxed, so a reply with no file keeps null rather than 0.
     */
    private Long id_file;
    private String author;
    private String image;
    private String text;
    private String attachment;
    private String attachment_thumb;
    private Date created;
    private Date edited;
    private boolean read;

    public long getId_user() {
        return id_user;
    }

    public String getText() {
        return text;
    }

    public String getAuthor() {
        return author;
    }

    public String getAttachment() {
        return attachment;
    }

    public String getAttachmentThumb() {
        return attachment_thumb;
    }

    /**
     * The only date exposed here; created is stored but has no getter.
     */
    public Date getEdited() {
        return edited;
    }
}

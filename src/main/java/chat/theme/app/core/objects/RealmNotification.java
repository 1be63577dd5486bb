/*
 * Holds one pending notification as a Realm row, written through setters and read back through
 * getters. No field is a primary key, so several notifications for the same chat can exist side by
 * side.
 */
package chat.theme.app.core.objects;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A notification waiting in the tray: a chat's comment or chat event (id_chat), or a relationship
 * request (id_relationship, with id_chat 0).
 */
public class RealmNotification extends RealmObject {
    /**
     * Zero when the row comes from a relationship request, so readers can branch on it to tell the
     * two kinds apart.
     */
    private long id_chat;
    private long id_contact;
    private String image;
    /**
     * Boxed so a notification can carry no image id at all, with null kept distinct from zero.
     */
    private Integer imageId;
    private String title;
    private String message;
    private Date time;
    /**
     * Stays zero for chat notifications, since a long field defaults to zero when never set.
     */
    private long id_relationship;

    public long getId_chat() {
        return id_chat;
    }

    public void setId_chat(long id_chat) {
        this.id_chat = id_chat;
    }

    public long getId_contact() {
        return id_contact;
    }

    public void setId_contact(long id_contact) {
        this.id_contact = id_contact;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getImageId() {
        return imageId;
    }

    public void setImageId(Integer imageId) {
        this.imageId = imageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public long getId_relationship() {
        return id_relationship;
    }

    public void setId_relationship(long id_relationship) {
        this.id_relationship = id_relationship;
    }
}

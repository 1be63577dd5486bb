/*
 * Stores one blocked user as a Realm row. Its columns mirror Contact's, but only some have
 * accessors here. Contact.getContactName(Resources, BlockedContact) builds a display name from it.
 */
package chat.theme.app.core.objects;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user the logged user has blocked; the same columns as Contact.
 */
public class BlockedContact extends RealmObject {
    /**
     * Realm keeps at most one row for each id_user.
     */
    @PrimaryKey
    private long id_user;
    private String first_name;
    private String last_name;
    private String username;
    private String email;
    private String email_work;
    private String image;
    private String company;
    private String phone;
    private String phone_work;
    private String address;
    private String city;
    private String state;
    private String country;
    private boolean online;
    private boolean favorite;
    /**
     * A Date column, so it is parsed from the server's date format wherever this object is read
     * from JSON.
     */
    private Date edited;
    private boolean deleted;

    /**
     * On a managed object, each setter here throws unless called inside a Realm write transaction.
     */
    public long getId_user() {
        return id_user;
    }

    public void setId_user(long id_user) {
        this.id_user = id_user;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCompany() {
        return company;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEdited(Date edited) {
        this.edited = edited;
    }
}

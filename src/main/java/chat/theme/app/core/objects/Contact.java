/*
 * Holds a contact of the logged user, or the user's own profile, as a Realm row. Its static
 * helpers turn name parts and usernames into display strings. The instance name helper sends this
 * row's fields through the same path as the static one, so every caller gets one format.
 */
package chat.theme.app.core.objects;

import android.content.res.Resources;

import java.util.Date;

import chat.theme.app.R;
import chat.theme.app.core.formatter.NameFormatter;
import chat.theme.app.core.formatter.UsernameFormatter;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A contact of the logged user, and the logged user's own profile. Field names are the Realm
 * columns and the JSON keys.
 */
public class Contact extends RealmObject {
    /**
     * Realm keeps at most one row for each id_user, so the user's own profile and a contact with
     * the same id share one row.
     */
    @PrimaryKey
    private long id_user;
    private String username;
    private String first_name;
    private String last_name;
    private String company;
    private String email;
    private String email_work;
    private String phone;
    private String phone_work;
    private String address;
    private String city;
    private String state;
    private String country;
    private String image;
    private boolean favorite;
    private Date edited;
    private boolean deleted;
    /** Local presence state, set by the online check; never read from or written to JSON. */
    private boolean online;

    /**
     * The company is passed to the formatter first, then the first and last name.
     */
    public String getContactName(Resources res) {
        return getContactName(res, first_name, last_name, company);
    }

    /**
     * Static, so callers with bare strings get the same result as the instance method.
     */
    public static String getContactName(Resources res, String firstName, String lastName, String company) {
        return new NameFormatter(res).format(company, firstName, lastName);
    }

    /**
     * The formatter takes the whole blocked contact and reads the name fields from it itself.
     */
    public static String getContactName(Resources res, BlockedContact contact) {
        return new NameFormatter(res).format(contact);
    }

    /**
     * The username as shown to users; empty when there is none.
     */
    public static String usernameFormat(Resources res, String username) {
        // Null and "" both give "", so the username template is never filled with an empty name.
        if (username == null || username.isEmpty()) {
            return "";
        }
        // The name is first normalised by UsernameFormatter and then placed into the localized
        // template through String.format.
        return String.format(res.getString(R.string.username_format), new UsernameFormatter().format(username));
    }

    public long getId_user() {
        return id_user;
    }

    /**
     * On a managed object, each setter here throws unless called inside a Realm write transaction.
     */
    public void setId_user(long id_user) {
        this.id_user = id_user;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail_work() {
        return email_work;
    }

    public void setEmail_work(String email_work) {
        this.email_work = email_work;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone_work() {
        return phone_work;
    }

    public void setPhone_work(String phone_work) {
        this.phone_work = phone_work;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Date getEdited() {
        return edited;
    }

    /**
     * Reflects only the last presence check stored locally.
     */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}

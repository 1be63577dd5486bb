/*
 * Gson maps one search hit onto these fields using snake_case keys. Every field is read-only
 * except status, which has a setter so a caller can change a hit's relationship state in place
 * without searching again.
 */
package chat.theme.app.core.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A user found by a search, with status "not_contact", "pending" or "contact" as the logged user
 * sees them.
 */
public class SearchedContact {
    /**
     * Held as an int, unlike the long ids stored in RealmLong, so comparing the two widens this
     * value.
     */
    @SerializedName("id_user")
    private int idUser;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String company;
    private String username;
    private String image;
    private String status;

    public int getIdUser() {
        return idUser;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public String getUsername() {
        return username;
    }

    public String getImage() {
        return image;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

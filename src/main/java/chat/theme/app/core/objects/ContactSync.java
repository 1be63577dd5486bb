package chat.theme.app.core.objects;

/**
 * One e-mail address or phone number of the address book, sent to match accounts.
 */
public class ContactSync {
    private String email;
    private String phone;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}

/*
 * Turns contact fields into one display name. A non-empty company wins; otherwise first and last
 * name are joined through the contact_name_complete string resource, or whichever single name is
 * present is used. The Contact and BlockedContact overloads only pull out the same three fields
 * and pass them on.
 */
package chat.theme.app.core.formatter;

import android.content.res.Resources;

import chat.theme.app.R;
import chat.theme.app.core.objects.BlockedContact;
import chat.theme.app.core.objects.Contact;

public class NameFormatter {

    private Resources resources;

    public NameFormatter(Resources resources) {
        this.resources = resources;
    }

    public String format(Contact contact) {
        return format(contact.getCompany(), contact.getFirst_name(), contact.getLast_name());
    }

    public String format(BlockedContact contact) {
        return format(contact.getCompany(), contact.getFirst_name(), contact.getLast_name());
    }

    public String format(String company, String firstName, String lastName) {
        String fullName;

        // An empty company string counts as missing, so the personal names are used instead.
        if (company != null && !company.isEmpty()) {
            fullName = company;
        } else if (firstName != null && lastName != null) {
            fullName = String.format(resources.getString(R.string.contact_name_complete),
                    firstName, lastName);
        } else if (lastName == null) {
            // Example: no company, first name set and last name null returns the first name alone;
            // with both names null the result is null.
            fullName = firstName;
        } else {
            fullName = lastName;
        }

        return fullName;
    }
}

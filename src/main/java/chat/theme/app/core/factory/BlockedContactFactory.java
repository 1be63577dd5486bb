/*
 * Builds a new BlockedContact from one Contact by copying its id, names, email, phone, image,
 * username and edited value. Each make() call returns a separate object holding the contact's
 * values at that moment.
 */
package chat.theme.app.core.factory;

import chat.theme.app.core.objects.BlockedContact;
import chat.theme.app.core.objects.Contact;

public class BlockedContactFactory {

    private Contact contact;

    public BlockedContactFactory(Contact contact) {
        this.contact = contact;
    }

    public BlockedContact make() {
        BlockedContact blockedContact = new BlockedContact();
        blockedContact.setId_user(contact.getId_user());
        blockedContact.setFirst_name(contact.getFirst_name());
        blockedContact.setLast_name(contact.getLast_name());
        blockedContact.setEmail(contact.getEmail());
        blockedContact.setPhone(contact.getPhone());
        blockedContact.setImage(contact.getImage());
        blockedContact.setUsername(contact.getUsername());
        blockedContact.setEdited(contact.getEdited());
        return blockedContact;
    }
}

/*
 * Checks that BlockedContactFactory turns a Contact into a BlockedContact that keeps the user id,
 * username, image and display name. It runs under Robolectric because the name lookup needs
 * Android Resources.
 */
package chat.theme.app.core.factory;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import chat.theme.app.core.objects.BlockedContact;
import chat.theme.app.core.objects.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockedContactFactoryTest {
    @Test
    public void blockedCopyKeepsIdentityAndName() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Contact contact = new Contact();
        contact.setId_user(42);
        contact.setFirst_name("Ann");
        contact.setLast_name("Lee");
        contact.setUsername("ann");
        contact.setImage("http://127.0.0.1/a.jpg");

        // make() builds the copy from the contact passed to the constructor; the asserts below
        // check each field that should carry over.
        BlockedContact blocked = new BlockedContactFactory(contact).make();

        assertEquals(42, blocked.getId_user());
        assertEquals("ann", blocked.getUsername());
        assertEquals("http://127.0.0.1/a.jpg", blocked.getImage());
        // Compares the contact's own name method with the static one applied to the blocked copy,
        // so both name paths must agree.
        assertEquals(contact.getContactName(res), Contact.getContactName(res, blocked));
        // The first and last names are joined with one space, giving "Ann Lee".
        assertEquals("Ann Lee", Contact.getContactName(res, blocked));
    }
}

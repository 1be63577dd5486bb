/*
 * Tests how ContactListFormatter builds a chat's title from its user list, the contacts stored in
 * Realm and the chat's comments. setUp opens the default Realm and stores contact 5 (Ann Lee, no
 * company) and contact 7 (Bob Roe, company Acme), and tearDown closes it. The helpers build
 * Contact and Chat objects from JSON through Gson, the same way the server's data is read. The
 * formatter is built with the test's Context, the open Realm and a logged user id of 1.
 */
package chat.theme.app.core.formatter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.Contact;

import chat.theme.app.core.typeadapters.TimestampAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactListFormatterTest {
    /**
     * TimestampAdapter is registered for Date so that the comments' "created" strings parse into
     * dates, which the formatter needs to pick the latest comment.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new TimestampAdapter()).create();
    private Context context;
    private Realm realm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Realm must be initialised with a Context before getDefaultInstance can open the default
        // database.
        Realm.init(context);
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(contact(5, "Ann", "Lee", null));
        realm.copyToRealmOrUpdate(contact(7, "Bob", "Roe", "Acme"));
        realm.commitTransaction();
    }

    @After
    public void tearDown() {
        realm.close();
    }

    /**
     * The JSON leaves "company" out when it is null, so Ann's contact is stored with no company at
     * all rather than with an empty one.
     */
    private Contact contact(long id, String first, String last, String company) {
        return gson.fromJson("{\"id_user\":" + id + ",\"first_name\":\"" + first + "\",\"last_name\":\"" + last + "\""
                + (company == null ? "" : ",\"company\":\"" + company + "\"") + "}", Contact.class);
    }

    /**
     * Every chat has id 3, the id the comments in the second test point to, and the fixed
     * users_names "Ann Lee, Bob". The users argument is spliced into the array as objects such as
     * {"val":5}.
     */
    private Chat chat(String users) {
        return gson.fromJson("{\"id_chat\":3,\"users\":[" + users + "],\"users_names\":\"Ann Lee, Bob\"}", Chat.class);
    }

    @Test
    public void titleFollowsTheNumberOfUsers() {
        // The third argument is the logged user's id, 1, which matches none of the stored
        // contacts.
        ContactListFormatter formatter = new ContactListFormatter(context, realm, 1);

        assertEquals("Not shared with anyone", formatter.format(chat("")));
        // With exactly two users the title is users_names as it stands, not names rebuilt from the
        // contacts.
        assertEquals("Ann Lee, Bob", formatter.format(chat("{\"val\":5},{\"val\":7}")));
        // Three users and no comments: the first user with a stored contact.
        assertEquals("Ann Lee & others", formatter.format(chat("{\"val\":9},{\"val\":5},{\"val\":7}")));
    }

    @Test
    public void latestCommentOfAnotherUserNamesAGroupChat() {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(gson.fromJson("{\"id_comment\":1,\"id_chat\":3,\"id_user\":5,\"created\":\"2020-01-01 10:00:00\"}", Comment.class));
        realm.copyToRealmOrUpdate(gson.fromJson("{\"id_comment\":2,\"id_chat\":3,\"id_user\":7,\"created\":\"2020-01-02 10:00:00\"}", Comment.class));
        // The logged user's own newer comment is passed over.
        realm.copyToRealmOrUpdate(gson.fromJson("{\"id_comment\":3,\"id_chat\":3,\"id_user\":1,\"created\":\"2020-01-03 10:00:00\"}", Comment.class));
        realm.commitTransaction();

        // Comments 1 and 2 come from users 5 and 7, and comment 3 from the logged user is skipped.
        // That leaves user 7's comment of 2020-01-02 as the latest, and the title shows Bob's
        // company "Acme" instead of his name.
        assertEquals("Acme & others", new ContactListFormatter(context, realm, 1).format(chat("{\"val\":9},{\"val\":5},{\"val\":7}")));
    }
}

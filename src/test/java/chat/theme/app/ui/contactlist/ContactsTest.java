/*
 * Robolectric tests of the contact screens: the home screen's contact tab, a contact's detail with
 * blocking and unblocking, user search and requests, accepting requests, the request dialogs
 * raised from stored notifications, group creation, and address-book sync and invitations. Each
 * test builds its screens with Robolectric and acts on views found with row(). It checks the
 * outcome through call() as the user concerned, through the default Realm, or through the intents
 * that were started. Several tests deliberately time taps against pending answers or rebuilt rows,
 * using waitForAnswersQueued() and notifyDataSetChanged(), to check that a tap still reaches the
 * right contact. The small helpers here open ContainerActivity with a given child, look up Bob in
 * Ann's contacts and show the contact tab.
 */
package chat.theme.app.ui.contactlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;

import chat.theme.app.AddressBook;
import chat.theme.app.AppTestCase;
import chat.theme.app.R;
import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Contact;
import chat.theme.app.core.objects.RealmNotification;
import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.contactadd.ContactAddActivity;
import chat.theme.app.ui.contactdetail.ContactActivity;
import chat.theme.app.ui.contacts.GroupAddActivity;
import chat.theme.app.ui.contacts.InviteFriendsActivity;
import chat.theme.app.ui.contacts.LocalContactActivity;
import chat.theme.app.ui.home.HomeTabsActivity;
import chat.theme.app.ui.newchat.NewChatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ContactsTest extends AppTestCase {

    /**
     * Opens ContainerActivity with the given child fragment passed as the EXTRA_FRAGMENT extra,
     * and runs it to resumed.
     */
    private Activity container(ContainerActivity.ChildFragment child) {
        return Robolectric.buildActivity(ContainerActivity.class, new Intent()
                .putExtra(ContainerActivity.EXTRA_FRAGMENT, child)).setup().get();
    }

    /**
     * Scans Ann's contacts on the server for the entry whose id_user is bobId, and returns null if
     * Bob is not among them.
     */
    private JsonObject bobAsSeenByAnn() throws Exception {
        for (JsonElement contact : call(ann, "GET", "contact/").getAsJsonArray()) {
            if (contact.getAsJsonObject().get("id_user").getAsLong() == bobId) {
                return contact.getAsJsonObject();
            }
        }
        return null;
    }

    /** Shows the home screen's contact tab and returns its list. */
    private static RecyclerView contactTab(Activity home) {
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // This always-true waitFor is there only for its wait, which lets the pager settle on page
        // 1 before its view is read.
        waitFor("idle", () -> true);
        // getChildAt(1) assumes the pager's child views are in page order, with the contact tab
        // second.
        return ((ViewPager) home.findViewById(R.id.pager)).getChildAt(1).findViewById(R.id.list);
    }

    /** Carol signs up and asks Ann to be her contact. */
    private String carolAsks() throws Exception {
        String carol = signUp(newName("carol"), "Carol", "Vee");
        call(carol, "POST", "contact/", "id_user", String.valueOf(annId));
        return carol;
    }

    @Test
    public void theContactListShowsContactsAndTheirFavouriteStar() throws Exception {
        annAndBob();
        Activity home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        RecyclerView list = contactTab(home);
        // The star toggles the favourite: the first tap sets it on the server and in Realm, and
        // the second clears it on the server.
        row(list, R.id.contact_name, "Bob Roe").findViewById(R.id.contact_favorite).performClick();
        waitFor("the favourite", () -> bobAsSeenByAnn().get("favorite").getAsBoolean());
        // The Realm instance is opened on the test thread so that waitFor can read the local copy,
        // and it is closed once both checks are done.
        Realm realm = Realm.getDefaultInstance();
        waitFor("the stored favourite", () -> realm.where(Contact.class).equalTo("id_user", bobId).findFirst().isFavorite());
        row(list, R.id.contact_name, "Bob Roe").findViewById(R.id.contact_favorite).performClick();
        waitFor("no favourite", () -> !bobAsSeenByAnn().get("favorite").getAsBoolean());
        realm.close();

        // A tap on the row itself, not on the star, opens the contact's detail with Bob's id as
        // EXTRA_ID.
        row(list, R.id.contact_name, "Bob Roe").performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bobId, open.getLongExtra(ContactActivity.EXTRA_ID, -1));
    }

    @Test
    public void aStarSentWhileTheListRefreshesMarksTheContactTapped() throws Exception {
        annAndBob();
        Activity home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        RecyclerView list = contactTab(home);
        // The star view is captured before the refresh, so the later tap lands on the view that
        // showed Bob at that time.
        View bobsStar = row(list, R.id.contact_name, "Bob Roe").findViewById(R.id.contact_favorite);
        waitForCalls();
        // Abe becomes a contact, to be listed before Bob, and the list refreshes; Bob's star is
        // tapped before that answer is shown.
        String abe = signUp(newName("abe"), "Abe", "Ash");
        call(abe, "POST", "contact/", "id_user", String.valueOf(annId));
        // acceptFirstRequest(ann) makes Abe a contact before the refresh runs.
        acceptFirstRequest(ann);
        for (Fragment tab : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
            if (tab instanceof ContactListFragment) {
                ((ContactListFragment) tab).onRefresh();
            }
        }
        // The first wait leaves the refresh's answer queued but not yet applied, so the star is
        // tapped on the old rows.
        waitForAnswersQueued();
        bobsStar.performClick();
        // The second wait queues the favourite's answer behind the refresh's answer.
        waitForAnswersQueued();
        Realm realm = Realm.getDefaultInstance();
        waitFor("Bob's star", () -> realm.where(Contact.class).equalTo("id_user", bobId).findFirst().isFavorite());
        // Exactly one stored favourite shows that the star went to Bob and not to Abe, who now
        // holds Bob's old position.
        assertEquals(1, realm.where(Contact.class).equalTo("favorite", true).count());
        realm.close();
    }

    @Test
    public void leavingTheGroupsAndTheBlockedWhileTheyRefresh() throws Exception {
        annAndBob();
        // The groups and blocked screens get the same check: first load, refresh, then leave while
        // the refresh is pending.
        for (ContainerActivity.ChildFragment child : new ContainerActivity.ChildFragment[]{
                ContainerActivity.ChildFragment.groups, ContainerActivity.ChildFragment.blocked}) {
            FragmentActivity screen = (FragmentActivity) container(child);
            // After the first load, the container's first fragment is cast to
            // SwipeRefreshLayout.OnRefreshListener and refreshed, a cast that fails if the hosted
            // fragment does not implement it.
            waitForCalls();
            ((SwipeRefreshLayout.OnRefreshListener) screen.getSupportFragmentManager().getFragments().get(0)).onRefresh();
            // No assertion follows: the test passes if leaving with the refresh pending throws
            // nothing.
            leave(screen);
        }
    }

    @Test
    public void aContactsDetailListsTheirChatsAndBlocksThem() throws Exception {
        annAndBob();
        Activity contact = Robolectric.buildActivity(ContactActivity.class,
                new Intent().putExtra(ContactActivity.EXTRA_ID, bobId)).setup().get();
        // row() is used here only as a lookup: the Lunch chat shared with Bob must appear in his
        // detail list.
        row(contact.findViewById(R.id.list), R.id.chat_title, "Lunch");
        shadowOf(contact).clickMenuItem(R.id.menu_compose);
        Intent compose = shadowOf(contact).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), compose.getComponent().getClassName());
        // Compose hands Bob's id to NewChatActivity as its EXTRA_ID.
        assertEquals(bobId, compose.getLongExtra(NewChatActivity.EXTRA_ID, -1));

        shadowOf(contact).clickMenuItem(R.id.menu_block);
        press(DialogAction.POSITIVE);
        // Confirming the block finishes the detail screen, and the test waits for that before
        // checking the outcome.
        waitFor("leaving", contact::isFinishing);
        assertEquals(bobId, call(ann, "GET", "contact/blocked/").getAsJsonArray().get(0).getAsJsonObject().get("id_user").getAsLong());
        Realm realm = Realm.getDefaultInstance();
        // Once blocked, both Bob's contact record and the chat shared with him must be gone from
        // the local store.
        assertNull(realm.where(Contact.class).equalTo("id_user", bobId).findFirst());
        assertNull(realm.where(Chat.class).equalTo("id_chat", chatId).findFirst());
        realm.close();

        // On the blocked list, tapping Bob and confirming unblocks him, which empties Ann's
        // blocked list on the server.
        Activity blocked = container(ContainerActivity.ChildFragment.blocked);
        row(blocked.findViewById(R.id.list), R.id.contact_name, "Bob Roe").performClick();
        press(DialogAction.POSITIVE);
        waitFor("the unblock", () -> call(ann, "GET", "contact/blocked/").getAsJsonArray().size() == 0);
    }

    @Test
    public void leavingAContactWhileTheBlockIsSent() throws Exception {
        annAndBob();
        Activity contact = Robolectric.buildActivity(ContactActivity.class,
                new Intent().putExtra(ContactActivity.EXTRA_ID, bobId)).setup().get();
        shadowOf(contact).clickMenuItem(R.id.menu_block);
        // The dialog's button is clicked and the screen is left straight away, without waiting for
        // the block's answer.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        leave(contact);
        // Exactly one blocked contact shows that the block was still sent although the screen went
        // away.
        assertEquals(1, call(ann, "GET", "contact/blocked/").getAsJsonArray().size());
    }

    @Test
    public void usersAreFoundAndAskedToBeContacts() throws Exception {
        annAndBob();
        String carolName = newName("carol");
        String carol = signUp(carolName, "Carol", "Vee");
        // Dan's user name is built from Carol's, and the same search later lists Dan's row too.
        String dan = signUp(newName(carolName + "dan"), "Dan", "Vee");
        Activity add = Robolectric.buildActivity(ContactAddActivity.class).setup().get();
        SearchView[] found = new SearchView[1];
        // The SearchView is found by type in the window's view tree once it exists. The
        // one-element array carries it out of the lambda.
        waitFor("the search field", () -> (found[0] = find(add.getWindow().getDecorView(), SearchView.class)) != null);
        SearchView search = found[0];
        // Submitting the query, with true, runs the search.
        search.setQuery(carolName, true);
        RecyclerView list = add.findViewById(R.id.list);
        // A tap on a row that the list is rebuilding, as after a search's answer, is dropped.
        View carolRow = row(list, R.id.contact_name, "Carol Vee");
        // notifyDataSetChanged marks every row for rebinding, so the tap on carolRow below falls
        // on a row that is being rebuilt.
        list.getAdapter().notifyDataSetChanged();
        carolRow.findViewById(R.id.contact_add_invite).performClick();
        // A fresh lookup returns the rebound row, and its tap must be the only request Carol
        // receives.
        row(list, R.id.contact_name, "Carol Vee").findViewById(R.id.contact_add_invite).performClick();
        waitFor("the request", () -> call(carol, "GET", "relationship-request/").getAsJsonArray().size() == 1);
        waitFor("the confirmation", () -> dialog().isShowing() && shows(dialog().getView(), "Request sent"));
        assertTrue(shows(row(list, R.id.contact_name, "Carol Vee"), "Pending"));
        // The dialog is dismissed so that the next wait can only match the refusal.
        dialog().dismiss();

        // Dan blocks Ann after the search: the server refuses the request.
        call(dan, "PUT", "contact/blocked/" + annId + "/");
        // Dan's row is still listed from the earlier search, though the server now refuses a
        // request to him.
        row(list, R.id.contact_name, "Dan Vee").findViewById(R.id.contact_add_invite).performClick();
        waitFor("the refusal", () -> dialog().isShowing() && shows(dialog().getView(), "The request could not be sent"));
    }

    @Test
    public void aRequestIsAcceptedFromTheRequestsScreen() throws Exception {
        annAndBob();
        String carol = carolAsks();
        String dan = signUp(newName("dan"), "Dan", "Dee");
        // Dan asks too, so the requests screen lists two rows.
        call(dan, "POST", "contact/", "id_user", String.valueOf(annId));
        Activity requests = container(ContainerActivity.ChildFragment.contactRequests);
        RecyclerView list = requests.findViewById(R.id.list);
        // Dan's row view is captured before Carol's accept, so the later tap lands on it even
        // while the list changes.
        View danRow = row(list, R.id.contact_name, "Dan Dee");
        row(list, R.id.contact_name, "Carol Vee").findViewById(R.id.contact_request_accept).performClick();
        // Each accept opens a confirmation dialog, and its positive button sends the accept.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Dan's request is accepted too before the answer about Carol's comes in.
        waitForAnswersQueued();
        danRow.findViewById(R.id.contact_request_accept).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForAnswersQueued();
        // The list must be empty once both answers are handled.
        waitFor("the answers", () -> list.getAdapter().getItemCount() == 0);
        waitFor("the new contact", () -> call(carol, "GET", "contact/").getAsJsonArray().size() == 1);
        assertEquals(1, call(dan, "GET", "contact/").getAsJsonArray().size());
        Realm realm = Realm.getDefaultInstance();
        // One stored Contact with Carol's user id shows that the accept was also saved locally.
        waitFor("the stored contact", () -> realm.where(Contact.class).equalTo("id_user", userId(carol)).count() == 1);
        realm.close();
    }

    @Test
    public void theRequestsOfStoredNotificationsAreAskedOneAtATime() throws Exception {
        annAndBob();
        String[] names = {"Carol", "Dan", "Eve"};
        for (String name : names) {
            // Carol, Dan and Eve each sign up and ask Ann, which gives three pending requests.
            call(signUp(newName(name.toLowerCase()), name, "Vee"), "POST", "contact/", "id_user", String.valueOf(annId));
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Each request's id_relationship is stored as a RealmNotification, all in one transaction
        // committed before the home screen opens.
        for (JsonElement request : call(ann, "GET", "relationship-request/").getAsJsonArray()) {
            realm.createObject(RealmNotification.class).setId_relationship(request.getAsJsonObject().get("id_relationship").getAsLong());
        }
        realm.commitTransaction();
        realm.close();
        // The home screen is expected to raise one request dialog per stored notification.
        Robolectric.buildActivity(HomeTabsActivity.class).setup();
        for (String name : names) {
            // The dialogs are expected in the order Carol, Dan, Eve, one for each pass of the
            // loop.
            waitFor(name + "'s request", () -> dialog().isShowing() && shows(dialog().getView(), name + " Vee"));
            // Declining with the negative button makes room for the next request's dialog.
            dialog().getActionButton(DialogAction.NEGATIVE).performClick();
            waitForCalls();
            waitFor("idle", () -> true);
            int showing = 0;
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                showing += dialog.isShowing() ? 1 : 0;
            }
            // After each decline at most one dialog may be showing, so the requests are never
            // asked at the same time.
            assertTrue(showing <= 1);
        }
    }

    @Test
    public void aGroupNeedsANameAndTwoMembers() throws Exception {
        annAndBob();
        // Carol becomes Ann's second contact, which the two-member group needs.
        carolIsAContact(newName("carol"));

        Activity groups = container(ContainerActivity.ChildFragment.groups);
        groups.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(groups).getNextStartedActivity();
        assertEquals(GroupAddActivity.class.getName(), add.getComponent().getClassName());
        Activity groupAdd = Robolectric.buildActivity(GroupAddActivity.class, add).setup().get();
        RecyclerView members = groupAdd.findViewById(R.id.list);
        // Only Bob is picked and no name is set, so the save is refused.
        row(members, R.id.contact_name, "Bob Roe").performClick();
        shadowOf(groupAdd).clickMenuItem(R.id.menu_save);
        // Checked straight after the save, with no wait: the refused save leaves Ann with no
        // groups.
        assertEquals(0, call(ann, "GET", "group/").getAsJsonArray().size());

        ((EditText) groupAdd.findViewById(R.id.group_name)).setText("Friends");
        // With a name and Carol picked as well, the group has the two members the save needs.
        row(members, R.id.contact_name, "Carol Vee").performClick();
        shadowOf(groupAdd).clickMenuItem(R.id.menu_save);
        waitFor("the group", () -> call(ann, "GET", "group/").getAsJsonArray().size() == 1);
        JsonArray users = call(ann, "GET", "group/").getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("users");
        // The group's users are exactly the two picked members.
        assertEquals(2, users.size());
    }

    @Test
    public void theAddressBookFindsFriendsAndInvitesOthers() throws Exception {
        // A new user: no contacts and no chats, so the open tabs' lists start out alike and empty.
        ann = signUp(newName("ann"), "Ann", "Lee");
        logInAs(ann);
        String daveName = newName("dave");
        // AddressBook.email is set to an address made from Dave's user name before the provider is
        // registered.
        AddressBook.email = daveName + "@example.com";
        // AddressBook is registered under the com.android.contacts authority, so the app's
        // address-book queries reach it.
        Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Dave signs up after the address book is prepared and before the home screen opens.
        signUp(daveName, "Dave", "Dee");

        // The contact tab is open when the sync, started as it shows, stores Dave.
        Activity home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        RecyclerView list = contactTab(home);
        // Dave's row must appear in the contact tab as a result of the sync.
        row(list, R.id.contact_name, "Dave Dee");

        // Someone of the address book who has no account is invited by e-mail. Without the
        // permission, the list asks for it and reads the address book once it is granted.
        AddressBook.email = newName("fay") + "@example.com";
        // The permission is denied again, so the invite screen has to ask for it.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        Activity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        // The request code the screen asked with is checked, and the same code is passed back to
        // onRequestPermissionsResult together with the grant.
        assertEquals(555, shadowOf(invite).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        invite.onRequestPermissionsResult(555, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The address-book entry, still named Dave Dee but now carrying the new e-mail, opens
        // LocalContactActivity.
        row(invite.findViewById(R.id.list), R.id.contact_name, "Dave Dee").performClick();
        Intent local = shadowOf(invite).getNextStartedActivity();
        Activity person = Robolectric.buildActivity(LocalContactActivity.class, local).setup().get();
        ((View) row(person.findViewById(R.id.list), R.id.local_contact_field, AddressBook.email)
                .findViewById(R.id.local_contact_field).getParent()).performClick();
        // Confirming invites that e-mail, and the test waits until the server's invites() contains
        // it.
        press(DialogAction.POSITIVE);
        waitFor("the invitation", () -> server.invites().contains(AddressBook.email));
    }
}

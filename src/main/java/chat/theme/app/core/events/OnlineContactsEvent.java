/*
 * Wraps a list of online contacts; getContacts returns the same list instance it was given.
 */
package chat.theme.app.core.events;

import chat.theme.app.core.objects.OnlineContact;

import java.util.List;

public class OnlineContactsEvent {

    private List<OnlineContact> contacts;

    public OnlineContactsEvent(List<OnlineContact> contacts) {
        this.contacts = contacts;
    }

    public List<OnlineContact> getContacts() {
        return contacts;
    }
}

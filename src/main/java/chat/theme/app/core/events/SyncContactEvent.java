/*
 * Carries no data; its type alone signals a contact sync.
 */
package chat.theme.app.core.events;

public class SyncContactEvent {

    public SyncContactEvent() {
    }
}

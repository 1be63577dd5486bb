/*
 * Carries no data; its type alone signals that a chat sync has completed.
 */
package chat.theme.app.core.events;

public class ChatSyncCompletedEvent {

    public ChatSyncCompletedEvent() {
    }
}

package chat.theme.app.core.objects;

/**
 * A change the server reports: what object, what happened to it, and its id. Read through
 * NotificationAdapter.
 */
public class Notification {
    private String action;
    private String object;
    private String id;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

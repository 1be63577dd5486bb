/*
 * Carries the old and new version numbers of a migration in public fields.
 */
package chat.theme.app.core.events;

public class MigrationEvent {

    public long oldVersion;
    public long newVersion;

    public MigrationEvent(long oldVersion, long newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }
}

/*
 * Gson fills this from JSON, mapping the snake_case keys onto camelCase fields. The id names the
 * request and fromUser names its sender.
 */
package chat.theme.app.core.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A contact request addressed to the logged user.
 */
public class RelationshipRequest {
    @SerializedName("id_relationship")
    private long idRelationship;
    @SerializedName("from_user")
    private Contact fromUser;

    public long getIdRelationship() {
        return idRelationship;
    }

    public Contact getFromUser() {
        return fromUser;
    }
}

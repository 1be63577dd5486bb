/*
 * Turns comments, chats and relationship requests into broadcast Intents. Each object is
 * serialized to JSON with the injected Gson and stored as a string extra, and the action constant
 * names its kind. Receivers filter on these actions and read the extra under the key that method
 * uses.
 */
package chat.theme.app.core.factory;

import android.content.Intent;
import android.support.annotation.NonNull;

import chat.theme.app.core.objects.Chat;
import chat.theme.app.core.objects.Comment;
import chat.theme.app.core.objects.RelationshipRequest;

import com.google.gson.Gson;

public class IntentBroadcastFactory {

    public static final String ACTION_COMMENT = "chat.theme.app.BROADCAST_COMMENT";
    public static final String ACTION_CHAT = "chat.theme.app.BROADCAST_CHAT";
    public static final String ACTION_RELATIONSHIP_REQUEST = "chat.theme.app.BROADCAST_RELATIONSHIP_REQUEST";

    private Gson gson;

    public IntentBroadcastFactory(Gson gson) {
        this.gson = gson;
    }

    @NonNull
    public Intent makeCommentBroadcast(@NonNull Comment comment) {
        String commentJson = gson.toJson(comment);

        // No component is set, so the intent reaches any receiver registered for ACTION_COMMENT.
        Intent intent = new Intent();
        intent.setAction(ACTION_COMMENT);
        intent.putExtra("comment", commentJson);
        return intent;
    }

    @NonNull
    public Intent makeChatBroadcast(@NonNull Chat chat) {
        String chatJson = gson.toJson(chat);

        Intent intent = new Intent();
        intent.setAction(ACTION_CHAT);
        intent.putExtra("chat", chatJson);
        return intent;
    }

    @NonNull
    public Intent makeRelationshipRequestBroadcast(@NonNull RelationshipRequest relationshipRequest) {
        String relationshipRequestJson = gson.toJson(relationshipRequest);
        Intent intent = new Intent();
        intent.setAction(ACTION_RELATIONSHIP_REQUEST);
        intent.putExtra("relationship_request", relationshipRequestJson);
        return intent;
    }
}

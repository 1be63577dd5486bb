/*
 * Row holder for chat events that adds the event text view to the inherited date header views.
 */
package chat.theme.app.ui.chatdetail.holders;

import android.view.View;
import android.widget.TextView;

import chat.theme.app.R;

public class EventHolder extends BaseCommentHolder {

    public TextView event;

    public EventHolder(View itemView) {
        super(itemView);
        event = itemView.findViewById(R.id.comment_event);
    }
}

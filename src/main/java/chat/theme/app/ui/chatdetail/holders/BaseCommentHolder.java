/*
 * Base RecyclerView holder for chat-detail rows that looks up the date header layout and its text
 * view for the comment and event holders; both are null if a row layout lacks these ids.
 */
package chat.theme.app.ui.chatdetail.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.theme.app.R;

public class BaseCommentHolder extends RecyclerView.ViewHolder {

    public LinearLayout dateLayout;
    public TextView dateSeparator;

    BaseCommentHolder(View itemView) {
        super(itemView);

        dateLayout = itemView.findViewById(R.id.comment_date_layout);
        dateSeparator = itemView.findViewById(R.id.comment_date);
    }
}

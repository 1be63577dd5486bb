package chat.theme.app.ui.chatdetail.holders;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import chat.theme.app.R;

/**
 * A contact comment row that also holds a list of packed comments and a reply button.
 */
public class CommentPackHolder extends ContactCommentHolder {

    public LinearLayout packCommentsContainer;
    public Button replyButton;

    private AdapterView.OnItemClickListener replyListener;

    public CommentPackHolder(View itemView, AdapterView.OnItemLongClickListener listener,
                             AdapterView.OnItemClickListener attachmentListener,
                             AdapterView.OnItemClickListener authorListener,
                             AdapterView.OnItemClickListener replyListener) {
        super(itemView, listener, attachmentListener, authorListener);

        replyButton = itemView.findViewById(R.id.comment_pack_reply);
        packCommentsContainer = itemView.findViewById(R.id.comment_pack_list);

        this.replyListener = replyListener;

        // Reply taps go through this holder's onClick, which routes them to replyListener by view
        // id.
        replyButton.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        // A reply tap goes to replyListener alone; other taps fall through to the parent handlers.
        if (v.getId() == R.id.comment_pack_reply) {
            if (replyListener != null && itemPosition >= 0) {
                replyListener.onItemClick(null, v, itemPosition, getItemId());
            }
        } else {
            super.onClick(v);
        }
    }
}

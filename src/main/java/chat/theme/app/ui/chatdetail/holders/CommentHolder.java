/*
 * Holds one comment row and forwards its taps to adapter-style listeners as position-based item
 * events, after ButterKnife binds its views and click handlers in the constructor. The adapter
 * must call setItemPosition before taps do anything, because itemPosition starts at -1 and both
 * handlers ignore negative positions.
 */
package chat.theme.app.ui.chatdetail.holders;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import chat.theme.app.R;

import javax.annotation.Nullable;

public class CommentHolder extends BaseCommentHolder implements View.OnClickListener {

    private AdapterView.OnItemLongClickListener listener;
    private AdapterView.OnItemClickListener attachmentListener;
    int itemPosition;

    @BindView(R.id.comment_attachment) public ImageView attachmentImage;
    @BindView(R.id.comment_author_image) public ImageView userImage;
    @BindView(R.id.comment_message) public TextView message;
    @BindView(R.id.comment_time) public TextView time;
    /**
     * Bound optionally, so it stays null for row layouts without a read marker.
     */
    @Nullable
    @BindView(R.id.comment_read) public ImageView read;
    @BindView(R.id.comment_author) public TextView authorName;

    public CommentHolder(View itemView, AdapterView.OnItemLongClickListener listener,
                         AdapterView.OnItemClickListener attachmentListener) {
        super(itemView);

        ButterKnife.bind(this, itemView);

        this.listener = listener;
        this.attachmentListener = attachmentListener;
        itemPosition = -1;
    }

    public void setItemPosition(int position) {
        itemPosition = position;
    }

    /**
     * Returns false when nothing was notified, leaving the long press unconsumed; the listener
     * gets a null parent and the whole row view rather than the pressed child.
     */
    @OnLongClick(R.id.comment_layout) public boolean onLayoutLongClick(View view) {
        if (itemPosition >= 0 && listener != null) {
            listener.onItemLongClick(null, itemView, itemPosition, getItemId());
            return true;
        }
        return false;
    }

    /**
     * Subclasses override onClick and fall back here; getItemId is the RecyclerView item id, which
     * is NO_ID unless the adapter uses stable ids.
     */
    @OnClick(R.id.comment_attachment) @Override public void onClick(View v) {
        if (itemPosition >= 0 && attachmentListener != null) {
            attachmentListener.onItemClick(null, v, itemPosition, getItemId());
        }
    }
}

/*
 * Holds the seven views of one chat row, found once when the holder is made, and turns row clicks
 * into AdapterView-style callbacks. The click listener is fixed at construction. The long-click
 * listener is set later, and only that call registers the row for long clicks.
 */
package chat.theme.app.ui.chatlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import chat.theme.app.R;

/**
 * The views of one chat row. A click is reported with the row's position and stable id.
 */
public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    final ImageView image;
    final ImageView online;
    final TextView title;
    final TextView subject;
    final TextView lastComment;
    final TextView time;
    final TextView badges;
    private final AdapterView.OnItemClickListener listener;
    /**
     * Not final, because it is set after construction through setOnItemLongClickListener.
     */
    private AdapterView.OnItemLongClickListener longClickListener;

    public ChatViewHolder(View itemView, AdapterView.OnItemClickListener listener) {
        super(itemView);
        this.listener = listener;
        image = itemView.findViewById(R.id.chat_image);
        online = itemView.findViewById(R.id.chat_online);
        title = itemView.findViewById(R.id.chat_title);
        subject = itemView.findViewById(R.id.chat_subject);
        lastComment = itemView.findViewById(R.id.chat_last_comment);
        time = itemView.findViewById(R.id.chat_time);
        badges = itemView.findViewById(R.id.chat_badges);
        // Every row responds to taps even with a null listener; onClick then does nothing.
        itemView.setOnClickListener(this);
    }

    void setOnItemLongClickListener(AdapterView.OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // No AdapterView exists here, so parent is null; the id passed is the row's stable id.
        if (listener != null) {
            // getAdapterPosition can return RecyclerView.NO_POSITION while the row is being
            // removed, and the listener receives that value unchanged.
            listener.onItemClick(null, itemView, getAdapterPosition(), getItemId());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false when no long-click listener is set, so the event is not consumed;
        // otherwise the listener's result decides.
        return longClickListener != null
                && longClickListener.onItemLongClick(null, itemView, getAdapterPosition(), getItemId());
    }
}

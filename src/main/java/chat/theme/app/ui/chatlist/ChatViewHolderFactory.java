/*
 * Builds chat rows for a RecyclerView by inflating the row layout and giving both listeners to
 * every holder it makes.
 */
package chat.theme.app.ui.chatlist;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AdapterView;

import chat.theme.app.R;

/**
 * Inflates chat rows and wires their click and long click.
 */
public class ChatViewHolderFactory {

    private final AdapterView.OnItemClickListener clickListener;
    private final AdapterView.OnItemLongClickListener longClickListener;

    public ChatViewHolderFactory(AdapterView.OnItemClickListener clickListener,
                                 AdapterView.OnItemLongClickListener longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    public ChatViewHolder make(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent still
        // supplies the layout parameters.
        ChatViewHolder holder = new ChatViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_chat_list_item, parent, false), clickListener);
        // Called even when the listener is null, which registers long clicks that are then not
        // consumed.
        holder.setOnItemLongClickListener(longClickListener);
        return holder;
    }
}

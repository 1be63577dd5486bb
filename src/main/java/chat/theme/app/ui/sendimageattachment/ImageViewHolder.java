/*
 * Holds one thumbnail row's ImageView and forwards taps on it to the OnItemClickListener given at
 * construction, as the row's current adapter position.
 */
package chat.theme.app.ui.sendimageattachment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import chat.theme.app.R;

public class ImageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set once in the constructor; a null value turns taps into no-ops.
     */
    public OnItemClickListener listener;

    @BindView(R.id.attachment_image_list_image)
    ImageView imageView;

    public ImageViewHolder(View itemView, OnItemClickListener listener) {
        super(itemView);

        this.listener = listener;
        // Fills imageView and attaches onImageClick to that view through the view-binding class
        // for this holder.
        ButterKnife.bind(this, itemView);
    }

    @OnClick(R.id.attachment_image_list_image)
    public void onImageClick() {

        if (listener != null) {
            // Read at tap time rather than stored at bind time, so it follows the row after it is
            // rebound or moved.
            int position = getAdapterPosition();
            listener.onItemClick(position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}

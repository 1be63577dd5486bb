/*
 * Binds a list of image paths to thumbnail rows in a RecyclerView and reports taps as paths. Each
 * row's holder calls back onItemClick with its adapter position. That position is turned into the
 * matching AbsoluteImagePath and passed to the injected OnImageClickListener. Picasso loads each
 * thumbnail from the path's file Uri, scaled to the view and center-cropped.
 */
package chat.theme.app.ui.sendimageattachment;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import chat.theme.app.R;

import com.squareup.picasso.Picasso;

import java.util.List;

import javax.inject.Inject;

public class ImageAdapter
        extends RecyclerView.Adapter<ImageViewHolder>
        implements ImageViewHolder.OnItemClickListener {

    private LayoutInflater inflater;
    /**
     * The one list read for the item count, for binding and for clicks, so a position always maps
     * to the same path in all three.
     */
    private List<AbsoluteImagePath> dataSet;
    private Picasso picasso;
    private OnImageClickListener listener;

    @Inject
    ImageAdapter(LayoutInflater inflater,
                 List<AbsoluteImagePath> dataSet,
                 Picasso picasso,
                 OnImageClickListener listener) {

        this.inflater = inflater;
        this.dataSet = dataSet;
        this.picasso = picasso;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_image_list_item, parent, false);
        // Passing this adapter as the holder's listener is how a tap on a row reaches onItemClick
        // below.
        return new ImageViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        AbsoluteImagePath path = dataSet.get(position);
        // fit() sizes the decoded bitmap to the target view's measured size, and centerCrop()
        // fills the square and trims the overflow.
        picasso.load(path.toUri()).fit().centerCrop().into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public void onItemClick(int position) {
        AbsoluteImagePath path = dataSet.get(position);
        // Hands the resolved path, not the position, to the listener, so the receiver never needs
        // the list.
        listener.onImageClick(path);
    }

    public interface OnImageClickListener {

        void onImageClick(AbsoluteImagePath path);
    }
}

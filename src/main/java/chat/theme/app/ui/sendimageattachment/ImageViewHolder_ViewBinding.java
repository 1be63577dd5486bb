/*
 * Connects an ImageViewHolder to its row layout. It finds the image view, stores it in the
 * holder's imageView field and makes clicks on that view call onImageClick. unbind() undoes both
 * once and throws if it is called again.
 */
package chat.theme.app.ui.sendimageattachment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import chat.theme.app.R;

public class ImageViewHolder_ViewBinding implements Unbinder {
  private ImageViewHolder target;

  /**
   * Keeps the clicked view so unbind() can remove the listener from that same view.
   */
  private View view2131296300;

  @UiThread
  public ImageViewHolder_ViewBinding(final ImageViewHolder target, View source) {
    this.target = target;

    View view;
    // Throws with the quoted description if the row layout has no view with this id.
    view = Utils.findRequiredView(source, R.id.attachment_image_list_image, "field 'imageView' and method 'onImageClick'");
    target.imageView = Utils.castView(view, R.id.attachment_image_list_image, "field 'imageView'", ImageView.class);
    view2131296300 = view;
    // Clicks go through a debouncing listener, which ignores a click that arrives while a previous
    // one is still pending.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onImageClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ImageViewHolder target = this.target;
    // Clearing target before the fields makes a second unbind() throw instead of acting on nulls.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;

    view2131296300.setOnClickListener(null);
    view2131296300 = null;
  }
}

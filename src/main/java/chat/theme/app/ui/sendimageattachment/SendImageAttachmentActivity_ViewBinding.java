/*
 * Binds SendImageAttachmentActivity's comment field, preview image and thumbnail list to their
 * views, and makes the send button call onSendClick. The one-argument constructor searches the
 * window's decor view. unbind() clears the three fields and the button's listener, and it throws
 * if called twice.
 */
package chat.theme.app.ui.sendimageattachment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import chat.theme.app.R;

public class SendImageAttachmentActivity_ViewBinding implements Unbinder {
  private SendImageAttachmentActivity target;

  /**
   * The send button is kept only here, not on the activity, so unbind() can detach its listener.
   */
  private View view2131296301;

  @UiThread
  public SendImageAttachmentActivity_ViewBinding(SendImageAttachmentActivity target) {
    // Searches from the decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SendImageAttachmentActivity_ViewBinding(final SendImageAttachmentActivity target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws, naming the field, if the id is missing or the view has another type.
    target.commentView = Utils.findRequiredViewAsType(source, R.id.attachment_comment, "field 'commentView'", TextInputEditText.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.attachment_image, "field 'imageView'", ImageView.class);
    target.imageListRecyclerView = Utils.findRequiredViewAsType(source, R.id.attachment_image_list, "field 'imageListRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.attachment_send, "method 'onSendClick'");
    view2131296301 = view;
    // A debouncing listener ignores a click that arrives while a previous one is still pending,
    // which limits repeated sends of the whole image list.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SendImageAttachmentActivity target = this.target;
    // Nulling target first makes a second unbind() throw instead of acting on cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commentView = null;
    target.imageView = null;
    target.imageListRecyclerView = null;

    view2131296301.setOnClickListener(null);
    view2131296301 = null;
  }
}

/*
 * Connects a CommentHolder to its row view. It fills the bound fields and routes attachment taps
 * to onClick and row long presses to onLayoutLongClick. On unbind it nulls the fields and detaches
 * both listeners. CommentHolder's constructor triggers it through ButterKnife.bind.
 */
package chat.theme.app.ui.chatdetail.holders;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import chat.theme.app.R;

public class CommentHolder_ViewBinding implements Unbinder {
  private CommentHolder target;

  /**
   * The two views that get listeners are kept so unbind can detach them.
   */
  private View view2131296330;

  private View view2131296341;

  @UiThread
  public CommentHolder_ViewBinding(final CommentHolder target, View source) {
    this.target = target;

    View view;
    // The description string only names the field and method in the error thrown when the view is
    // absent.
    view = Utils.findRequiredView(source, R.id.comment_attachment, "field 'attachmentImage' and method 'onClick'");
    target.attachmentImage = Utils.castView(view, R.id.comment_attachment, "field 'attachmentImage'", ImageView.class);
    view2131296330 = view;
    // DebouncingOnClickListener drops repeat clicks that arrive before the main thread has run
    // again, which guards against double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // onClick is virtual, so a subclass override such as ContactCommentHolder's sees the tap
        // first.
        target.onClick(p0);
      }
    });
    target.userImage = Utils.findRequiredViewAsType(source, R.id.comment_author_image, "field 'userImage'", ImageView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.comment_message, "field 'message'", TextView.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.comment_time, "field 'time'", TextView.class);
    // Optional lookup: read is set to null when the layout has no comment_read view.
    target.read = Utils.findOptionalViewAsType(source, R.id.comment_read, "field 'read'", ImageView.class);
    target.authorName = Utils.findRequiredViewAsType(source, R.id.comment_author, "field 'authorName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.comment_layout, "method 'onLayoutLongClick'");
    view2131296341 = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // The holder's boolean result decides whether the long press is consumed.
        return target.onLayoutLongClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CommentHolder target = this.target;
    // A second unbind throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.attachmentImage = null;
    target.userImage = null;
    target.message = null;
    target.time = null;
    target.read = null;
    target.authorName = null;

    view2131296330.setOnClickListener(null);
    view2131296330 = null;
    view2131296341.setOnLongClickListener(null);
    view2131296341 = null;
  }
}

/*
 * Connects ChatActivity to its layout. It stores the toolbar, the comment list and the message box
 * in the activity's fields, and routes clicks on the title, send and attachment views to the
 * activity's handlers. Each clickable view is kept in a field so unbind can detach its listener.
 * unbind then drops every reference and refuses a second call.
 */
package chat.theme.app.ui.chatdetail;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import chat.theme.app.R;

/**
 * Fills ChatActivity's bound fields and wires the title, send and attachment clicks. unbind
 * clears them.
 */
public class ChatActivity_ViewBinding implements Unbinder {
  private ChatActivity target;

  /**
   * The toolbar title view, kept only so unbind can remove its listener.
   */
  private View view2131361955;

  /**
   * The send view, kept only so unbind can remove its listener.
   */
  private View view2131361962;

  /**
   * The attachment view, kept only so unbind can remove its listener.
   */
  private View view2131361960;

  @UiThread
  public ChatActivity_ViewBinding(ChatActivity target) {
    // Without an explicit source, views are searched for in the window's decor view, so the
    // content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChatActivity_ViewBinding(final ChatActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type, so the layout must
    // provide all six ids.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.comment_newmessage, "field 'messageView'", EditText.class);
    view = Utils.findRequiredView(source, R.id.toolbar_title, "method 'onTitleClicked'");
    view2131361955 = view;
    // Debouncing ignores rapid repeated clicks, so a double tap does not run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTitleClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_send, "method 'onSendClick'");
    view2131361962 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // Only the send handler receives the clicked view; the other two handlers take no
        // argument.
        target.onSendClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_addattachment, "method 'showAttachmentDialog'");
    view2131361960 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showAttachmentDialog();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.list = null;
    target.messageView = null;

    // Listeners are removed before the references are dropped, so these views no longer call back
    // into the unbound activity.
    view2131361955.setOnClickListener(null);
    view2131361955 = null;
    view2131361962.setOnClickListener(null);
    view2131361962 = null;
    view2131361960.setOnClickListener(null);
    view2131361960 = null;
  }
}

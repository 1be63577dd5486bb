/*
 * Binds the activity's list field to the RecyclerView with id list, searching the decor view when
 * no source is given. unbind sets the field back to null.
 */
package chat.theme.app.ui.chatchooser;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import chat.theme.app.R;

/**
 * Fills ChatChooserActivity's bound list. unbind clears it.
 */
public class ChatChooserActivity_ViewBinding implements Unbinder {
  private ChatChooserActivity target;

  @UiThread
  public ChatChooserActivity_ViewBinding(ChatChooserActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChatChooserActivity_ViewBinding(ChatChooserActivity target, View source) {
    this.target = target;

    // Fails with an exception if the layout lacks this id or the view found is not a RecyclerView.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatChooserActivity target = this.target;
    // Detects a repeated unbind, since target becomes null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
  }
}

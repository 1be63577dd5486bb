/*
 * Looks up the main layout and the floating button in the given view tree and stores them in the
 * activity's fields, then clears both on unbind. The one-argument constructor searches the
 * window's decor view. The activity's fields must not be private, because they are assigned
 * directly.
 */
package chat.theme.app.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import chat.theme.app.R;

/**
 * Fills ContainerActivity's bound fields. unbind clears them.
 */
public class ContainerActivity_ViewBinding implements Unbinder {
  private ContainerActivity target;

  @UiThread
  public ContainerActivity_ViewBinding(ContainerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ContainerActivity_ViewBinding(ContainerActivity target, View source) {
    this.target = target;

    // Throws if either view is missing or has another type, so the layout must contain both ids.
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainLayout'", CoordinatorLayout.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContainerActivity target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainLayout = null;
    target.fab = null;
  }
}

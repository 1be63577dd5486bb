/*
 * Fills the fragment's @BindView fields from the inflated root view in the constructor and sets
 * them back to null in unbind.
 */
package chat.theme.app.ui.chatlist;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import chat.theme.app.R;

public class ThemeChatListFragment_ViewBinding implements Unbinder {
  private ThemeChatListFragment target;

  @UiThread
  public ThemeChatListFragment_ViewBinding(ThemeChatListFragment target, View source) {
    this.target = target;

    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.emptyLayout = Utils.findRequiredViewAsType(source, R.id.empty, "field 'emptyLayout'", LinearLayout.class);
    target.emptyTitle = Utils.findRequiredViewAsType(source, R.id.empty_title, "field 'emptyTitle'", TextView.class);
    target.emptyDescription = Utils.findRequiredViewAsType(source, R.id.empty_description, "field 'emptyDescription'", TextView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.pullToRefresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ThemeChatListFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping these references lets the old views be garbage-collected once the fragment's view
    // is gone.
    target.list = null;
    target.emptyLayout = null;
    target.emptyTitle = null;
    target.emptyDescription = null;
    target.refreshLayout = null;
  }
}

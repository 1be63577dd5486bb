/*
 * Wires ChatListFragment's five @BindView fields to views in the inflated root and clears them
 * again on unbind; ButterKnife.bind in onCreateView runs the constructor. The fab and main layout
 * are not covered here, since the fragment fetches them from its host.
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

public class ChatListFragment_ViewBinding implements Unbinder {
  private ChatListFragment target;

  @UiThread
  public ChatListFragment_ViewBinding(ChatListFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type, so the
    // fragment layout must contain all five.
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    target.emptyLayout = Utils.findRequiredViewAsType(source, R.id.empty, "field 'emptyLayout'", LinearLayout.class);
    target.emptyTitle = Utils.findRequiredViewAsType(source, R.id.empty_title, "field 'emptyTitle'", TextView.class);
    target.emptyDescription = Utils.findRequiredViewAsType(source, R.id.empty_description, "field 'emptyDescription'", TextView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.pullToRefresh, "field 'refreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatListFragment target = this.target;
    // A second unbind throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.emptyLayout = null;
    target.emptyTitle = null;
    target.emptyDescription = null;
    target.refreshLayout = null;
  }
}

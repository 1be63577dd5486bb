/*
 * Assigns the views of the contact layout to the matching ContactActivity fields and sends clicks
 * on the floating action button to onFloatingActionButtonClick. The two-argument constructor does
 * the lookups, and the one-argument form searches the activity's whole decor view. unbind reverses
 * each assignment, removes the click listener, and may run only once.
 */
package chat.theme.app.ui.contactdetail;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import chat.theme.app.R;

public class ContactActivity_ViewBinding implements Unbinder {
  private ContactActivity target;

  private View view2131296397;

  @UiThread
  public ContactActivity_ViewBinding(ContactActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ContactActivity_ViewBinding(final ContactActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an error naming the field from its description string when the id is
    // missing or the view has another type.
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainLayout'", CoordinatorLayout.class);
    target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
    target.backImage = Utils.findRequiredViewAsType(source, R.id.backdrop, "field 'backImage'", ImageView.class);
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.fab, "method 'onFloatingActionButtonClick'");
    // The view is kept so that unbind can remove the click listener from it.
    view2131296397 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onFloatingActionButtonClick(clicked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactActivity target = this.target;
    // target is cleared first, so a second call to unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainLayout = null;
    target.collapsingToolbar = null;
    target.backImage = null;
    target.list = null;

    view2131296397.setOnClickListener(null);
    view2131296397 = null;
  }
}

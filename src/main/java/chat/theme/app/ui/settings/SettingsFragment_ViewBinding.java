/*
 * Connects SettingsFragment to its inflated layout. The constructor looks up the three profile
 * views and the nine settings rows, failing if any id is missing or has the wrong type, and gives
 * each row a debouncing click listener that forwards to onSectionsClick. Every row is kept in its
 * own field so that unbind can remove its listener later. unbind clears the fragment's view fields
 * and all listeners, and can run only once; a second call throws IllegalStateException.
 */
package chat.theme.app.ui.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import chat.theme.app.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment from construction until unbind and is null afterwards, which is how a
   * repeated unbind is detected.
   */
  private SettingsFragment target;

  /**
   * This field and the eight after it each hold one clickable row. They are assigned in the same
   * order as they are declared: profile, about, password, logout, invite, requests, groups,
   * blocked, system settings.
   */
  private View view2131296577;

  private View view2131296571;

  private View view2131296576;

  private View view2131296575;

  private View view2131296574;

  private View view2131296581;

  private View view2131296573;

  private View view2131296572;

  private View view2131296582;

  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    // Reused for each row lookup; the row's own field keeps the lasting reference.
    View view;
    // findRequiredViewAsType throws when the id is absent from source or the view is not the given
    // class. The quoted text names the target field in that error.
    target.userImage = Utils.findRequiredViewAsType(source, R.id.settings_profile_image, "field 'userImage'", ImageView.class);
    target.userFullNameView = Utils.findRequiredViewAsType(source, R.id.settings_profile_name, "field 'userFullNameView'", TextView.class);
    target.usernameView = Utils.findRequiredViewAsType(source, R.id.settings_profile_username, "field 'usernameView'", TextView.class);
    // The description names onSectionsClick, the method this row is bound to, for use in the error
    // raised when the row is missing.
    view = Utils.findRequiredView(source, R.id.settings_profile, "method 'onSectionsClick'");
    view2131296577 = view;
    // DebouncingOnClickListener drops repeated clicks that arrive in quick succession, so a double
    // tap opens one screen or dialog instead of two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // Passes the clicked view because onSectionsClick chooses its action by the view's id.
        target.onSectionsClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_about, "method 'onSectionsClick'");
    view2131296571 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSectionsClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_password, "method 'onSectionsClick'");
    view2131296576 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSectionsClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_logout, "method 'onSectionsClick'");
    view2131296575 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSectionsClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_invite, "method 'onSectionsClick'");
    view2131296574 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSectionsClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_requests, "method 'onSectionsClick'");
    view2131296581 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSectionsClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_groups, "method 'onSectionsClick'");
    view2131296573 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSectionsClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_blocked, "method 'onSectionsClick'");
    view2131296572 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSectionsClick(clickedView);
      }
    });
    // The last row bound; all nine rows share the same handler and differ only in their id.
    view = Utils.findRequiredView(source, R.id.settings_system_settings, "method 'onSectionsClick'");
    view2131296582 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSectionsClick(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // Reading target into a local before clearing it lets the method both detect a second call and
    // still null out the fragment's fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the fragment's references to views from a layout that is no longer bound.
    target.userImage = null;
    target.userFullNameView = null;
    target.usernameView = null;

    // Each listener is removed before its row reference is dropped, so the rows stop referring
    // back to the fragment through their listeners.
    view2131296577.setOnClickListener(null);
    view2131296577 = null;
    view2131296571.setOnClickListener(null);
    view2131296571 = null;
    view2131296576.setOnClickListener(null);
    view2131296576 = null;
    view2131296575.setOnClickListener(null);
    view2131296575 = null;
    view2131296574.setOnClickListener(null);
    view2131296574 = null;
    view2131296581.setOnClickListener(null);
    view2131296581 = null;
    view2131296573.setOnClickListener(null);
    view2131296573 = null;
    view2131296572.setOnClickListener(null);
    view2131296572 = null;
    view2131296582.setOnClickListener(null);
    view2131296582 = null;
  }
}

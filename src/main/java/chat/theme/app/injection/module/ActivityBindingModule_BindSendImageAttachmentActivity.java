/*
 * Registers how SendImageAttachmentActivity is injected: a subcomponent built from
 * SendImageAttachmentModule and reached through the activity-keyed map of injector factories.
 */
package chat.theme.app.injection.module;

import android.app.Activity;

import chat.theme.app.ui.sendimageattachment.SendImageAttachmentActivity;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = ActivityBindingModule_BindSendImageAttachmentActivity.SendImageAttachmentActivitySubcomponent.class)
public abstract class ActivityBindingModule_BindSendImageAttachmentActivity {
  private ActivityBindingModule_BindSendImageAttachmentActivity() {}

  /**
   * The subcomponent builder serves as the AndroidInjector.Factory for
   * SendImageAttachmentActivity.class. A second binding under the same key in one map would fail
   * graph validation.
   */
  @Binds
  @IntoMap
  @ActivityKey(SendImageAttachmentActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindAndroidInjectorFactory(
      SendImageAttachmentActivitySubcomponent.Builder builder);

  @Subcomponent(modules = SendImageAttachmentModule.class)
  public interface SendImageAttachmentActivitySubcomponent
      extends AndroidInjector<SendImageAttachmentActivity> {
    /**
     * AndroidInjector.Builder supplies the seed step that receives the activity instance before
     * build() is called.
     */
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<SendImageAttachmentActivity> {}
  }
}

/*
 * Registers how ContainerActivity is injected: a subcomponent that installs FragmentBindingModule,
 * so fragment injector factories become children of each container activity's graph.
 */
package chat.theme.app.injection.module;

import android.app.Activity;

import chat.theme.app.ui.ContainerActivity;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = ActivityBindingModule_BindContainerActivity.ContainerActivitySubcomponent.class)
public abstract class ActivityBindingModule_BindContainerActivity {
  private ActivityBindingModule_BindContainerActivity() {}

  /**
   * Puts this builder into the activity-keyed factory map under ContainerActivity.class, the key
   * looked up when that activity requests injection.
   */
  @Binds
  @IntoMap
  @ActivityKey(ContainerActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindAndroidInjectorFactory(
      ContainerActivitySubcomponent.Builder builder);

  @Subcomponent(modules = FragmentBindingModule.class)
  public interface ContainerActivitySubcomponent extends AndroidInjector<ContainerActivity> {
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<ContainerActivity> {}
  }
}

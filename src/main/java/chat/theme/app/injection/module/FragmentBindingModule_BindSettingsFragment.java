/*
 * Registers how SettingsFragment is injected: a subcomponent with no modules whose builder enters
 * the support-fragment-keyed map of injector factories.
 */
package chat.theme.app.injection.module;

import android.support.v4.app.Fragment;

import chat.theme.app.ui.settings.SettingsFragment;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.android.support.FragmentKey;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = FragmentBindingModule_BindSettingsFragment.SettingsFragmentSubcomponent.class)
public abstract class FragmentBindingModule_BindSettingsFragment {
  private FragmentBindingModule_BindSettingsFragment() {}

  /**
   * Keyed by SettingsFragment.class using FragmentKey from the support package, which matches the
   * support-library Fragment rather than the framework class.
   */
  @Binds
  @IntoMap
  @FragmentKey(SettingsFragment.class)
  abstract AndroidInjector.Factory<? extends Fragment> bindAndroidInjectorFactory(
      SettingsFragmentSubcomponent.Builder builder);

  @Subcomponent
  public interface SettingsFragmentSubcomponent extends AndroidInjector<SettingsFragment> {
    /**
     * The builder receives the fragment instance before build() is called.
     */
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<SettingsFragment> {}
  }
}

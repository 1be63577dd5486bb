/*
 * Declares SettingsFragment as injectable through its own per-fragment subcomponent, with no extra
 * modules.
 */
package chat.theme.app.injection.module;

import chat.theme.app.ui.settings.SettingsFragment;

import dagger.android.ContributesAndroidInjector;

@dagger.Module
public abstract class FragmentBindingModule {

    @ContributesAndroidInjector
    abstract SettingsFragment bindSettingsFragment();
}

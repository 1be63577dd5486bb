/*
 * Sets the two @Inject fields of SettingsFragment, api and internalPreferences, from providers.
 * injectMembers resolves api first and then the preferences, each once per call, and assigns them
 * directly to the fragment. The static inject methods let a caller set either field without
 * creating an injector.
 */
package chat.theme.app.ui.settings;

import android.content.SharedPreferences;

import chat.theme.app.core.services.ThemeChatApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsFragment_MembersInjector implements MembersInjector<SettingsFragment> {
  private final Provider<ThemeChatApi> apiProvider;

  private final Provider<SharedPreferences> internalPreferencesProvider;

  public SettingsFragment_MembersInjector(
      Provider<ThemeChatApi> apiProvider,
      Provider<SharedPreferences> internalPreferencesProvider) {
    this.apiProvider = apiProvider;
    this.internalPreferencesProvider = internalPreferencesProvider;
  }

  public static MembersInjector<SettingsFragment> create(
      Provider<ThemeChatApi> apiProvider,
      Provider<SharedPreferences> internalPreferencesProvider) {
    return new SettingsFragment_MembersInjector(apiProvider, internalPreferencesProvider);
  }

  @Override
  public void injectMembers(SettingsFragment instance) {
    // Each call takes fresh values from the providers, so injecting the same fragment twice
    // replaces the references it already holds.
    injectApi(instance, apiProvider.get());
    injectInternalPreferences(instance, internalPreferencesProvider.get());
  }

  public static void injectApi(SettingsFragment instance, ThemeChatApi api) {
    instance.api = api;
  }

  public static void injectInternalPreferences(
      SettingsFragment instance, SharedPreferences internalPreferences) {
    instance.internalPreferences = internalPreferences;
  }
}

/*
 * Produces the private SharedPreferences by resolving the application context and calling
 * ApplicationModule.providePrivatePreferences. get(), provideInstance and
 * proxyProvidePrivatePreferences run in that order, and the last one rejects null.
 */
package chat.theme.app.injection.module;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidePrivatePreferencesFactory
    implements Factory<SharedPreferences> {
  private final ApplicationModule module;

  /**
   * Supplies the context whose getSharedPreferences call opens the store; it is read once per
   * get().
   */
  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvidePrivatePreferencesFactory(
      ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    return provideInstance(module, contextProvider);
  }

  public static SharedPreferences provideInstance(
      ApplicationModule module, Provider<Context> contextProvider) {
    // Because the module asks the context for a fixed file name, repeated calls here return the
    // same underlying store.
    return proxyProvidePrivatePreferences(module, contextProvider.get());
  }

  public static ApplicationModule_ProvidePrivatePreferencesFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvidePrivatePreferencesFactory(module, contextProvider);
  }

  public static SharedPreferences proxyProvidePrivatePreferences(
      ApplicationModule instance, Context context) {
    // Throws NullPointerException with the message below if the module returns null.
    return Preconditions.checkNotNull(
        instance.providePrivatePreferences(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Resolves the Context binding each time get() runs. It pulls the Application from its provider,
 * hands it to the module's provideContext and rejects a null result. The static provideInstance
 * and proxyProvideContext run the same steps without a factory instance, and create is the static
 * way to build one.
 */
package chat.theme.app.injection.module;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the application as the @ApplicationContext Context, through the module.
 */
public final class ApplicationModule_ProvideContextFactory implements Factory<Context> {
  private final ApplicationModule module;

  private final Provider<Application> applicationProvider;

  public ApplicationModule_ProvideContextFactory(
      ApplicationModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Context get() {
    return provideInstance(module, applicationProvider);
  }

  public static Context provideInstance(
      ApplicationModule module, Provider<Application> applicationProvider) {
    // The application is fetched anew on each call, so any caching belongs to the provider passed
    // in.
    return proxyProvideContext(module, applicationProvider.get());
  }

  public static ApplicationModule_ProvideContextFactory create(
      ApplicationModule module, Provider<Application> applicationProvider) {
    return new ApplicationModule_ProvideContextFactory(module, applicationProvider);
  }

  public static Context proxyProvideContext(ApplicationModule instance, Application application) {
    // Throws NullPointerException with this message if the module returns null, so the failure
    // surfaces at injection rather than later.
    return Preconditions.checkNotNull(
        instance.provideContext(application),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

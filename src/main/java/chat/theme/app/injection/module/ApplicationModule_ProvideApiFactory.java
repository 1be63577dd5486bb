/*
 * Produces the ThemeChatApi by pulling a Retrofit from its provider and passing it to
 * ApplicationModule.provideApi. get() delegates to the static provideInstance, which resolves the
 * dependency at call time and hands off to proxyProvideApi, where a null result is rejected.
 */
package chat.theme.app.injection.module;

import chat.theme.app.core.services.ThemeChatApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApplicationModule_ProvideApiFactory implements Factory<ThemeChatApi> {
  private final ApplicationModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApplicationModule_ProvideApiFactory(
      ApplicationModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public ThemeChatApi get() {
    // Each call reaches the module method again; this class holds no cached instance.
    return provideInstance(module, retrofitProvider);
  }

  public static ThemeChatApi provideInstance(
      ApplicationModule module, Provider<Retrofit> retrofitProvider) {
    return proxyProvideApi(module, retrofitProvider.get());
  }

  public static ApplicationModule_ProvideApiFactory create(
      ApplicationModule module, Provider<Retrofit> retrofitProvider) {
    return new ApplicationModule_ProvideApiFactory(module, retrofitProvider);
  }

  public static ThemeChatApi proxyProvideApi(ApplicationModule instance, Retrofit retrofit) {
    // A null from provideApi throws NullPointerException carrying the message below instead of
    // being injected.
    return Preconditions.checkNotNull(
        instance.provideApi(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

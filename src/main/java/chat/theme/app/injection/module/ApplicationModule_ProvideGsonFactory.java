/*
 * Resolves the Gson binding by calling the module's provideGson, which takes no inputs, and
 * checking that the result is not null. get forwards to provideInstance, which forwards to
 * proxyProvideGson, so all three paths make the same call.
 */
package chat.theme.app.injection.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Asks the module for the app's Gson on every get(); the component caches it.
 */
public final class ApplicationModule_ProvideGsonFactory implements Factory<Gson> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideGsonFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return provideInstance(module);
  }

  public static Gson provideInstance(ApplicationModule module) {
    return proxyProvideGson(module);
  }

  public static ApplicationModule_ProvideGsonFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideGsonFactory(module);
  }

  public static Gson proxyProvideGson(ApplicationModule instance) {
    // A null from provideGson throws NullPointerException here.
    return Preconditions.checkNotNull(
        instance.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

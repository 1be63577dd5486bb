/*
 * Produces Retrofit from a Gson and an OkHttpClient. provideInstance resolves the Gson provider
 * first, then the client, and passes both to proxyProvideRetrofit. That method calls
 * ApplicationModule.provideRetrofit and turns a null result into an exception. get() and create()
 * both lead into that path.
 */
package chat.theme.app.injection.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class ApplicationModule_ProvideRetrofitFactory implements Factory<Retrofit> {
  private final ApplicationModule module;

  private final Provider<Gson> gsonProvider;

  /**
   * Supplies the HTTP client that Retrofit sends every call through.
   */
  private final Provider<OkHttpClient> clientProvider;

  public ApplicationModule_ProvideRetrofitFactory(
      ApplicationModule module,
      Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    this.module = module;
    this.gsonProvider = gsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    return provideInstance(module, gsonProvider, clientProvider);
  }

  public static Retrofit provideInstance(
      ApplicationModule module, Provider<Gson> gsonProvider, Provider<OkHttpClient> clientProvider) {
    // Resolution order is gson, then client. Each get() resolves both afresh, so whether one
    // instance is shared depends on what the providers return.
    return proxyProvideRetrofit(module, gsonProvider.get(), clientProvider.get());
  }

  public static ApplicationModule_ProvideRetrofitFactory create(
      ApplicationModule module,
      Provider<Gson> gsonProvider,
      Provider<OkHttpClient> clientProvider) {
    return new ApplicationModule_ProvideRetrofitFactory(module, gsonProvider, clientProvider);
  }

  public static Retrofit proxyProvideRetrofit(
      ApplicationModule instance, Gson gson, OkHttpClient client) {
    return Preconditions.checkNotNull(
        instance.provideRetrofit(gson, client),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

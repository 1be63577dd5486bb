/*
 * Injects ThemeChatApplication's dependencies into its fields for the Dagger component. Each
 * injected field has its own Provider. injectMembers takes one value from each provider and
 * assigns it to the matching package-private field, which is why this class lives in the same
 * package. The static inject methods set single fields, which lets other code set fields one at a
 * time.
 */
package chat.theme.app;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ThemeChatApplication_MembersInjector implements MembersInjector<ThemeChatApplication> {
  private final Provider<Retrofit> retrofitProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<DispatchingAndroidInjector<Activity>> activityDispatchingAndroidInjectorProvider;

  private final Provider<Picasso> picassoProvider;

  public ThemeChatApplication_MembersInjector(
      Provider<Retrofit> retrofitProvider,
      Provider<Gson> gsonProvider,
      Provider<SharedPreferences> preferencesProvider,
      Provider<DispatchingAndroidInjector<Activity>> activityDispatchingAndroidInjectorProvider,
      Provider<Picasso> picassoProvider) {
    this.retrofitProvider = retrofitProvider;
    this.gsonProvider = gsonProvider;
    this.preferencesProvider = preferencesProvider;
    this.activityDispatchingAndroidInjectorProvider = activityDispatchingAndroidInjectorProvider;
    this.picassoProvider = picassoProvider;
  }

  public static MembersInjector<ThemeChatApplication> create(
      Provider<Retrofit> retrofitProvider,
      Provider<Gson> gsonProvider,
      Provider<SharedPreferences> preferencesProvider,
      Provider<DispatchingAndroidInjector<Activity>> activityDispatchingAndroidInjectorProvider,
      Provider<Picasso> picassoProvider) {
    // Static factory with the same arguments as the constructor; it adds no caching, so each call
    // builds a new injector.
    return new ThemeChatApplication_MembersInjector(retrofitProvider, gsonProvider, preferencesProvider, activityDispatchingAndroidInjectorProvider, picassoProvider);
  }

  @Override
  public void injectMembers(ThemeChatApplication instance) {
    // Each provider's get() is called once per injection; whether it hands back a shared or a new
    // object depends on the provider's own scoping. The fields are set in the same order they are
    // declared.
    injectRetrofit(instance, retrofitProvider.get());
    injectGson(instance, gsonProvider.get());
    injectPreferences(instance, preferencesProvider.get());
    injectActivityDispatchingAndroidInjector(instance, activityDispatchingAndroidInjectorProvider.get());
    injectPicasso(instance, picassoProvider.get());
  }

  public static void injectRetrofit(ThemeChatApplication instance, Retrofit retrofit) {
    instance.retrofit = retrofit;
  }

  public static void injectGson(ThemeChatApplication instance, Gson gson) {
    instance.gson = gson;
  }

  public static void injectPreferences(ThemeChatApplication instance, SharedPreferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectActivityDispatchingAndroidInjector(ThemeChatApplication instance,
      DispatchingAndroidInjector<Activity> activityDispatchingAndroidInjector) {
    instance.activityDispatchingAndroidInjector = activityDispatchingAndroidInjector;
  }

  public static void injectPicasso(ThemeChatApplication instance, Picasso picasso) {
    instance.picasso = picasso;
  }
}

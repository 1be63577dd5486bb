/*
 * Produces Picasso from two dependencies, the application context and the OkHttp3Downloader.
 * provideInstance resolves both providers and hands them to proxyProvidePicasso, which calls
 * ApplicationModule.providePicasso and rejects a null result. get() and the static create() both
 * lead into that path.
 */
package chat.theme.app.injection.module;

import android.content.Context;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidePicassoFactory implements Factory<Picasso> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  /**
   * Supplies the downloader passed to Picasso.Builder; it is resolved again on every get() call.
   */
  private final Provider<OkHttp3Downloader> okHttpDownloaderProvider;

  public ApplicationModule_ProvidePicassoFactory(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<OkHttp3Downloader> okHttpDownloaderProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.okHttpDownloaderProvider = okHttpDownloaderProvider;
  }

  @Override
  public Picasso get() {
    return provideInstance(module, contextProvider, okHttpDownloaderProvider);
  }

  public static Picasso provideInstance(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<OkHttp3Downloader> okHttpDownloaderProvider) {
    // Arguments are resolved in parameter order, context first, matching providePicasso(context,
    // downloader).
    return proxyProvidePicasso(module, contextProvider.get(), okHttpDownloaderProvider.get());
  }

  public static ApplicationModule_ProvidePicassoFactory create(
      ApplicationModule module,
      Provider<Context> contextProvider,
      Provider<OkHttp3Downloader> okHttpDownloaderProvider) {
    return new ApplicationModule_ProvidePicassoFactory(
        module, contextProvider, okHttpDownloaderProvider);
  }

  public static Picasso proxyProvidePicasso(
      ApplicationModule instance, Context context, OkHttp3Downloader downloader) {
    // A null Picasso from the module method fails here with NullPointerException and the message
    // below.
    return Preconditions.checkNotNull(
        instance.providePicasso(context, downloader),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

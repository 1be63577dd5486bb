/*
 * Produces the image downloader by fetching the application context and calling
 * ApplicationModule.providePicassoDownloader. get() goes through provideInstance, then
 * proxyProvidePicassoDownloader, which guards against null.
 */
package chat.theme.app.injection.module;

import android.content.Context;

import com.jakewharton.picasso.OkHttp3Downloader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ApplicationModule_ProvidePicassoDownloaderFactory
    implements Factory<OkHttp3Downloader> {
  /**
   * This is the module whose provider method is invoked; it is only read, never replaced.
   */
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvidePicassoDownloaderFactory(
      ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public OkHttp3Downloader get() {
    // No instance is kept here, so each call builds a new downloader with its own 52,428,800-byte
    // cache setting.
    return provideInstance(module, contextProvider);
  }

  public static OkHttp3Downloader provideInstance(
      ApplicationModule module, Provider<Context> contextProvider) {
    return proxyProvidePicassoDownloader(module, contextProvider.get());
  }

  public static ApplicationModule_ProvidePicassoDownloaderFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvidePicassoDownloaderFactory(module, contextProvider);
  }

  public static OkHttp3Downloader proxyProvidePicassoDownloader(
      ApplicationModule instance, Context context) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        instance.providePicassoDownloader(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

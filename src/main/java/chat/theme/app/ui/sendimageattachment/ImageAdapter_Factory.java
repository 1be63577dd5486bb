/*
 * Builds ImageAdapter instances for Dagger from four providers, one for each constructor argument.
 * get() and provideInstance() ask each provider for a value and construct a new adapter on every
 * call, without caching. create() wraps ready providers in a factory, and newImageAdapter()
 * constructs directly from values already in hand.
 */
package chat.theme.app.ui.sendimageattachment;

import android.view.LayoutInflater;

import com.squareup.picasso.Picasso;

import dagger.internal.Factory;

import java.util.List;

import javax.inject.Provider;

public final class ImageAdapter_Factory implements Factory<ImageAdapter> {
  private final Provider<LayoutInflater> inflaterProvider;

  private final Provider<List<AbsoluteImagePath>> dataSetProvider;

  private final Provider<Picasso> picassoProvider;

  private final Provider<ImageAdapter.OnImageClickListener> listenerProvider;

  public ImageAdapter_Factory(
      Provider<LayoutInflater> inflaterProvider,
      Provider<List<AbsoluteImagePath>> dataSetProvider,
      Provider<Picasso> picassoProvider,
      Provider<ImageAdapter.OnImageClickListener> listenerProvider) {
    this.inflaterProvider = inflaterProvider;
    this.dataSetProvider = dataSetProvider;
    this.picassoProvider = picassoProvider;
    this.listenerProvider = listenerProvider;
  }

  @Override
  public ImageAdapter get() {
    // Each call yields a new adapter, because nothing is stored between calls.
    return provideInstance(
        inflaterProvider, dataSetProvider, picassoProvider, listenerProvider);
  }

  public static ImageAdapter provideInstance(
      Provider<LayoutInflater> inflaterProvider,
      Provider<List<AbsoluteImagePath>> dataSetProvider,
      Provider<Picasso> picassoProvider,
      Provider<ImageAdapter.OnImageClickListener> listenerProvider) {
    // Providers are asked in constructor order (inflater, data set, Picasso, listener), so if one
    // throws, the later ones are never asked.
    return new ImageAdapter(
        inflaterProvider.get(),
        dataSetProvider.get(),
        picassoProvider.get(),
        listenerProvider.get());
  }

  /**
   * Only stores the providers; no provider is asked for a value until get() runs.
   */
  public static ImageAdapter_Factory create(
      Provider<LayoutInflater> inflaterProvider,
      Provider<List<AbsoluteImagePath>> dataSetProvider,
      Provider<Picasso> picassoProvider,
      Provider<ImageAdapter.OnImageClickListener> listenerProvider) {
    return new ImageAdapter_Factory(
        inflaterProvider, dataSetProvider, picassoProvider, listenerProvider);
  }

  /**
   * Skips the providers entirely, for callers that already hold the four values.
   */
  public static ImageAdapter newImageAdapter(
      LayoutInflater inflater,
      List<AbsoluteImagePath> dataSet,
      Picasso picasso,
      ImageAdapter.OnImageClickListener listener) {
    return new ImageAdapter(inflater, dataSet, picasso, listener);
  }
}

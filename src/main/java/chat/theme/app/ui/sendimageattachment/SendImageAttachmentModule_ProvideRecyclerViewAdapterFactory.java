/*
 * Builds the image RecyclerView.Adapter from four inputs: a list of AbsoluteImagePath entries, a
 * LayoutInflater, a Picasso instance and an ImageAdapter.OnImageClickListener. get() resolves
 * every provider and passes the values to SendImageAttachmentModule.provideRecyclerViewAdapter.
 * The static create and provideInstance methods give the same result without holding a factory,
 * and a null adapter from the module becomes a NullPointerException.
 */
package chat.theme.app.ui.sendimageattachment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.squareup.picasso.Picasso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;

import javax.inject.Provider;

public final class SendImageAttachmentModule_ProvideRecyclerViewAdapterFactory
    implements Factory<RecyclerView.Adapter> {
  private final SendImageAttachmentModule module;

  /**
   * Only the provider is held. The list itself is fetched when an adapter is requested, so each
   * adapter receives whatever list instance the provider returns at that time.
   */
  private final Provider<List<AbsoluteImagePath>> dataSetProvider;

  private final Provider<LayoutInflater> layoutInflaterProvider;

  private final Provider<Picasso> picassoProvider;

  /**
   * The click listener reaches the adapter unchanged through the module; this factory never calls
   * it.
   */
  private final Provider<ImageAdapter.OnImageClickListener> listenerProvider;

  public SendImageAttachmentModule_ProvideRecyclerViewAdapterFactory(
      SendImageAttachmentModule module,
      Provider<List<AbsoluteImagePath>> dataSetProvider,
      Provider<LayoutInflater> layoutInflaterProvider,
      Provider<Picasso> picassoProvider,
      Provider<ImageAdapter.OnImageClickListener> listenerProvider) {
    this.module = module;
    this.dataSetProvider = dataSetProvider;
    this.layoutInflaterProvider = layoutInflaterProvider;
    this.picassoProvider = picassoProvider;
    this.listenerProvider = listenerProvider;
  }

  @Override
  public RecyclerView.Adapter get() {
    return provideInstance(
        module, dataSetProvider, layoutInflaterProvider, picassoProvider, listenerProvider);
  }

  /**
   * Resolves each provider exactly once, in argument order: data set, inflater, Picasso, then
   * listener. If any provider throws, the module method is never reached.
   */
  public static RecyclerView.Adapter provideInstance(
      SendImageAttachmentModule module,
      Provider<List<AbsoluteImagePath>> dataSetProvider,
      Provider<LayoutInflater> layoutInflaterProvider,
      Provider<Picasso> picassoProvider,
      Provider<ImageAdapter.OnImageClickListener> listenerProvider) {
    return proxyProvideRecyclerViewAdapter(
        module,
        dataSetProvider.get(),
        layoutInflaterProvider.get(),
        picassoProvider.get(),
        listenerProvider.get());
  }

  public static SendImageAttachmentModule_ProvideRecyclerViewAdapterFactory create(
      SendImageAttachmentModule module,
      Provider<List<AbsoluteImagePath>> dataSetProvider,
      Provider<LayoutInflater> layoutInflaterProvider,
      Provider<Picasso> picassoProvider,
      Provider<ImageAdapter.OnImageClickListener> listenerProvider) {
    return new SendImageAttachmentModule_ProvideRecyclerViewAdapterFactory(
        module, dataSetProvider, layoutInflaterProvider, picassoProvider, listenerProvider);
  }

  /**
   * All four resolved values go straight to the module, which decides how they are wired into the
   * adapter. checkNotNull only guards the returned adapter, not the arguments.
   */
  public static RecyclerView.Adapter proxyProvideRecyclerViewAdapter(
      SendImageAttachmentModule module,
      List<AbsoluteImagePath> dataSet,
      LayoutInflater layoutInflater,
      Picasso picasso,
      ImageAdapter.OnImageClickListener listener) {
    return Preconditions.checkNotNull(
        module.provideRecyclerViewAdapter(dataSet, layoutInflater, picasso, listener),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

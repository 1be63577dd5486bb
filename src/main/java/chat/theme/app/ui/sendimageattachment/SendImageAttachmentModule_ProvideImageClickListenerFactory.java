/*
 * Adapts SendImageAttachmentModule.provideImageClickListener to a Factory of
 * ImageAdapter.OnImageClickListener. get() fetches the activity from its provider and returns it,
 * through the module, as the adapter's click listener, after a null check on the result. create()
 * builds the factory from a module and a provider, and proxyProvideImageClickListener() is the
 * form used with an activity already in hand.
 */
package chat.theme.app.ui.sendimageattachment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SendImageAttachmentModule_ProvideImageClickListenerFactory
    implements Factory<ImageAdapter.OnImageClickListener> {
  private final SendImageAttachmentModule module;

  private final Provider<SendImageAttachmentActivity> activityProvider;

  public SendImageAttachmentModule_ProvideImageClickListenerFactory(
      SendImageAttachmentModule module,
      Provider<SendImageAttachmentActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public ImageAdapter.OnImageClickListener get() {
    // Each call resolves the activity again, so the listener is whatever activity the provider
    // currently yields.
    return provideInstance(module, activityProvider);
  }

  public static ImageAdapter.OnImageClickListener provideInstance(
      SendImageAttachmentModule module,
      Provider<SendImageAttachmentActivity> activityProvider) {
    return proxyProvideImageClickListener(module, activityProvider.get());
  }

  public static SendImageAttachmentModule_ProvideImageClickListenerFactory create(
      SendImageAttachmentModule module,
      Provider<SendImageAttachmentActivity> activityProvider) {
    return new SendImageAttachmentModule_ProvideImageClickListenerFactory(module, activityProvider);
  }

  public static ImageAdapter.OnImageClickListener proxyProvideImageClickListener(
      SendImageAttachmentModule instance,
      SendImageAttachmentActivity activity) {
    // Throws a NullPointerException with this message if the module method ever returns null.
    return Preconditions.checkNotNull(
        instance.provideImageClickListener(activity),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

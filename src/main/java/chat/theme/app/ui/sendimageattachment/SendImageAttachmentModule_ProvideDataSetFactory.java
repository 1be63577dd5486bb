/*
 * Adapts SendImageAttachmentModule.provideDataSet to a Factory of the image path list. Each get()
 * takes the activity from its provider and runs provideDataSet, which reads the intent's Uri list
 * again and builds a new list. A null result is refused by the check in proxyProvideDataSet.
 */
package chat.theme.app.ui.sendimageattachment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.List;

import javax.inject.Provider;

public final class SendImageAttachmentModule_ProvideDataSetFactory
    implements Factory<List<AbsoluteImagePath>> {
  private final SendImageAttachmentModule module;

  private final Provider<SendImageAttachmentActivity> activityProvider;

  public SendImageAttachmentModule_ProvideDataSetFactory(
      SendImageAttachmentModule module,
      Provider<SendImageAttachmentActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public List<AbsoluteImagePath> get() {
    // With no caching, two calls build two separate lists, which hold the same paths while the
    // intent is unchanged.
    return provideInstance(module, activityProvider);
  }

  public static List<AbsoluteImagePath> provideInstance(
      SendImageAttachmentModule module,
      Provider<SendImageAttachmentActivity> activityProvider) {
    // The activity must already have its intent, because provideDataSet reads EXTRA_URI_LIST from
    // it.
    return proxyProvideDataSet(module, activityProvider.get());
  }

  public static SendImageAttachmentModule_ProvideDataSetFactory create(
      SendImageAttachmentModule module,
      Provider<SendImageAttachmentActivity> activityProvider) {
    return new SendImageAttachmentModule_ProvideDataSetFactory(module, activityProvider);
  }

  public static List<AbsoluteImagePath> proxyProvideDataSet(
      SendImageAttachmentModule instance,
      SendImageAttachmentActivity activity) {
    // Rejects a null list with a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        instance.provideDataSet(activity),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

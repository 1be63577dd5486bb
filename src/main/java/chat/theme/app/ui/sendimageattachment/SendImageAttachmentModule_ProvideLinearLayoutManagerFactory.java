/*
 * Supplies a RecyclerView.LayoutManager from SendImageAttachmentModule.provideLinearLayoutManager.
 * Consumers see only the base LayoutManager type, whatever subclass the module builds. get() takes
 * a Context from the provider and hands it through provideInstance to the proxy, which rejects a
 * null result.
 */
package chat.theme.app.ui.sendimageattachment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SendImageAttachmentModule_ProvideLinearLayoutManagerFactory
    implements Factory<RecyclerView.LayoutManager> {
  private final SendImageAttachmentModule module;

  private final Provider<Context> contextProvider;

  public SendImageAttachmentModule_ProvideLinearLayoutManagerFactory(
      SendImageAttachmentModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RecyclerView.LayoutManager get() {
    return provideInstance(module, contextProvider);
  }

  /**
   * Lets callers build the value without a factory object. It still resolves the Context provider
   * exactly once per call.
   */
  public static RecyclerView.LayoutManager provideInstance(
      SendImageAttachmentModule module, Provider<Context> contextProvider) {
    return proxyProvideLinearLayoutManager(module, contextProvider.get());
  }

  public static SendImageAttachmentModule_ProvideLinearLayoutManagerFactory create(
      SendImageAttachmentModule module, Provider<Context> contextProvider) {
    return new SendImageAttachmentModule_ProvideLinearLayoutManagerFactory(module, contextProvider);
  }

  /**
   * The module method receives a resolved Context rather than the provider. checkNotNull turns a
   * null return into a NullPointerException carrying the message shown.
   */
  public static RecyclerView.LayoutManager proxyProvideLinearLayoutManager(
      SendImageAttachmentModule module, Context context) {
    return Preconditions.checkNotNull(
        module.provideLinearLayoutManager(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

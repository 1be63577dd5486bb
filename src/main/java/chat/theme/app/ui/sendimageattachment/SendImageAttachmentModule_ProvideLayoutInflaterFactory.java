/*
 * Supplies a LayoutInflater by handing a Context to
 * SendImageAttachmentModule.provideLayoutInflater. Each get() takes a Context from the stored
 * provider, passes it through provideInstance to the proxy method, and returns whatever the module
 * builds.
 */
package chat.theme.app.ui.sendimageattachment;

import android.content.Context;
import android.view.LayoutInflater;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SendImageAttachmentModule_ProvideLayoutInflaterFactory implements Factory<LayoutInflater> {
  private final SendImageAttachmentModule module;

  /**
   * Resolved again on every get(), so each inflater is built from the Context the provider returns
   * at that moment.
   */
  private final Provider<Context> contextProvider;

  public SendImageAttachmentModule_ProvideLayoutInflaterFactory(
      SendImageAttachmentModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LayoutInflater get() {
    return provideInstance(module, contextProvider);
  }

  public static LayoutInflater provideInstance(
      SendImageAttachmentModule module, Provider<Context> contextProvider) {
    return proxyProvideLayoutInflater(module, contextProvider.get());
  }

  public static SendImageAttachmentModule_ProvideLayoutInflaterFactory create(
      SendImageAttachmentModule module, Provider<Context> contextProvider) {
    return new SendImageAttachmentModule_ProvideLayoutInflaterFactory(module, contextProvider);
  }

  public static LayoutInflater proxyProvideLayoutInflater(
      SendImageAttachmentModule module, Context context) {
    // Preconditions.checkNotNull throws a NullPointerException with this message, so a module that
    // returns null fails at injection time and never hands null to a consumer.
    return Preconditions.checkNotNull(
        module.provideLayoutInflater(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Supplies a MaterialDialog built by SendImageAttachmentModule.provideProgressDialog. get()
 * resolves a Context, passes it to the module through the static proxy, and rejects a null dialog.
 */
package chat.theme.app.ui.sendimageattachment;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SendImageAttachmentModule_ProvideProgressDialogFactory
    implements Factory<MaterialDialog> {
  private final SendImageAttachmentModule module;

  private final Provider<Context> contextProvider;

  /**
   * Keeps the Context provider rather than a Context, so no Context is fetched until a dialog is
   * actually requested.
   */
  public SendImageAttachmentModule_ProvideProgressDialogFactory(
      SendImageAttachmentModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MaterialDialog get() {
    return provideInstance(module, contextProvider);
  }

  public static MaterialDialog provideInstance(
      SendImageAttachmentModule module, Provider<Context> contextProvider) {
    return proxyProvideProgressDialog(module, contextProvider.get());
  }

  public static SendImageAttachmentModule_ProvideProgressDialogFactory create(
      SendImageAttachmentModule module, Provider<Context> contextProvider) {
    return new SendImageAttachmentModule_ProvideProgressDialogFactory(module, contextProvider);
  }

  /**
   * Nothing here caches the dialog. Whether callers share one dialog or get a new one each time is
   * decided by the module and any scoping around this factory.
   */
  public static MaterialDialog proxyProvideProgressDialog(
      SendImageAttachmentModule module, Context context) {
    return Preconditions.checkNotNull(
        module.provideProgressDialog(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

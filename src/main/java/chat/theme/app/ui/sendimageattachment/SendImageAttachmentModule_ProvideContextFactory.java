/*
 * Adapts SendImageAttachmentModule.provideContext to a Dagger Factory of Context. get() takes the
 * activity from its provider, passes it to the module method and rejects a null result with a
 * NullPointerException that carries the given message. create() builds the factory from a module
 * and a provider, and proxyProvideContext() runs the module method on an activity already in hand.
 */
package chat.theme.app.ui.sendimageattachment;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SendImageAttachmentModule_ProvideContextFactory implements Factory<Context> {
  private final SendImageAttachmentModule module;

  private final Provider<SendImageAttachmentActivity> activityProvider;

  public SendImageAttachmentModule_ProvideContextFactory(
      SendImageAttachmentModule module,
      Provider<SendImageAttachmentActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public Context get() {
    // Every call asks the activity provider and the module again; nothing is cached.
    return provideInstance(module, activityProvider);
  }

  public static Context provideInstance(
      SendImageAttachmentModule module,
      Provider<SendImageAttachmentActivity> activityProvider) {
    return proxyProvideContext(module, activityProvider.get());
  }

  public static SendImageAttachmentModule_ProvideContextFactory create(
      SendImageAttachmentModule module,
      Provider<SendImageAttachmentActivity> activityProvider) {
    return new SendImageAttachmentModule_ProvideContextFactory(module, activityProvider);
  }

  public static Context proxyProvideContext(
      SendImageAttachmentModule instance,
      SendImageAttachmentActivity activity) {
    // The null check applies because provideContext is not marked @Nullable; in this module it
    // simply returns the activity.
    return Preconditions.checkNotNull(
        instance.provideContext(activity),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

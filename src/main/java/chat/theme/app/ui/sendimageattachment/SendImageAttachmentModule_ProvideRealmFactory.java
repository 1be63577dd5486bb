/*
 * Supplies a Realm from SendImageAttachmentModule.provideRealm, which takes no inputs, so the
 * factory holds only the module. Each get() calls the module again and throws a
 * NullPointerException if it returns null.
 */
package chat.theme.app.ui.sendimageattachment;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.realm.Realm;

public final class SendImageAttachmentModule_ProvideRealmFactory implements Factory<Realm> {
  private final SendImageAttachmentModule module;

  public SendImageAttachmentModule_ProvideRealmFactory(SendImageAttachmentModule module) {
    this.module = module;
  }

  @Override
  public Realm get() {
    return provideInstance(module);
  }

  public static Realm provideInstance(SendImageAttachmentModule module) {
    return proxyProvideRealm(module);
  }

  public static SendImageAttachmentModule_ProvideRealmFactory create(SendImageAttachmentModule module) {
    return new SendImageAttachmentModule_ProvideRealmFactory(module);
  }

  /**
   * Whether the caller gets a shared Realm or a fresh one is up to the module; this layer adds
   * only the null check.
   */
  public static Realm proxyProvideRealm(SendImageAttachmentModule module) {
    return Preconditions.checkNotNull(
        module.provideRealm(), "Cannot return null from a non-@Nullable @Provides method");
  }
}

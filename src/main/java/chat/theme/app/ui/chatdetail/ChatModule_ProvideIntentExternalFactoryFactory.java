/*
 * Resolves IntentExternalFactory by calling the module's provideIntentExternalFactory, which takes
 * no inputs, and rejecting a null result. get forwards to provideInstance and then to
 * proxyProvideIntentExternalFactory, so every path makes the same single call.
 */
package chat.theme.app.ui.chatdetail;

import chat.theme.app.core.factory.IntentExternalFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Builds a new IntentExternalFactory on every get(); nothing is cached here.
 */
public final class ChatModule_ProvideIntentExternalFactoryFactory
    implements Factory<IntentExternalFactory> {
  private final ChatModule module;

  public ChatModule_ProvideIntentExternalFactoryFactory(ChatModule module) {
    this.module = module;
  }

  @Override
  public IntentExternalFactory get() {
    return provideInstance(module);
  }

  public static IntentExternalFactory provideInstance(ChatModule module) {
    return proxyProvideIntentExternalFactory(module);
  }

  public static ChatModule_ProvideIntentExternalFactoryFactory create(ChatModule module) {
    return new ChatModule_ProvideIntentExternalFactoryFactory(module);
  }

  public static IntentExternalFactory proxyProvideIntentExternalFactory(ChatModule instance) {
    // A null from the module throws NullPointerException here.
    return Preconditions.checkNotNull(
        instance.provideIntentExternalFactory(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Resolves IntentActivityFactory in two steps: the Context comes from contextProvider, then the
 * module wraps it in a new factory object. get, provideInstance and
 * proxyProvideIntentActivityFactory form one chain, each passing down to the next.
 */
package chat.theme.app.ui.chatdetail;

import android.content.Context;

import chat.theme.app.core.factory.IntentActivityFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Builds a new IntentActivityFactory on every get(); nothing is cached here.
 */
public final class ChatModule_ProvideIntentActivityFactoryFactory
    implements Factory<IntentActivityFactory> {
  private final ChatModule module;

  private final Provider<Context> contextProvider;

  public ChatModule_ProvideIntentActivityFactoryFactory(
      ChatModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IntentActivityFactory get() {
    return provideInstance(module, contextProvider);
  }

  public static IntentActivityFactory provideInstance(
      ChatModule module, Provider<Context> contextProvider) {
    // The Context is requested before the module is called, so a failing provider stops the chain
    // here and no factory is built.
    return proxyProvideIntentActivityFactory(module, contextProvider.get());
  }

  public static ChatModule_ProvideIntentActivityFactoryFactory create(
      ChatModule module, Provider<Context> contextProvider) {
    return new ChatModule_ProvideIntentActivityFactoryFactory(module, contextProvider);
  }

  public static IntentActivityFactory proxyProvideIntentActivityFactory(
      ChatModule instance, Context context) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        instance.provideIntentActivityFactory(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

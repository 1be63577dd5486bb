/*
 * Resolves the Context binding by pulling the ChatActivity from its provider and passing it to the
 * module's provideContext, which returns that activity. A null result throws. The static methods
 * let the same steps run without building a factory.
 */
package chat.theme.app.ui.chatdetail;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the activity as the Context, through the module.
 */
public final class ChatModule_ProvideContextFactory implements Factory<Context> {
  private final ChatModule module;

  private final Provider<ChatActivity> activityProvider;

  public ChatModule_ProvideContextFactory(ChatModule module, Provider<ChatActivity> activityProvider) {
    this.module = module;
    this.activityProvider = activityProvider;
  }

  @Override
  public Context get() {
    return provideInstance(module, activityProvider);
  }

  public static Context provideInstance(ChatModule module, Provider<ChatActivity> activityProvider) {
    // The activity is fetched from the provider on each call, not stored here.
    return proxyProvideContext(module, activityProvider.get());
  }

  public static ChatModule_ProvideContextFactory create(
      ChatModule module, Provider<ChatActivity> activityProvider) {
    return new ChatModule_ProvideContextFactory(module, activityProvider);
  }

  public static Context proxyProvideContext(ChatModule instance, ChatActivity activity) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        instance.provideContext(activity),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

/*
 * Injects a ChatActivity by asking each provider for a value and writing it straight into the
 * matching field, the external intent factory first and then the activity intent factory. create
 * builds an injector from the two providers. The static inject methods let a caller set one field
 * with a value it already holds.
 */
package chat.theme.app.ui.chatdetail;

import chat.theme.app.core.factory.IntentActivityFactory;
import chat.theme.app.core.factory.IntentExternalFactory;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets ChatActivity's injected fields by direct assignment, so those fields must not become
 * private.
 */
public final class ChatActivity_MembersInjector implements MembersInjector<ChatActivity> {
  private final Provider<IntentExternalFactory> intentExternalFactoryProvider;

  private final Provider<IntentActivityFactory> intentActivityFactoryProvider;

  public ChatActivity_MembersInjector(
      Provider<IntentExternalFactory> intentExternalFactoryProvider,
      Provider<IntentActivityFactory> intentActivityFactoryProvider) {
    this.intentExternalFactoryProvider = intentExternalFactoryProvider;
    this.intentActivityFactoryProvider = intentActivityFactoryProvider;
  }

  public static MembersInjector<ChatActivity> create(
      Provider<IntentExternalFactory> intentExternalFactoryProvider,
      Provider<IntentActivityFactory> intentActivityFactoryProvider) {
    return new ChatActivity_MembersInjector(
        intentExternalFactoryProvider, intentActivityFactoryProvider);
  }

  @Override
  public void injectMembers(ChatActivity instance) {
    // get() is called on every injection, so whether two activities share a factory depends on the
    // provider, not on this class.
    injectIntentExternalFactory(instance, intentExternalFactoryProvider.get());
    injectIntentActivityFactory(instance, intentActivityFactoryProvider.get());
  }

  public static void injectIntentExternalFactory(
      ChatActivity instance, IntentExternalFactory intentExternalFactory) {
    // Plain field assignment with no null check, so a null factory is stored as it is.
    instance.intentExternalFactory = intentExternalFactory;
  }

  public static void injectIntentActivityFactory(
      ChatActivity instance, IntentActivityFactory intentActivityFactory) {
    instance.intentActivityFactory = intentActivityFactory;
  }
}

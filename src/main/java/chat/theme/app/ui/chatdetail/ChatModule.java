/*
 * Provides the chat screen's Context as the activity itself. It also provides a new intent factory
 * on every request: the activity factory built around that Context, and the external one with no
 * inputs.
 */
package chat.theme.app.ui.chatdetail;

import android.content.Context;

import chat.theme.app.core.factory.IntentActivityFactory;
import chat.theme.app.core.factory.IntentExternalFactory;

import dagger.Module;
import dagger.Provides;

/**
 * Bindings for the chat screen. The activity serves as the Context.
 */
@Module
public class ChatModule {

    @Provides
    Context provideContext(ChatActivity activity) {
        return activity;
    }

    @Provides
    IntentActivityFactory provideIntentActivityFactory(Context context) {
        return new IntentActivityFactory(context);
    }

    @Provides
    IntentExternalFactory provideIntentExternalFactory() {
        return new IntentExternalFactory();
    }
}

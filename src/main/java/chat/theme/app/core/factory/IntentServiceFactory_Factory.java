/*
 * Dagger factory for IntentServiceFactory: get() pulls a Context from the provider and builds a
 * new instance on every call, with no caching.
 */
package chat.theme.app.core.factory;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IntentServiceFactory_Factory implements Factory<IntentServiceFactory> {

    private final Provider<Context> contextProvider;

    public IntentServiceFactory_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public IntentServiceFactory get() {
        return provideInstance(contextProvider);
    }

    public static IntentServiceFactory provideInstance(Provider<Context> contextProvider) {
        return new IntentServiceFactory(contextProvider.get());
    }

    public static IntentServiceFactory_Factory create(Provider<Context> contextProvider) {
        return new IntentServiceFactory_Factory(contextProvider);
    }

    /**
     * Builds an instance straight from a Context, without going through a provider.
     */
    public static IntentServiceFactory newIntentServiceFactory(Context context) {
        return new IntentServiceFactory(context);
    }
}

/*
 * Dagger root component for the application, assembled from the Android injection, application and
 * activity-binding modules. Its builder must receive the Application instance before build(), and
 * inject fills the injected members of ThemeChatApplication.
 */
package chat.theme.app.injection;

import android.app.Application;

import chat.theme.app.ThemeChatApplication;
import chat.theme.app.injection.module.ActivityBindingModule;
import chat.theme.app.injection.module.ApplicationModule;
import chat.theme.app.injection.scopes.PerApplication;

import dagger.BindsInstance;
import dagger.Component;
import dagger.android.AndroidInjectionModule;

@PerApplication
@Component(modules = { AndroidInjectionModule.class, ApplicationModule.class, ActivityBindingModule.class })
public interface ApplicationComponent {

    void inject(ThemeChatApplication themeChatApplication);

    @Component.Builder
    interface Builder {

        @BindsInstance
        Builder application(Application application);

        ApplicationComponent build();
    }
}

/*
 * Registers how ChatActivity is injected: a subcomponent holding ChatModule's bindings, with its
 * builder added to the activity-keyed map of injector factories.
 */
package chat.theme.app.injection.module;

import android.app.Activity;

import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.chatdetail.ChatModule;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = ActivityBindingModule_BindChatActivity.ChatActivitySubcomponent.class)
public abstract class ActivityBindingModule_BindChatActivity {
  private ActivityBindingModule_BindChatActivity() {}

  /**
   * Exposes the subcomponent builder as the factory stored under ChatActivity.class. A dispatching
   * injector looks up that key, builds a subcomponent and injects the activity.
   */
  @Binds
  @IntoMap
  @ActivityKey(ChatActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindAndroidInjectorFactory(
      ChatActivitySubcomponent.Builder builder);

  @Subcomponent(modules = ChatModule.class)
  public interface ChatActivitySubcomponent extends AndroidInjector<ChatActivity> {
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<ChatActivity> {}
  }
}

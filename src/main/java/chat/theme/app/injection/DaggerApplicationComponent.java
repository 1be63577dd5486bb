/*
 * Builds the app's dependency graph and injects the application, three activities and one fragment
 * from it. The Builder needs the Application, supplies a default ApplicationModule, and then
 * constructs the component, whose initialize wires the Gson, Context, OkHttpClient, Retrofit,
 * SharedPreferences, Picasso downloader, Picasso and API providers in dependency order. Injecting
 * ThemeChatApplication hands it those objects plus a DispatchingAndroidInjector that maps each
 * activity class to a provider of a fresh subcomponent builder. Each builder must be seeded with
 * its activity or fragment before build. The subcomponent it builds injects screen-specific
 * objects and reads the component's shared providers through inner-class access to the enclosing
 * instance.
 */
package chat.theme.app.injection;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import chat.theme.app.ThemeChatApplication;
import chat.theme.app.ThemeChatApplication_MembersInjector;
import chat.theme.app.core.factory.IntentActivityFactory;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.injection.module.ActivityBindingModule_BindChatActivity;
import chat.theme.app.injection.module.ActivityBindingModule_BindContainerActivity;
import chat.theme.app.injection.module.ActivityBindingModule_BindSendImageAttachmentActivity;
import chat.theme.app.injection.module.ApplicationModule;
import chat.theme.app.injection.module.ApplicationModule_ProvideApiFactory;
import chat.theme.app.injection.module.ApplicationModule_ProvideContextFactory;
import chat.theme.app.injection.module.ApplicationModule_ProvideGsonFactory;
import chat.theme.app.injection.module.ApplicationModule_ProvideOkHttpClientFactory;
import chat.theme.app.injection.module.ApplicationModule_ProvidePicassoDownloaderFactory;
import chat.theme.app.injection.module.ApplicationModule_ProvidePicassoFactory;
import chat.theme.app.injection.module.ApplicationModule_ProvidePrivatePreferencesFactory;
import chat.theme.app.injection.module.ApplicationModule_ProvideRetrofitFactory;
import chat.theme.app.injection.module.FragmentBindingModule_BindSettingsFragment;
import chat.theme.app.ui.ContainerActivity;
import chat.theme.app.ui.ContainerActivity_MembersInjector;
import chat.theme.app.ui.chatdetail.ChatActivity;
import chat.theme.app.ui.chatdetail.ChatActivity_MembersInjector;
import chat.theme.app.ui.chatdetail.ChatModule;
import chat.theme.app.ui.chatdetail.ChatModule_ProvideContextFactory;
import chat.theme.app.ui.chatdetail.ChatModule_ProvideIntentActivityFactoryFactory;
import chat.theme.app.ui.chatdetail.ChatModule_ProvideIntentExternalFactoryFactory;
import chat.theme.app.ui.sendimageattachment.AbsoluteImagePath;
import chat.theme.app.ui.sendimageattachment.ImageAdapter;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentActivity;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentActivity_MembersInjector;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule_ProvideContextFactory;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule_ProvideDataSetFactory;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule_ProvideImageClickListenerFactory;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule_ProvideLayoutInflaterFactory;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule_ProvideLinearLayoutManagerFactory;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule_ProvideProgressDialogFactory;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule_ProvideRealmFactory;
import chat.theme.app.ui.sendimageattachment.SendImageAttachmentModule_ProvideRecyclerViewAdapterFactory;
import chat.theme.app.ui.settings.SettingsFragment;
import chat.theme.app.ui.settings.SettingsFragment_MembersInjector;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Provider fields are assigned only in initialize, which runs from the constructor, so they are
   * non-null after construction; those wrapped in DoubleCheck hand out one shared instance per
   * component.
   */
  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<Gson> provideGsonProvider;

  private Provider<SharedPreferences> providePrivatePreferencesProvider;

  private Provider<Context> provideContextProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  /**
   * Wraps the Application passed to Builder.application, so every get returns that same object.
   */
  private Provider<Application> applicationProvider;

  /**
   * Not memoized: each get creates a new builder, so every ContainerActivity injection gets its
   * own subcomponent; the two fields below follow the same pattern.
   */
  private Provider<ActivityBindingModule_BindContainerActivity.ContainerActivitySubcomponent.Builder>
      containerActivitySubcomponentBuilderProvider;

  private Provider<ActivityBindingModule_BindChatActivity.ChatActivitySubcomponent.Builder>
      chatActivitySubcomponentBuilderProvider;

  private Provider<
          ActivityBindingModule_BindSendImageAttachmentActivity
              .SendImageAttachmentActivitySubcomponent.Builder>
      sendImageAttachmentActivitySubcomponentBuilderProvider;

  private Provider<OkHttp3Downloader> providePicassoDownloaderProvider;

  private Provider<Picasso> providePicassoProvider;

  private Provider<ThemeChatApi> provideApiProvider;

  /**
   * Private, so only Builder.build creates the component, and only after it has checked that an
   * Application was supplied.
   */
  private DaggerApplicationComponent(Builder builder) {
    initialize(builder);
  }

  public static ApplicationComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Rebuilt on each call and sized for its three entries; the raw Provider casts let the
   * builder-typed providers serve as the map's AndroidInjector.Factory-typed values, which Java's
   * invariant generics would otherwise reject.
   */
  private Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>
      getMapOfClassOfAndProviderOfFactoryOf() {
    return MapBuilder.<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>
            newMapBuilder(3)
        .put(ContainerActivity.class, (Provider) containerActivitySubcomponentBuilderProvider)
        .put(ChatActivity.class, (Provider) chatActivitySubcomponentBuilderProvider)
        .put(
            SendImageAttachmentActivity.class,
            (Provider) sendImageAttachmentActivitySubcomponentBuilderProvider)
        .build();
  }

  /**
   * Returns a new dispatcher each call; this is called once per injection of the application.
   */
  private DispatchingAndroidInjector<Activity> getDispatchingAndroidInjectorOfActivity() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        getMapOfClassOfAndProviderOfFactoryOf());
  }

  /**
   * Order matters: each factory's create receives the provider fields it depends on, so Context
   * must exist before OkHttpClient, Gson and OkHttpClient before Retrofit, and the downloader
   * before Picasso, or a null provider would be captured.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // DoubleCheck memoizes: the first get calls the module method and every later get returns that
    // same Gson.
    this.provideGsonProvider =
        DoubleCheck.provider(ApplicationModule_ProvideGsonFactory.create(builder.applicationModule));

    // builder.application is non-null here because build throws otherwise.
    this.applicationProvider = InstanceFactory.create(builder.application);
    this.provideContextProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideContextFactory.create(
                builder.applicationModule, applicationProvider));

    this.provideOkHttpClientProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideOkHttpClientFactory.create(
                builder.applicationModule, provideContextProvider));

    this.provideRetrofitProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideRetrofitFactory.create(
                builder.applicationModule, provideGsonProvider, provideOkHttpClientProvider));

    this.providePrivatePreferencesProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvidePrivatePreferencesFactory.create(
                builder.applicationModule, provideContextProvider));

    // Anonymous providers instantiate inner builder classes, which tie each builder to this
    // component instance and its providers.
    this.containerActivitySubcomponentBuilderProvider =
        new Provider<ActivityBindingModule_BindContainerActivity.ContainerActivitySubcomponent.Builder>() {
          @Override
          public ActivityBindingModule_BindContainerActivity.ContainerActivitySubcomponent.Builder get() {
            return new ContainerActivitySubcomponentBuilder();
          }
        };

    this.chatActivitySubcomponentBuilderProvider =
        new Provider<ActivityBindingModule_BindChatActivity.ChatActivitySubcomponent.Builder>() {
          @Override
          public ActivityBindingModule_BindChatActivity.ChatActivitySubcomponent.Builder get() {
            return new ChatActivitySubcomponentBuilder();
          }
        };

    this.sendImageAttachmentActivitySubcomponentBuilderProvider =
        new Provider<
            ActivityBindingModule_BindSendImageAttachmentActivity.SendImageAttachmentActivitySubcomponent
                .Builder>() {
          @Override
          public ActivityBindingModule_BindSendImageAttachmentActivity.SendImageAttachmentActivitySubcomponent.Builder
              get() {
            return new SendImageAttachmentActivitySubcomponentBuilder();
          }
        };

    // The downloader and Picasso share the one memoized Context, so both are built against the
    // Context returned by the module's provideContext.
    this.providePicassoDownloaderProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvidePicassoDownloaderFactory.create(
                builder.applicationModule, provideContextProvider));

    this.providePicassoProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvidePicassoFactory.create(
                builder.applicationModule, provideContextProvider, providePicassoDownloaderProvider));

    this.provideApiProvider =
        DoubleCheck.provider(
            ApplicationModule_ProvideApiFactory.create(
                builder.applicationModule, provideRetrofitProvider));
  }

  @Override
  public void inject(ThemeChatApplication input) {
    injectThemeChatApplication(input);
  }

  /**
   * The first Retrofit get also creates Gson, Context and OkHttpClient through the memoized chain,
   * so the later Gson get returns the instance Retrofit was built with.
   */
  private ThemeChatApplication injectThemeChatApplication(ThemeChatApplication instance) {
    ThemeChatApplication_MembersInjector.injectRetrofit(instance, provideRetrofitProvider.get());
    ThemeChatApplication_MembersInjector.injectGson(instance, provideGsonProvider.get());
    ThemeChatApplication_MembersInjector.injectPreferences(
        instance, providePrivatePreferencesProvider.get());
    ThemeChatApplication_MembersInjector.injectActivityDispatchingAndroidInjector(
        instance, getDispatchingAndroidInjectorOfActivity());
    ThemeChatApplication_MembersInjector.injectPicasso(instance, providePicassoProvider.get());
    return instance;
  }

  /**
   * Requires the activity via seedInstance before build; a null argument to seedInstance throws at
   * once through checkNotNull, and an unset one makes build throw IllegalStateException.
   */
  private final class ContainerActivitySubcomponentBuilder
      extends ActivityBindingModule_BindContainerActivity.ContainerActivitySubcomponent.Builder {
    private ContainerActivity seedInstance;

    @Override
    public ActivityBindingModule_BindContainerActivity.ContainerActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(ContainerActivity.class.getCanonicalName() + " must be set");
      }
      return new ContainerActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(ContainerActivity instance) {
      this.seedInstance = Preconditions.checkNotNull(instance);
    }
  }

  /**
   * Owns a nested level that dispatches fragment injection for the container activity.
   */
  private final class ContainerActivitySubcomponentImpl
      implements ActivityBindingModule_BindContainerActivity.ContainerActivitySubcomponent {
    private Provider<
            FragmentBindingModule_BindSettingsFragment.SettingsFragmentSubcomponent.Builder>
        settingsFragmentSubcomponentBuilderProvider;

    private ContainerActivitySubcomponentImpl(ContainerActivitySubcomponentBuilder builder) {

      initialize(builder);
    }

    /**
     * Immutable one-entry map, so SettingsFragment is the only fragment class this dispatcher can
     * inject.
     */
    private Map<
            Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>
        getMapOfClassOfAndProviderOfFactoryOf() {
      return Collections
          .<Class<? extends Fragment>, Provider<AndroidInjector.Factory<? extends Fragment>>>
              singletonMap(
          SettingsFragment.class,
          (Provider) settingsFragmentSubcomponentBuilderProvider);
    }

    private DispatchingAndroidInjector<Fragment>
        getDispatchingAndroidInjectorOfFragment() {
      return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
          getMapOfClassOfAndProviderOfFactoryOf());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ContainerActivitySubcomponentBuilder builder) {
      // Each get yields a new fragment builder bound to this activity subcomponent.
      this.settingsFragmentSubcomponentBuilderProvider =
          new Provider<FragmentBindingModule_BindSettingsFragment.SettingsFragmentSubcomponent.Builder>() {
            @Override
            public FragmentBindingModule_BindSettingsFragment.SettingsFragmentSubcomponent.Builder get() {
              return new SettingsFragmentSubcomponentBuilder();
            }
          };
    }

    @Override
    public void inject(ContainerActivity activity) {
      injectContainerActivity(activity);
    }

    /**
     * The only member this activity receives is the fragment dispatcher, which the activity can
     * use to inject its SettingsFragment.
     */
    private ContainerActivity injectContainerActivity(ContainerActivity instance) {
      ContainerActivity_MembersInjector.injectFragmentDispatchingAndroidInjector(
          instance, getDispatchingAndroidInjectorOfFragment());
      return instance;
    }

    /**
     * Same seeding contract as the activity builder: checkNotNull rejects a null fragment, and
     * build fails when no fragment was set.
     */
    private final class SettingsFragmentSubcomponentBuilder
        extends FragmentBindingModule_BindSettingsFragment.SettingsFragmentSubcomponent.Builder {
      private SettingsFragment seedInstance;

      @Override
      public FragmentBindingModule_BindSettingsFragment.SettingsFragmentSubcomponent build() {
        if (seedInstance == null) {
          throw new IllegalStateException(SettingsFragment.class.getCanonicalName() + " must be set");
        }
        return new SettingsFragmentSubcomponentImpl(this);
      }

      @Override
      public void seedInstance(SettingsFragment instance) {
        this.seedInstance = Preconditions.checkNotNull(instance);
      }
    }

    private final class SettingsFragmentSubcomponentImpl
        implements FragmentBindingModule_BindSettingsFragment.SettingsFragmentSubcomponent {
      /**
       * Keeps no state; injection reaches the outermost component's providers directly.
       */
      private SettingsFragmentSubcomponentImpl(SettingsFragmentSubcomponentBuilder builder) {}

      @Override
      public void inject(SettingsFragment fragment) {
        injectSettingsFragment(fragment);
      }

      /**
       * Both values come from the component's memoized providers, so the fragment shares the API
       * and preferences instance with the rest of the app.
       */
      private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
        SettingsFragment_MembersInjector.injectApi(instance, provideApiProvider.get());
        SettingsFragment_MembersInjector.injectInternalPreferences(
            instance, providePrivatePreferencesProvider.get());
        return instance;
      }
    }
  }

  /**
   * ChatModule has no setter here, so build always creates a default module before checking for
   * the required activity.
   */
  private final class ChatActivitySubcomponentBuilder
      extends ActivityBindingModule_BindChatActivity.ChatActivitySubcomponent.Builder {
    private ChatModule chatModule;

    private ChatActivity seedInstance;

    @Override
    public ActivityBindingModule_BindChatActivity.ChatActivitySubcomponent build() {
      if (chatModule == null) {
        this.chatModule = new ChatModule();
      }
      if (seedInstance == null) {
        throw new IllegalStateException(ChatActivity.class.getCanonicalName() + " must be set");
      }
      return new ChatActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(ChatActivity instance) {
      this.seedInstance = Preconditions.checkNotNull(instance);
    }
  }

  /**
   * Defaults the module, then requires the activity; a missing activity still throws after the
   * module is created.
   */
  private final class SendImageAttachmentActivitySubcomponentBuilder
      extends ActivityBindingModule_BindSendImageAttachmentActivity
          .SendImageAttachmentActivitySubcomponent.Builder {
    private SendImageAttachmentModule sendImageAttachmentModule;

    private SendImageAttachmentActivity seedInstance;

    @Override
    public ActivityBindingModule_BindSendImageAttachmentActivity.SendImageAttachmentActivitySubcomponent build() {
      if (sendImageAttachmentModule == null) {
        this.sendImageAttachmentModule = new SendImageAttachmentModule();
      }
      if (seedInstance == null) {
        throw new IllegalStateException(
            SendImageAttachmentActivity.class.getCanonicalName() + " must be set");
      }
      return new SendImageAttachmentActivitySubcomponentImpl(this);
    }

    @Override
    public void seedInstance(SendImageAttachmentActivity instance) {
      this.seedInstance = Preconditions.checkNotNull(instance);
    }
  }

  /**
   * The getters below are not cached, so every call runs the module method again with the stored
   * module and activity.
   */
  private final class SendImageAttachmentActivitySubcomponentImpl
      implements ActivityBindingModule_BindSendImageAttachmentActivity
          .SendImageAttachmentActivitySubcomponent {
    private SendImageAttachmentModule sendImageAttachmentModule;

    private SendImageAttachmentActivity seedInstance;

    private SendImageAttachmentActivitySubcomponentImpl(
        SendImageAttachmentActivitySubcomponentBuilder builder) {
      initialize(builder);
    }

    /**
     * Context comes from the seeded activity; the dialog, layout manager and inflater each trigger
     * their own call.
     */
    private Context getContext() {
      return SendImageAttachmentModule_ProvideContextFactory.proxyProvideContext(
          sendImageAttachmentModule, seedInstance);
    }

    private MaterialDialog getMaterialDialog() {
      return SendImageAttachmentModule_ProvideProgressDialogFactory.proxyProvideProgressDialog(
          sendImageAttachmentModule, getContext());
    }

    private RecyclerView.LayoutManager getLayoutManager() {
      return SendImageAttachmentModule_ProvideLinearLayoutManagerFactory
          .proxyProvideLinearLayoutManager(sendImageAttachmentModule, getContext());
    }

    /**
     * Called once inside getAdapter and once for injectImageList, so provideDataSet runs twice per
     * injection.
     */
    private List<AbsoluteImagePath> getListOfAbsoluteImagePath() {
      return SendImageAttachmentModule_ProvideDataSetFactory.proxyProvideDataSet(
          sendImageAttachmentModule, seedInstance);
    }

    private LayoutInflater getLayoutInflater() {
      return SendImageAttachmentModule_ProvideLayoutInflaterFactory.proxyProvideLayoutInflater(
          sendImageAttachmentModule, getContext());
    }

    private ImageAdapter.OnImageClickListener getOnImageClickListener() {
      return SendImageAttachmentModule_ProvideImageClickListenerFactory
          .proxyProvideImageClickListener(sendImageAttachmentModule, seedInstance);
    }

    /**
     * Combines the activity's data set and click listener, an inflater from its Context, and the
     * component-wide Picasso.
     */
    private RecyclerView.Adapter getAdapter() {
      return SendImageAttachmentModule_ProvideRecyclerViewAdapterFactory
          .proxyProvideRecyclerViewAdapter(
              sendImageAttachmentModule,
              getListOfAbsoluteImagePath(),
              getLayoutInflater(),
              providePicassoProvider.get(),
              getOnImageClickListener());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final SendImageAttachmentActivitySubcomponentBuilder builder) {
      this.sendImageAttachmentModule = builder.sendImageAttachmentModule;
      this.seedInstance = builder.seedInstance;
    }

    @Override
    public void inject(SendImageAttachmentActivity activity) {
      injectSendImageAttachmentActivity(activity);
    }

    /**
     * Members are set in this order, and getAdapter's inputs are built fresh during its own call.
     */
    private SendImageAttachmentActivity injectSendImageAttachmentActivity(
        SendImageAttachmentActivity instance) {
      SendImageAttachmentActivity_MembersInjector.injectProgressDialog(instance, getMaterialDialog());
      // The Realm comes from the module alone, without the activity or any shared provider.
      SendImageAttachmentActivity_MembersInjector.injectRealm(
          instance,
          SendImageAttachmentModule_ProvideRealmFactory.proxyProvideRealm(sendImageAttachmentModule));
      SendImageAttachmentActivity_MembersInjector.injectPicasso(instance, providePicassoProvider.get());
      SendImageAttachmentActivity_MembersInjector.injectLayoutManager(instance, getLayoutManager());
      SendImageAttachmentActivity_MembersInjector.injectAdapter(instance, getAdapter());
      SendImageAttachmentActivity_MembersInjector.injectImageList(instance, getListOfAbsoluteImagePath());
      return instance;
    }
  }

  /**
   * Copies the module and seeded activity from its builder; getters recompute on each call.
   */
  private final class ChatActivitySubcomponentImpl
      implements ActivityBindingModule_BindChatActivity.ChatActivitySubcomponent {
    private ChatModule chatModule;

    private ChatActivity seedInstance;

    private ChatActivitySubcomponentImpl(ChatActivitySubcomponentBuilder builder) {
      initialize(builder);
    }

    private Context getContext() {
      return ChatModule_ProvideContextFactory.proxyProvideContext(chatModule, seedInstance);
    }

    /**
     * Builds the factory from the Context the module derives from the seeded ChatActivity.
     */
    private IntentActivityFactory getIntentActivityFactory() {
      return ChatModule_ProvideIntentActivityFactoryFactory.proxyProvideIntentActivityFactory(
          chatModule, getContext());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final ChatActivitySubcomponentBuilder builder) {
      this.chatModule = builder.chatModule;
      this.seedInstance = builder.seedInstance;
    }

    @Override
    public void inject(ChatActivity activity) {
      injectChatActivity(activity);
    }

    /**
     * The external-intent factory needs only the module, while the activity-intent factory also
     * needs the activity's Context.
     */
    private ChatActivity injectChatActivity(ChatActivity instance) {
      ChatActivity_MembersInjector.injectIntentExternalFactory(
          instance,
          ChatModule_ProvideIntentExternalFactoryFactory.proxyProvideIntentExternalFactory(
              chatModule));
      ChatActivity_MembersInjector.injectIntentActivityFactory(
          instance, getIntentActivityFactory());
      return instance;
    }
  }

  /**
   * Static because it runs before any component exists; applicationModule has no setter, so build
   * always creates a default ApplicationModule.
   */
  private static final class Builder implements ApplicationComponent.Builder {
    private ApplicationModule applicationModule;

    private Application application;

    @Override
    public ApplicationComponent build() {
      if (applicationModule == null) {
        this.applicationModule = new ApplicationModule();
      }
      if (application == null) {
        throw new IllegalStateException(Application.class.getCanonicalName() + " must be set");
      }
      return new DaggerApplicationComponent(this);
    }

    /**
     * Rejects null at once and returns this so calls can chain into build.
     */
    @Override
    public Builder application(Application application) {
      this.application = Preconditions.checkNotNull(application);
      return this;
    }
  }
}

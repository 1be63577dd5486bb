/*
 * Fills ContainerActivity's package-private dispatcher field from a Provider. create or the
 * constructor stores the provider; injectMembers then pulls one dispatcher from it and passes it
 * to the static setter, which callers can also use directly with a dispatcher they already hold.
 */
package chat.theme.app.ui;

import android.support.v4.app.Fragment;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class ContainerActivity_MembersInjector implements MembersInjector<ContainerActivity> {
  private final Provider<DispatchingAndroidInjector<Fragment>>
      fragmentDispatchingAndroidInjectorProvider;

  public ContainerActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> fragmentDispatchingAndroidInjectorProvider) {
    this.fragmentDispatchingAndroidInjectorProvider = fragmentDispatchingAndroidInjectorProvider;
  }

  public static MembersInjector<ContainerActivity> create(
      Provider<DispatchingAndroidInjector<Fragment>> fragmentDispatchingAndroidInjectorProvider) {
    return new ContainerActivity_MembersInjector(fragmentDispatchingAndroidInjectorProvider);
  }

  /**
   * A new provider.get() call is made on each injection, so whether activities share a dispatcher
   * depends on the provider.
   */
  @Override
  public void injectMembers(ContainerActivity instance) {
    injectFragmentDispatchingAndroidInjector(
        instance, fragmentDispatchingAndroidInjectorProvider.get());
  }

  /**
   * Static so the field can be set without building an injector instance.
   */
  public static void injectFragmentDispatchingAndroidInjector(
      ContainerActivity instance,
      DispatchingAndroidInjector<Fragment> fragmentDispatchingAndroidInjector) {
    instance.fragmentDispatchingAndroidInjector = fragmentDispatchingAndroidInjector;
  }
}

/*
 * Builds a ProfileViewModel for Dagger from an AuthRepository and a SubscriptionRepository. create
 * only wraps the two providers, and get reads both of them each time it runs. newInstance calls
 * the constructor directly, so code that already holds both repositories needs no providers.
 */
package com.brivofen.ui.profile;

import com.brivofen.data.repository.AuthRepository;
import com.brivofen.data.repository.SubscriptionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<SubscriptionRepository> subRepoProvider;

  public ProfileViewModel_Factory(Provider<AuthRepository> authRepoProvider,
      Provider<SubscriptionRepository> subRepoProvider) {
    this.authRepoProvider = authRepoProvider;
    this.subRepoProvider = subRepoProvider;
  }

  @Override
  public ProfileViewModel get() {
    // The auth repository is requested before the subscription one, and both lookups repeat on
    // every call.
    return newInstance(authRepoProvider.get(), subRepoProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<AuthRepository> authRepoProvider,
      Provider<SubscriptionRepository> subRepoProvider) {
    return new ProfileViewModel_Factory(authRepoProvider, subRepoProvider);
  }

  public static ProfileViewModel newInstance(AuthRepository authRepo,
      SubscriptionRepository subRepo) {
    return new ProfileViewModel(authRepo, subRepo);
  }
}

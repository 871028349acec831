/*
 * Creates MembershipViewModel instances for Dagger from one SubscriptionRepository provider. The
 * repository is resolved on each get(), so every call builds a new view model; newInstance accepts
 * a ready repository instead.
 */
package com.brivofen.ui.membership;

import com.brivofen.data.repository.SubscriptionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MembershipViewModel_Factory implements Factory<MembershipViewModel> {
  private final Provider<SubscriptionRepository> subRepoProvider;

  public MembershipViewModel_Factory(Provider<SubscriptionRepository> subRepoProvider) {
    this.subRepoProvider = subRepoProvider;
  }

  @Override
  public MembershipViewModel get() {
    // The repository is fetched at call time, so sharing between view models depends on how that
    // provider is scoped.
    return newInstance(subRepoProvider.get());
  }

  public static MembershipViewModel_Factory create(
      Provider<SubscriptionRepository> subRepoProvider) {
    return new MembershipViewModel_Factory(subRepoProvider);
  }

  public static MembershipViewModel newInstance(SubscriptionRepository subRepo) {
    return new MembershipViewModel(subRepo);
  }
}

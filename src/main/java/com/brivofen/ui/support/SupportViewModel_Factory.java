/*
 * Builds a SupportViewModel for Dagger from a single SupportRepository provider, which is asked
 * again on every get call. create and the constructor only store that provider. newInstance builds
 * directly from a repository the caller already has.
 */
package com.brivofen.ui.support;

import com.brivofen.data.repository.SupportRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SupportViewModel_Factory implements Factory<SupportViewModel> {
  private final Provider<SupportRepository> repoProvider;

  public SupportViewModel_Factory(Provider<SupportRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public SupportViewModel get() {
    return newInstance(repoProvider.get());
  }

  public static SupportViewModel_Factory create(Provider<SupportRepository> repoProvider) {
    return new SupportViewModel_Factory(repoProvider);
  }

  public static SupportViewModel newInstance(SupportRepository repo) {
    return new SupportViewModel(repo);
  }
}

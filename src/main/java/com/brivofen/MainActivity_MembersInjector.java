/*
 * Fills MainActivity's authRepo field. injectMembers asks the stored provider for an
 * AuthRepository on every call and passes it to the static injectAuthRepo; create and the
 * constructor only keep the provider.
 */
package com.brivofen;

import com.brivofen.data.repository.AuthRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AuthRepository> authRepoProvider;

  public MainActivity_MembersInjector(Provider<AuthRepository> authRepoProvider) {
    this.authRepoProvider = authRepoProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<AuthRepository> authRepoProvider) {
    return new MainActivity_MembersInjector(authRepoProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectAuthRepo(instance, authRepoProvider.get());
  }

  public static void injectAuthRepo(MainActivity instance, AuthRepository authRepo) {
    // Direct field write, so authRepo must be non-private and reachable from this package.
    instance.authRepo = authRepo;
  }
}

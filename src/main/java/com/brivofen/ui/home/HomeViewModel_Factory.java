/*
 * Constructs HomeViewModel for Dagger from five dependencies: an Android Context, the VPN, auth
 * and subscription repositories, and the ServerSelection. Providers are captured once in the
 * constructor and resolved on each get(). Their values pass to newInstance and then to the
 * HomeViewModel constructor. No instance is retained, so every get() yields a new view model.
 */
package com.brivofen.ui.home;

import android.content.Context;

import com.brivofen.data.ServerSelection;
import com.brivofen.data.repository.AuthRepository;
import com.brivofen.data.repository.SubscriptionRepository;
import com.brivofen.data.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<Context> ctxProvider;

  private final Provider<VpnRepository> vpnRepoProvider;

  private final Provider<ServerSelection> selectionProvider;

  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<SubscriptionRepository> subRepoProvider;

  public HomeViewModel_Factory(Provider<Context> ctxProvider,
      Provider<VpnRepository> vpnRepoProvider, Provider<ServerSelection> selectionProvider,
      Provider<AuthRepository> authRepoProvider,
      Provider<SubscriptionRepository> subRepoProvider) {
    this.ctxProvider = ctxProvider;
    this.vpnRepoProvider = vpnRepoProvider;
    this.selectionProvider = selectionProvider;
    this.authRepoProvider = authRepoProvider;
    this.subRepoProvider = subRepoProvider;
  }

  @Override
  public HomeViewModel get() {
    // Each provider is resolved on every call, in argument order; whether repositories are reused
    // across view models depends on how those providers are scoped.
    return newInstance(ctxProvider.get(), vpnRepoProvider.get(), selectionProvider.get(), authRepoProvider.get(), subRepoProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<Context> ctxProvider,
      Provider<VpnRepository> vpnRepoProvider, Provider<ServerSelection> selectionProvider,
      Provider<AuthRepository> authRepoProvider,
      Provider<SubscriptionRepository> subRepoProvider) {
    return new HomeViewModel_Factory(ctxProvider, vpnRepoProvider, selectionProvider, authRepoProvider, subRepoProvider);
  }

  /**
   * Takes already resolved values; the order (context, VPN repo, selection, auth repo,
   * subscription repo) must match the HomeViewModel constructor.
   */
  public static HomeViewModel newInstance(Context ctx, VpnRepository vpnRepo,
      ServerSelection selection, AuthRepository authRepo, SubscriptionRepository subRepo) {
    return new HomeViewModel(ctx, vpnRepo, selection, authRepo, subRepo);
  }
}

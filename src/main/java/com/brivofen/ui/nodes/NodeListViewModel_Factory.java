/*
 * Builds a NodeListViewModel for Dagger from a Context, a VpnRepository and a ServerSelection. The
 * factory stores the three providers rather than their values, so each get call asks every
 * provider again, and whether it gets fresh or shared objects depends on how each type is bound.
 */
package com.brivofen.ui.nodes;

import android.content.Context;

import com.brivofen.data.ServerSelection;
import com.brivofen.data.repository.VpnRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NodeListViewModel_Factory implements Factory<NodeListViewModel> {
  private final Provider<Context> ctxProvider;

  private final Provider<VpnRepository> vpnRepoProvider;

  private final Provider<ServerSelection> selectionProvider;

  public NodeListViewModel_Factory(Provider<Context> ctxProvider,
      Provider<VpnRepository> vpnRepoProvider, Provider<ServerSelection> selectionProvider) {
    this.ctxProvider = ctxProvider;
    this.vpnRepoProvider = vpnRepoProvider;
    this.selectionProvider = selectionProvider;
  }

  @Override
  public NodeListViewModel get() {
    // Providers are read in constructor order (context, repository, selection), and newInstance
    // can also be called with ready objects, skipping the providers.
    return newInstance(ctxProvider.get(), vpnRepoProvider.get(), selectionProvider.get());
  }

  public static NodeListViewModel_Factory create(Provider<Context> ctxProvider,
      Provider<VpnRepository> vpnRepoProvider, Provider<ServerSelection> selectionProvider) {
    return new NodeListViewModel_Factory(ctxProvider, vpnRepoProvider, selectionProvider);
  }

  public static NodeListViewModel newInstance(Context ctx, VpnRepository vpnRepo,
      ServerSelection selection) {
    return new NodeListViewModel(ctx, vpnRepo, selection);
  }
}

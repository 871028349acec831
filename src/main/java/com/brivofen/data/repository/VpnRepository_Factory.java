/*
 * Creates VpnRepository objects for Dagger from one ApiService provider. Every get() resolves the
 * service and constructs a new repository. The static newInstance() accepts an already resolved
 * service.
 */
package com.brivofen.data.repository;

import com.brivofen.data.api.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VpnRepository_Factory implements Factory<VpnRepository> {
  private final Provider<ApiService> apiProvider;

  public VpnRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public VpnRepository get() {
    return newInstance(apiProvider.get());
  }

  public static VpnRepository_Factory create(Provider<ApiService> apiProvider) {
    return new VpnRepository_Factory(apiProvider);
  }

  public static VpnRepository newInstance(ApiService api) {
    return new VpnRepository(api);
  }
}

/*
 * Creates SupportRepository objects for Dagger from one ApiService provider. get() resolves the
 * service when called and returns a fresh repository each time. newInstance() skips the provider
 * and takes the service directly.
 */
package com.brivofen.data.repository;

import com.brivofen.data.api.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SupportRepository_Factory implements Factory<SupportRepository> {
  private final Provider<ApiService> apiProvider;

  public SupportRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public SupportRepository get() {
    return newInstance(apiProvider.get());
  }

  public static SupportRepository_Factory create(Provider<ApiService> apiProvider) {
    return new SupportRepository_Factory(apiProvider);
  }

  public static SupportRepository newInstance(ApiService api) {
    return new SupportRepository(api);
  }
}

/*
 * Creates SubscriptionRepository objects for Dagger from one ApiService provider. get() resolves
 * the service at call time and builds a new repository on every call. create() wraps a provider,
 * and newInstance() takes a ready ApiService.
 */
package com.brivofen.data.repository;

import com.brivofen.data.api.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubscriptionRepository_Factory implements Factory<SubscriptionRepository> {
  private final Provider<ApiService> apiProvider;

  public SubscriptionRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public SubscriptionRepository get() {
    return newInstance(apiProvider.get());
  }

  public static SubscriptionRepository_Factory create(Provider<ApiService> apiProvider) {
    return new SubscriptionRepository_Factory(apiProvider);
  }

  public static SubscriptionRepository newInstance(ApiService api) {
    return new SubscriptionRepository(api);
  }
}

/*
 * Supplies AuthRepository objects to Dagger by resolving five dependencies on demand. The five
 * providers are stored at construction, and each get() asks every one of them for a value. The
 * values then go in a fixed order to newInstance, which calls the constructor. Nothing is memoized
 * here, so whether dependencies are shared depends on how the passed-in providers are scoped.
 */
package com.brivofen.data.repository;

import com.brivofen.data.ServerSelection;
import com.brivofen.data.api.ApiService;
import com.brivofen.data.datastore.CredentialStore;
import com.brivofen.data.datastore.TokenStore;
import com.brivofen.data.device.DeviceIdProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenStore> tokensProvider;

  private final Provider<DeviceIdProvider> deviceProvider;

  private final Provider<ServerSelection> selectionProvider;

  private final Provider<CredentialStore> credentialsProvider;

  public AuthRepository_Factory(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<DeviceIdProvider> deviceProvider,
      Provider<ServerSelection> selectionProvider,
      Provider<CredentialStore> credentialsProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.deviceProvider = deviceProvider;
    this.selectionProvider = selectionProvider;
    this.credentialsProvider = credentialsProvider;
  }

  @Override
  public AuthRepository get() {
    // Providers are queried left to right in constructor order (API, tokens, device id, server
    // selection, credentials), and each call yields a new AuthRepository.
    return newInstance(apiProvider.get(), tokensProvider.get(), deviceProvider.get(), selectionProvider.get(), credentialsProvider.get());
  }

  public static AuthRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<DeviceIdProvider> deviceProvider,
      Provider<ServerSelection> selectionProvider,
      Provider<CredentialStore> credentialsProvider) {
    return new AuthRepository_Factory(apiProvider, tokensProvider, deviceProvider, selectionProvider, credentialsProvider);
  }

  /**
   * Argument order must match the AuthRepository constructor; this form builds one from plain
   * values without wrapping them in providers.
   */
  public static AuthRepository newInstance(ApiService api, TokenStore tokens,
      DeviceIdProvider device, ServerSelection selection, CredentialStore credentials) {
    return new AuthRepository(api, tokens, device, selection, credentials);
  }
}

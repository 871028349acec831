/*
 * Exposes NetworkModule's OkHttpClient binding as a Dagger Factory. get() resolves a TokenStore
 * and a DeviceIdProvider from the held providers. It forwards them to provideOkHttp on the
 * module's singleton INSTANCE, which builds the client, and the result is null-checked before it
 * is returned.
 */
package com.brivofen.di;

import com.brivofen.data.datastore.TokenStore;
import com.brivofen.data.device.DeviceIdProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  private final Provider<TokenStore> tokensProvider;

  private final Provider<DeviceIdProvider> deviceProvider;

  public NetworkModule_ProvideOkHttpFactory(Provider<TokenStore> tokensProvider,
      Provider<DeviceIdProvider> deviceProvider) {
    this.tokensProvider = tokensProvider;
    this.deviceProvider = deviceProvider;
  }

  @Override
  public OkHttpClient get() {
    // Both providers are resolved on each call, so the client is built again every time this
    // factory is asked.
    return provideOkHttp(tokensProvider.get(), deviceProvider.get());
  }

  public static NetworkModule_ProvideOkHttpFactory create(Provider<TokenStore> tokensProvider,
      Provider<DeviceIdProvider> deviceProvider) {
    return new NetworkModule_ProvideOkHttpFactory(tokensProvider, deviceProvider);
  }

  public static OkHttpClient provideOkHttp(TokenStore tokens, DeviceIdProvider device) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null,
    // because a @Provides binding without @Nullable may not yield null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttp(tokens, device));
  }
}

/*
 * Builds a DeviceIdProvider for Dagger; each get() call asks the held provider for a Context and
 * constructs a new instance, so nothing is cached here.
 */
package com.brivofen.data.device;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceIdProvider_Factory implements Factory<DeviceIdProvider> {
  private final Provider<Context> contextProvider;

  public DeviceIdProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceIdProvider get() {
    return newInstance(contextProvider.get());
  }

  public static DeviceIdProvider_Factory create(Provider<Context> contextProvider) {
    return new DeviceIdProvider_Factory(contextProvider);
  }

  /**
   * Static route that takes an already resolved Context and calls the constructor directly.
   */
  public static DeviceIdProvider newInstance(Context context) {
    return new DeviceIdProvider(context);
  }
}

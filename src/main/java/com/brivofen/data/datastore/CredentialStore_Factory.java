/*
 * Builds CredentialStore objects from a Context provider: create or the constructor stores the
 * provider, and get() resolves a Context and passes it to newInstance.
 */
package com.brivofen.data.datastore;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CredentialStore_Factory implements Factory<CredentialStore> {
  private final Provider<Context> contextProvider;

  public CredentialStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CredentialStore get() {
    // A fresh CredentialStore is built on every call; any reuse must come from the scope that
    // wraps this factory.
    return newInstance(contextProvider.get());
  }

  public static CredentialStore_Factory create(Provider<Context> contextProvider) {
    return new CredentialStore_Factory(contextProvider);
  }

  public static CredentialStore newInstance(Context context) {
    return new CredentialStore(context);
  }
}

/*
 * Builds TokenStore objects from a Context provider: create or the constructor stores the
 * provider, and get() resolves a Context and passes it to newInstance.
 */
package com.brivofen.data.datastore;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TokenStore_Factory implements Factory<TokenStore> {
  private final Provider<Context> contextProvider;

  public TokenStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TokenStore get() {
    // A fresh TokenStore is built on every call; any reuse comes from the scope that wraps this
    // factory.
    return newInstance(contextProvider.get());
  }

  public static TokenStore_Factory create(Provider<Context> contextProvider) {
    return new TokenStore_Factory(contextProvider);
  }

  public static TokenStore newInstance(Context context) {
    return new TokenStore(context);
  }
}

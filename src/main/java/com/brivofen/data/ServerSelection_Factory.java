/*
 * Builds ServerSelection objects from a Context provider: create or the constructor stores the
 * provider, and get() resolves a Context and passes it to newInstance.
 */
package com.brivofen.data;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServerSelection_Factory implements Factory<ServerSelection> {
  private final Provider<Context> contextProvider;

  public ServerSelection_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ServerSelection get() {
    // A fresh ServerSelection is built on every call; any reuse must come from the scope that
    // wraps this factory.
    return newInstance(contextProvider.get());
  }

  public static ServerSelection_Factory create(Provider<Context> contextProvider) {
    return new ServerSelection_Factory(contextProvider);
  }

  public static ServerSelection newInstance(Context context) {
    return new ServerSelection(context);
  }
}

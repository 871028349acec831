/*
 * Wraps KeyModule.provide as a Dagger Factory whose get always returns true. Since it holds no
 * state, create hands out one shared instance, built the first time the nested holder class is
 * touched.
 */
package com.brivofen.ui.nodes;

import dagger.internal.Factory;

public final class NodeListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NodeListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NodeListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final NodeListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NodeListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

/*
 * Supplies the boolean for MembershipViewModel's key-set entry by delegating to
 * KeyModule.provide(). create() returns one shared instance, because the factory holds no state.
 */
package com.brivofen.ui.membership;

import dagger.internal.Factory;

public final class MembershipViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MembershipViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MembershipViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder idiom: the JVM initializes INSTANCE only when create() first touches this class, which
   * gives lazy, thread-safe setup without locking.
   */
  private static final class InstanceHolder {
    private static final MembershipViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MembershipViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}

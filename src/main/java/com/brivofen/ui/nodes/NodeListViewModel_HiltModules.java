/*
 * Registers NodeListViewModel with Hilt's view-model map in two parts. BindsModule maps the class
 * key to an instance built by injection. KeyModule puts the same class key into the key set with
 * the value true, so both maps hold a matching entry.
 */
package com.brivofen.ui.nodes;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NodeListViewModel_HiltModules {
  private NodeListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(NodeListViewModel.class)
    public abstract ViewModel binds(NodeListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(NodeListViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}

/*
 * Declares the injection method that ActivityC implements for MainActivity.
 */
package com.brivofen;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}

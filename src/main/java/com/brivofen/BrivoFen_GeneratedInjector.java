package com.brivofen;

/**
 * SingletonC implements this, so BrivoFen is injected by the root component.
 */
public interface BrivoFen_GeneratedInjector {
  void injectBrivoFen(BrivoFen brivoFen);
}

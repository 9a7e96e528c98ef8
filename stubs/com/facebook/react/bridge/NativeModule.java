// Stand-in for React Native's NativeModule: a native object that JavaScript reaches by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  /** Called by the host once all modules of the context exist. */
  void initialize();

  /** Called by the host when the context is torn down. */
  void onCatalystInstanceDestroy();
}

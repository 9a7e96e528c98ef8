// Stand-in for React Native's ReadableMap: a JavaScript object as native code reads it.
package com.facebook.react.bridge;

public interface ReadableMap {
  /** The string at key, or null when the key is missing or null. */
  String getString(String key);

  /** These throw NoSuchKeyException for a missing key. */
  double getDouble(String key);

  int getInt(String key);

  boolean getBoolean(String key);
}

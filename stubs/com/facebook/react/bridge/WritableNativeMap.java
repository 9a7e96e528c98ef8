// Stand-in for React Native's WritableNativeMap: a plain ordered map of JavaScript values (numbers, strings,
// booleans, null, nested maps and arrays).
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  /**
   * Values sit in a plain Java map here, whereas React Native's WritableNativeMap keeps them in
   * native memory reached through JNI.
   */
  final Map<String, Object> values = new LinkedHashMap<>();

  private Object value(String key) {
    if (!values.containsKey(key)) throw new NoSuchKeyException(key);
    return values.get(key);
  }

  @Override public String getString(String key) { return (String) values.get(key); }
  @Override public double getDouble(String key) { return ((Number) value(key)).doubleValue(); }
  @Override public int getInt(String key) { return ((Number) value(key)).intValue(); }
  @Override public boolean getBoolean(String key) { return (Boolean) value(key); }

  @Override public void putString(String key, String value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, value); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
  @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
}

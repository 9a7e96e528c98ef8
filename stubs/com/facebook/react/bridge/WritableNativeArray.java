// Stand-in for React Native's WritableNativeArray: a plain list of JavaScript values.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
  final List<Object> values = new ArrayList<>();

  @Override public void pushString(String value) { values.add(value); }
  @Override public void pushMap(ReadableMap value) { values.add(value); }
}

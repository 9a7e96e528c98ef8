// Stand-in for React Native's Promise: how a native method answers a JavaScript call, once.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);

  void reject(String code, String message, Throwable throwable);

  void reject(String code, String message, WritableMap userInfo);
}

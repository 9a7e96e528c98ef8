// Stand-in for React Native's NoSuchKeyException: a ReadableMap was asked for a key it does not have.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String key) {
    super(key);
  }
}

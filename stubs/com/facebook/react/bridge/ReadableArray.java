// Stand-in for React Native's ReadableArray: a JavaScript array as native code holds it.
package com.facebook.react.bridge;

public interface ReadableArray {}

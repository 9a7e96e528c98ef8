// Stand-in for React Native's ViewManager: a native view type for JavaScript. The app has none; only the type is used.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {}

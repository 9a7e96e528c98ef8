// Stand-in for React Native's DefaultReactActivityDelegate: the delegate of a template app. This host renders nothing
// (no component, no Fabric, the new renderer), so the name and the flag change nothing.
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity);
  }
}

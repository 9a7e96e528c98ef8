// Stand-in for React Native's ReactActivityDelegate: runs the React host for a ReactActivity (the context starts with
// the activity and ends with it; activity results go to the modules' listeners).
package com.facebook.react;

import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final ReactActivity activity;

  /** This host renders no JavaScript component, so the activity is all the delegate keeps. */
  public ReactActivityDelegate(ReactActivity activity) {
    this.activity = activity;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactNativeHost().createReactContext(activity);
  }

  public void onDestroy() {
    getReactNativeHost().destroyReactContext();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    var context = getReactNativeHost().getCurrentReactContext();
    if (context != null) context.onActivityResult(activity, requestCode, resultCode, data);
  }
}

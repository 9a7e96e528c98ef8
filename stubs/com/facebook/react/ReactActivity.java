// Stand-in for React Native's ReactActivity: the activity that hosts the React app; lifecycle and activity results go
// through its ReactActivityDelegate.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  /** The JavaScript component to render. */
  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    delegate.onActivityResult(requestCode, resultCode, data);
  }

  /** The JavaScript side here has no back handler, so every back press takes the default. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  /** What the back button does when JavaScript does not handle it: the platform's default. */
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}

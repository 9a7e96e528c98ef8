// Stand-in for Expo's ReactActivityDelegateWrapper: wraps the app's ReactActivityDelegate so Expo modules could join
// the activity's lifecycle. No Expo modules are used, so every call goes to the wrapped delegate.
package expo.modules;

import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(
      ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity);
    this.delegate = delegate;
  }

  @Override public void onCreate(Bundle savedInstanceState) { delegate.onCreate(savedInstanceState); }
  @Override public void onDestroy() { delegate.onDestroy(); }
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    delegate.onActivityResult(requestCode, resultCode, data);
  }
}

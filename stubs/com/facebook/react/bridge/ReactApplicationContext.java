// Stand-in for React Native's ReactApplicationContext: the application context the native modules share, with the
// running activity, its activity-event listeners and the way to the JavaScript side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final JavaScript javaScript = new JavaScript(this);
  private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter = javaScript::deliver;
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  /** The JavaScript module of the given interface; the JavaScript side here has the device event emitter. */
  public <T> T getJSModule(Class<T> type) {
    if (type != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JavaScript module " + type.getName());
    }
    return type.cast(deviceEventEmitter);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  // Host side, called by ReactNativeHost and ReactActivityDelegate.

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  /** The native modules by JavaScript name, in creation order. */
  public Map<String, NativeModule> getNativeModules() {
    return Collections.unmodifiableMap(nativeModules);
  }

  /** The JavaScript side of this context: calls into the modules and the events they send. */
  public JavaScript getJavaScript() {
    return javaScript;
  }
}

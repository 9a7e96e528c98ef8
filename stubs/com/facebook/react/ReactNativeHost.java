// Stand-in for React Native's ReactNativeHost: owns the app's packages and the one ReactApplicationContext that is
// built from them while the React activity lives.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext currentReactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  /** The running context, or null before the activity is created and after it is destroyed. */
  public ReactApplicationContext getCurrentReactContext() {
    return currentReactContext;
  }

  /** Builds the context from the application, creates every package's modules, then initializes each. */
  public void createReactContext(Activity activity) {
    ReactApplicationContext context = new ReactApplicationContext(application);
    context.setCurrentActivity(activity);
    for (ReactPackage reactPackage : getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        context.addNativeModule(module);
      }
    }
    for (NativeModule module : context.getNativeModules().values()) {
      module.initialize();
    }
    currentReactContext = context;
  }

  public void destroyReactContext() {
    ReactApplicationContext context = currentReactContext;
    if (context == null) return;
    currentReactContext = null;
    for (NativeModule module : context.getNativeModules().values()) {
      module.onCatalystInstanceDestroy();
    }
    context.setCurrentActivity(null);
  }
}

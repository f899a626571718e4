package ru.lanlelio.mobile.client.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands Reader and Sender to React Native; the app lists this package among its packages.
 */
public class ModulesPackage implements ReactPackage
{
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext)
  {
    return Arrays.asList(new Reader(reactContext), new Sender(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext)
  {
    return Collections.emptyList();
  }
}

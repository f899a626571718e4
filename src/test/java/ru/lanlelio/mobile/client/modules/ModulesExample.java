/*
 * Takes the module and method from one system property and the arguments from another, finds the
 * method by reflection, fills its parameters by position and waits until the callback has printed.
 */
package ru.lanlelio.mobile.client.modules;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part, which can't run here: takes the modules from ModulesPackage, calls the
 * @ReactMethod named by -Dcall=Module.method with the JSON array in -Dargs, as JavaScript's
 * NativeModules.Module.method(...) does, and prints what the callback is called with. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesExample
{
  @Test
  public void call() throws Exception
  {
    // -Dcall must be set, or split runs on null; "Reader.readUtf8File" becomes ["Reader",
    // "readUtf8File"].
    String[] call = System.getProperty("call").split("\\.");
    JSONArray args = new JSONArray(System.getProperty("args", "[]"));
    // The latch lets this thread wait for a callback that may come later from another thread;
    // later calls still print.
    CountDownLatch called = new CountDownLatch(1);
    Callback callback = results ->
    {
      System.out.println(Arrays.toString(results));
      called.countDown();
    };
    NativeModule target = null;
    Method targetMethod = null;

    // The annotation check drops public methods such as getName; when names are overloaded, the
    // last match found wins.
    for (NativeModule module: new ModulesPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())))
      for (Method method: module.getClass().getMethods())
        if (module.getName().equals(call[0]) && method.getName().equals(call[1]) && method.isAnnotationPresent(ReactMethod.class))
        {
          target = module;
          targetMethod = method;
        }

    assertNotNull("no such method: " + System.getProperty("call"), targetMethod);

    Class<?>[] types = targetMethod.getParameterTypes();
    Object[] values = new Object[types.length];

    // Parameter i takes args[i], so a Callback at the end needs no entry: (String, int, Callback)
    // with -Dargs='["/f",3]' gets "/f", 3 and the callback. Other types are read as strings, and
    // too short an array throws.
    for (int i = 0; i < types.length; i++)
      values[i] = types[i] == Callback.class ? callback : types[i] == int.class ? args.getInt(i) : args.getString(i);

    targetMethod.invoke(target, values);
    // Fails with "no callback" after 60 seconds.
    assertTrue("no callback", called.await(60, TimeUnit.SECONDS));
  }
}

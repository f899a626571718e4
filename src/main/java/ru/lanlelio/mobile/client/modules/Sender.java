/*
 * Exposes a "Sender" module to JavaScript. Each send call hands its arguments to a new SendThread
 * and returns at once, and the upload result arrives later through the callback.
 */
package ru.lanlelio.mobile.client.modules;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import okhttp3.OkHttpClient;

public class Sender extends ReactContextBaseJavaModule
{
  /**
   * A single client serves every thread this module starts, so they share its connection pool.
   */
  OkHttpClient okHttpClient = new OkHttpClient();

  public Sender(ReactApplicationContext reactContext)
  {
    super(reactContext);
  }

  @ReactMethod
  public void send(String filePath, int startPosition, int endPosition, String fileName,
                                  int chunkNumber, int chunkSize, int chunks, String postUrl, Callback callback)
  {
    // Several chunks sent this way upload in parallel, so their callbacks can arrive in any order.
    new SendThread(okHttpClient, filePath, startPosition, endPosition, fileName, chunkNumber, chunkSize,
            chunks, postUrl, callback).start();
  }

  @Override
  public String getName()
  {
    return "Sender";
  }
}

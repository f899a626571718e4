/*
 * Exposes file access to React Native JavaScript under the module name "Reader": reading a whole
 * text file, reading a byte range as Base64 together with a salted MD5 hex digest, and writing a
 * string to a path. Each method reports through a node-style callback. On success the first
 * argument is null and the results follow. On failure the callback gets the exception text and
 * null, after the exception is logged under the "GTMR" tag.
 */
package ru.lanlelio.mobile.client.modules;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Reader extends ReactContextBaseJavaModule
{
  public Reader(ReactApplicationContext reactContext)
  {
    super(reactContext);
  }

  @ReactMethod
  public void readUtf8File(String filePath, Callback callback)
  {
    try
    {
      File file = new File(filePath);
      FileReader fileReader = new FileReader(file);
      BufferedReader bufferedReader = new BufferedReader(fileReader);
      // readLine strips line terminators, so "\r\n" endings come back as "\n" and a trailing
      // newline is lost; an empty file yields "".
      List<String> lines = new ArrayList();
      String line;

      while ((line = bufferedReader.readLine()) != null)lines.add(line);

      // Lines are joined with "\n", so a file holding "a\nb" comes back as "a\nb".
      callback.invoke(null, String.join("\n", lines));

      bufferedReader.close();
      fileReader.close();
    }
    catch (IOException e)
    {
      Log.e("GTMR", e.toString());
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void readChunkBase64(String filePath, int offset, int length, Callback callback)
  {
    try
    {
      File file = new File(filePath);
      InputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
      // The buffer has the requested length, but only readedBytes of it are encoded. For a 10-byte
      // file with offset 8 and length 5, the read returns 2, so only those 2 bytes are returned.
      byte[] bytes = new byte[length];
      bufferedInputStream.skip(offset);
      int readedBytes = bufferedInputStream.read(bytes);
      bufferedInputStream.close();
      // Base64.DEFAULT inserts line breaks into the output; the hash below covers that exact text,
      // so the receiver must hash the string as returned.
      byte[] base64 = Base64.encode(bytes, 0, readedBytes, Base64.DEFAULT);
      // Salted MD5 of the encoded chunk, returned hex-encoded alongside it
      String hashString = new String(base64).concat("HASH_SALT_PLACEHOLDER");
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.update(hashString.getBytes());
      byte[] hash = messageDigest.digest();
      List<String> hashInts = new ArrayList();
      String tmp;

      for (byte b: hash)
      {
        // Each digest byte becomes two lowercase hex digits, giving a 32-character string.
        // toUnsignedInt makes -1 print as "ff" rather than "ffffffff", and the zero pad turns 0x0a
        // into "0a".
        tmp = Integer.toHexString(Byte.toUnsignedInt(b));
        if (tmp.length() == 1)tmp = "0" + tmp;
        hashInts.add(tmp);
      }

      // On success the callback gets three arguments: a null error, the Base64 text and the hex
      // digest.
      callback.invoke(null, new String(base64), String.join("", hashInts));
    }
    catch (IOException | NoSuchAlgorithmException e)
    {
      Log.e("GTMR", e.toString());
      callback.invoke(e.toString(), null);
    }
  }

  @ReactMethod
  public void writeUtf8File(String filePath, String data, Callback callback)
  {
    try
    {
      // FileWriter truncates an existing file or creates a new one, and it encodes with the
      // platform default charset, which is UTF-8 on Android.
      BufferedWriter writer = new BufferedWriter(new FileWriter(filePath));
      writer.write(data);
      writer.close();
      // Success carries no value, only the null error slot.
      callback.invoke(null, null);
    }
    catch (IOException e)
    {
      Log.e("GTMR", e.toString());
      callback.invoke(e.toString(), null);
    }
  }

  @Override
  public String getName()
  {
    // JavaScript reaches these methods as NativeModules.Reader, so this string must match the name
    // the JS side uses.
    return "Reader";
  }
}

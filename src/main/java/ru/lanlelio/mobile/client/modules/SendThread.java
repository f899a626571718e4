/*
 * Uploads one byte range of a file to a server on its own thread, using a shared OkHttp client.
 * The first multipart POST sends only the file name, version "2" and the total file size, with an
 * empty data part. If that response body is exactly "file exists", the callback reports it and
 * nothing more is sent. Otherwise the range from startPosition up to endPosition is read and
 * hashed. Chunk bookkeeping is added to the same JSON map, and a second POST carries the bytes.
 * The outcome, or any exception, is reported through the JavaScript callback.
 */
package ru.lanlelio.mobile.client.modules;

import android.util.Log;

import com.facebook.react.bridge.Callback;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

class SendThread extends Thread
{
  OkHttpClient okHttpClient;
  String filePath;
  int startPosition;
  int endPosition;
  String fileName;
  /**
   * chunkNumber, chunkSize and chunks only pass through as JSON strings; the byte range comes
   * solely from the two positions.
   */
  int chunkNumber;
  int chunkSize;
  int chunks;
  String postUrl;
  Callback callback;

  public SendThread(OkHttpClient argOkHttpClient, String argFilePath, int argStartPosition, int argEndPosition, String argFileName,
                    int argChunkNumber, int argChunkSize, int argChunks, String argPostUrl, Callback argCallback)
  {
    okHttpClient = argOkHttpClient;
    filePath = argFilePath;
    startPosition = argStartPosition;
    endPosition = argEndPosition;
    fileName = argFileName;
    chunkNumber = argChunkNumber;
    chunkSize = argChunkSize;
    chunks = argChunks;
    postUrl = argPostUrl;
    callback = argCallback;
  }

  /**
   * Digests the buffer's entire backing array, whatever its position and limit, so the hash covers
   * every one of the endPosition - startPosition bytes that were allocated.
   */
  private String makeMd5Hash(ByteBuffer bytes) throws NoSuchAlgorithmException
  {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    messageDigest.update(bytes.array());
    byte[] hash = messageDigest.digest();
    List<String> hashInts = new ArrayList();
    String tmp;

    for (byte b: hash)
    {
      tmp = Integer.toHexString(Byte.toUnsignedInt(b));
      if (tmp.length() == 1)tmp = "0" + tmp;
      hashInts.add(tmp);
    }

    messageDigest.reset();
    return String.join("", hashInts);
  }

  private PostReturnParam sendPost(Map<Object, Object> bundle, RequestBody chunkBody) throws IOException
  {
    JSONObject json = new JSONObject(bundle);
    MultipartBody.Builder builder = new MultipartBody.Builder();

    builder.setType(MultipartBody.FORM);
    // With no chunk, a zero-length body still fills the "data" part named "fileChunk", so both
    // requests share one form layout.
    builder.addFormDataPart("data", "fileChunk", chunkBody == null ? RequestBody.create(null, new byte[0]) : chunkBody);
    builder.addFormDataPart("jsonData", json.toString());

    Request request = new Request.Builder()
            .addHeader("Content-type", "multipart/form-data")
            .url(postUrl)
            .post(builder.build())
            .build();
    // execute is synchronous. Calling it inside run keeps the bridge method in Sender from
    // blocking.
    Response response = okHttpClient.newCall(request).execute();
    ResponseBody body = response.body();
    // body.string() consumes the stream, so the text is copied into PostReturnParam before the
    // body and response are closed.
    PostReturnParam postReturnParam = new PostReturnParam(response.code(), response.message(), body != null ? body.string() : null);

    if (body != null) body.close();
    response.close();

    return postReturnParam;
  }

  @Override
  public void run()
  {
    try (RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "r"))
    {
      Map<Object, Object> jsonDataArray = new HashMap();

      jsonDataArray.put("fileName", fileName);
      jsonDataArray.put("version", "2");
      jsonDataArray.put("fileSize", String.valueOf(randomAccessFile.length()));

      PostReturnParam postReturnParam = sendPost(jsonDataArray, null);

      // The match is exact and case-sensitive; any other body, even with trailing whitespace, goes
      // on to the chunk upload.
      if (postReturnParam.body.equals("file exists"))
        callback.invoke(null, postReturnParam.code, postReturnParam.message, postReturnParam.body);
      else
      {
        FileChannel fileChannel = randomAccessFile.getChannel();
        RequestBody chunkBody;

        fileChannel.position(startPosition);

        // For example, positions 1048576 and 2097152 allocate a 1 MiB buffer. An endPosition below
        // startPosition throws IllegalArgumentException, which is reported through the catch
        // block.
        ByteBuffer byteBuffer = ByteBuffer.allocate(endPosition - startPosition);
        fileChannel.read(byteBuffer);

        jsonDataArray.put("chunkNumber", String.valueOf(chunkNumber));
        jsonDataArray.put("currentChunkSize", String.valueOf(endPosition - startPosition));
        jsonDataArray.put("chunks", String.valueOf(chunks));
        jsonDataArray.put("chunkSize", String.valueOf(chunkSize));
        // The map still holds the first request's name, version and size entries, so the second
        // JSON is a superset of the first.
        jsonDataArray.put("hash", makeMd5Hash(byteBuffer));

        // This sends the same backing array that was hashed, so the payload and the "hash" field
        // describe identical bytes.
        chunkBody = RequestBody.create(byteBuffer.array());

        postReturnParam = sendPost(jsonDataArray, chunkBody);

        byteBuffer.clear();
        fileChannel.close();

        // Non-2xx statuses are not treated as errors; the code, message and body are passed
        // through for JavaScript to judge.
        callback.invoke(null, postReturnParam.code, postReturnParam.message, postReturnParam.body);
      }

      randomAccessFile.close();
      jsonDataArray.clear();
    }
    catch (Exception e)
    {
      // Any failure from the file, the network or MD5 lands here, and the error callback gets only
      // two arguments.
      Log.e("GTMR", e.toString());
      callback.invoke(e.toString(), null);
    }
  }

  /**
   * Holds one response's status code, message and body text, copied out so they stay usable after
   * the response is closed.
   */
  class PostReturnParam
  {
    Number code;
    String message;
    String body;

    PostReturnParam(Number argCode, String argMessage, String argBody)
    {
      code = argCode;
      message = argMessage;
      body = argBody;
    }
  }
}

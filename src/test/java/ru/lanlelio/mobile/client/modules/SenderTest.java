/*
 * Runs Sender against a MockWebServer whose queued replies steer the upload: a first request
 * describes the file, and its reply decides whether chunks follow. Results go to a blocking queue
 * polled with a timeout, because the callback may come from another thread. Each test gets a fresh
 * server on a free loopback port and a ten-byte file.
 */
package ru.lanlelio.mobile.client.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SenderTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final MockWebServer server = new MockWebServer();
  private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
  private File file;

  @Before
  public void setUp() throws Exception
  {
    // Port 0 lets the system choose a free port; send reads the URL back through server.url.
    server.start(InetAddress.getLoopbackAddress(), 0);
    file = folder.newFile("movie.bin");
    Files.write(file.toPath(), "0123456789".getBytes());
  }

  @After
  public void tearDown() throws Exception
  {
    server.shutdown();
  }

  /**
   * With these arguments the tests expect one chunk holding bytes 4 to 8 of the file, marked chunk
   * 2 of 2 with size 5 and version 2.
   */
  private void send(String filePath)
  {
    for (NativeModule module: new ModulesPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())))
      if (module.getName().equals("Sender"))
        ((Sender) module).send(filePath, 4, 9, "movie.bin", 2, 5, 2, server.url("/").toString(), results::add);
  }

  /**
   * Splits a recorded multipart body on the boundary from its Content-Type and keys each part's
   * bytes by its quoted name, so 'form-data; name="data"; filename="x"' gives "data".
   */
  private static Map<String, byte[]> parts(RecordedRequest request) throws Exception
  {
    Map<String, byte[]> parts = new HashMap<>();
    MultipartReader reader = new MultipartReader(request.getBody(), MediaType.get(request.getHeader("Content-Type")).parameter("boundary"));
    MultipartReader.Part part;

    while ((part = reader.nextPart()) != null)
      parts.put(part.headers().get("Content-Disposition").replaceAll("form-data; name=\"([^\"]*)\".*", "$1"), part.body().readByteArray());
    return parts;
  }

  @Test
  public void sendsTheChunkOfTheRangeAfterTheFirstRequest() throws Exception
  {
    // Replies are served in queue order: the first to the file description, the second to the
    // chunk.
    server.enqueue(new MockResponse().setBody("send chunks"));
    server.enqueue(new MockResponse().setBody("chunk saved"));

    send(file.getPath());

    // The callback carries the status, the message and the body of the last reply; poll gives null
    // after 10 seconds, which fails the check.
    assertArrayEquals(new Object[] {null, 200, "OK", "chunk saved"}, results.poll(10, TimeUnit.SECONDS));
    Map<String, byte[]> first = parts(server.takeRequest());
    // The first request has an empty data part.
    assertEquals(0, first.get("data").length);
    JSONObject json = new JSONObject(new String(first.get("jsonData")));
    assertEquals("movie.bin", json.getString("fileName"));
    assertEquals("2", json.getString("version"));
    // fileSize is the whole file's 10 bytes, and every JSON value is a string.
    assertEquals("10", json.getString("fileSize"));
    assertFalse(json.has("chunkNumber"));

    Map<String, byte[]> chunk = parts(server.takeRequest());
    assertEquals("45678", new String(chunk.get("data")));
    json = new JSONObject(new String(chunk.get("jsonData")));
    assertEquals("2", json.getString("chunkNumber"));
    assertEquals("5", json.getString("currentChunkSize"));
    assertEquals("2", json.getString("chunks"));
    assertEquals("5", json.getString("chunkSize"));
    // The chunk's hash is lowercase hex MD5 of its bytes, with no salt.
    assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(chunk.get("data"))), json.getString("hash"));
  }

  @Test
  public void fileExistsReachesTheCallbackAndNoChunkIsSent() throws Exception
  {
    server.enqueue(new MockResponse().setBody("file exists"));

    send(file.getPath());

    assertArrayEquals(new Object[] {null, 200, "OK", "file exists"}, results.poll(10, TimeUnit.SECONDS));
    // A "file exists" reply ends the upload after the first request.
    assertEquals(1, server.getRequestCount());
  }

  @Test
  public void aMissingFileGivesTheError() throws Exception
  {
    send(new File(folder.getRoot(), "missing").getPath());

    Object[] result = results.poll(10, TimeUnit.SECONDS);
    assertTrue(((String) result[0]).contains("FileNotFoundException"));
    assertNull(result[1]);
    // This is checked after the callback, so the missing file is reported before any request
    // reaches the server.
    assertEquals(0, server.getRequestCount());
  }
}

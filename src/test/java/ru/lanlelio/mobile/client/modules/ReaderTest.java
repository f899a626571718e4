/*
 * Checks the callback shape Reader uses: error text or null first, then any payload. Each test
 * reads result right after the call, so these tests need Reader to invoke the callback before it
 * returns.
 */
package ru.lanlelio.mobile.client.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Object[] result;

  /**
   * Looking Reader up through ModulesPackage also checks that it is registered under the name
   * "Reader".
   */
  private Reader reader()
  {
    for (NativeModule module: new ModulesPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())))
      if (module.getName().equals("Reader"))return (Reader) module;
    throw new AssertionError("no Reader");
  }

  @Test
  public void readUtf8FileKeepsLineBreaksAndReportsAMissingFile() throws Exception
  {
    File file = folder.newFile();
    Files.writeString(file.toPath(), "one\ntwo\nthree");

    reader().readUtf8File(file.getPath(), args -> result = args);
    assertArrayEquals(new Object[] {null, "one\ntwo\nthree"}, result);

    reader().readUtf8File(new File(folder.getRoot(), "missing").getPath(), args -> result = args);
    // On a missing file the error text names the exception and the payload is null.
    assertTrue(((String) result[0]).contains("FileNotFoundException"));
    assertNull(result[1]);
  }

  @Test
  public void readChunkBase64EncodesTheBytesLeftFromOffsetWithTheirSaltedHash() throws Exception
  {
    File file = folder.newFile();
    Files.writeString(file.toPath(), "skip these, read chunk 7");

    // "skip these," is 11 bytes, so offset 11 starts at " read chunk 7"; asking for 1000 bytes
    // yields only the 13 that are left, with no error.
    reader().readChunkBase64(file.getPath(), 11, 1000, args -> result = args);

    // The expected Base64 ends with a newline, and its hash is lowercase hex MD5 of that text with
    // the fixed salt appended.
    String base64 = Base64.getEncoder().encodeToString(" read chunk 7".getBytes(StandardCharsets.UTF_8)) + "\n";
    byte[] hash = MessageDigest.getInstance("MD5").digest((base64 + "HASH_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
    assertArrayEquals(new Object[] {null, base64, HexFormat.of().formatHex(hash)}, result);
  }

  @Test
  public void writeUtf8FileReplacesALongerContent() throws Exception
  {
    File file = folder.newFile();
    Files.writeString(file.toPath(), "an older and longer content");

    // "new" replaces 27 characters, so the old tail must be cut off, leaving only the new text,
    // and both callback values are null.
    reader().writeUtf8File(file.getPath(), "new", args -> result = args);

    assertArrayEquals(new Object[] {null, null}, result);
    assertEquals("new", Files.readString(file.toPath()));
  }
}

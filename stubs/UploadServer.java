/*
 * Stand-in for the upload server that Sender posts to, which is not part of this project: a small
 * working replacement to upload against by hand. Run: java stubs/UploadServer.java PORT FOLDER
 * It listens on 127.0.0.1 only and reads what SendThread sends, a multipart/form-data POST with a
 * part "data" (the chunk's bytes) and a part "jsonData" (a flat JSON object of strings). It keeps
 * each file's chunks and joins them into FOLDER/fileName once all have come.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer
{
  static Path folder;
  static final Map<String, TreeMap<Integer, byte[]>> chunksByFile = new HashMap<>();

  public static void main(String[] args) throws IOException
  {
    folder = Paths.get(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", UploadServer::handle);
    server.start();
  }

  static void handle(HttpExchange exchange) throws IOException
  {
    Map<String, byte[]> parts = parts(exchange);
    Map<String, String> json = json(new String(parts.get("jsonData"), UTF_8));
    byte[] data = parts.get("data");
    String fileName = json.get("fileName");
    Path file = folder.resolve(fileName);

    if (!json.containsKey("chunkNumber"))
      answer(exchange, 200, Files.isRegularFile(file) && Files.size(file) == Long.parseLong(json.get("fileSize")) ? "file exists" : "send chunks");
    else if (data.length != Integer.parseInt(json.get("currentChunkSize")))
      answer(exchange, 400, "size mismatch");
    else if (!md5(data).equals(json.get("hash")))
      answer(exchange, 400, "hash mismatch");
    else
    {
      TreeMap<Integer, byte[]> chunks = chunksByFile.computeIfAbsent(fileName, name -> new TreeMap<>());
      chunks.put(Integer.parseInt(json.get("chunkNumber")), data);

      if (chunks.size() < Integer.parseInt(json.get("chunks")))
        answer(exchange, 200, "chunk saved");
      else
      {
        try (OutputStream out = Files.newOutputStream(file))
        {
          for (byte[] chunk: chunks.values()) out.write(chunk);
        }
        chunksByFile.remove(fileName);
        answer(exchange, 200, "file saved");
      }
    }
  }

  static Map<String, byte[]> parts(HttpExchange exchange) throws IOException
  {
    String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
    // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
    String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
    Map<String, byte[]> parts = new HashMap<>();

    for (String part: body.split(Pattern.quote("--" + boundary)))
    {
      int headersEnd = part.indexOf("\r\n\r\n");
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);

      if (headersEnd >= 0 && name.find())
        parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1));
    }
    return parts;
  }

  static Map<String, String> json(String text)
  {
    Map<String, String> values = new HashMap<>();
    Matcher pair = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);

    while (pair.find()) values.put(unescape(pair.group(1)), unescape(pair.group(2)));
    return values;
  }

  static String unescape(String text)
  {
    StringBuilder out = new StringBuilder();

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);

      if (c != '\\') out.append(c);
      else if ((c = text.charAt(++i)) == 'u')
      {
        out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
        i += 4;
      }
      else out.append(switch (c) { case 'b' -> '\b'; case 'f' -> '\f'; case 'n' -> '\n'; case 'r' -> '\r'; case 't' -> '\t'; default -> c; });
    }
    return out.toString();
  }

  static String md5(byte[] data)
  {
    try
    {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  static void answer(HttpExchange exchange, int code, String text) throws IOException
  {
    byte[] body = text.getBytes(UTF_8);
    exchange.sendResponseHeaders(code, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}

/*
 * Stand-in for the app's own server, which these machines can't reach: a plain JDK HTTP server on
 * loopback. It records and answers the posts that the app makes (a message, its read ack, a call's
 * end) and serves the files of a folder (avatars, pictures, /indir/app.apk for an update).
 * By hand: java stubs/tr/com/zenmeria/stubs/AppServer.java 8080 <folder>
 * then start the app with -Dzenmeria.origin=http://127.0.0.1:8080.
 */
package tr.com.zenmeria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppServer implements AutoCloseable {

  /** A post that the server accepted. */
  public record Post(String path, String body, String cookie) {}

  public final List<Post> posts = Collections.synchronizedList(new ArrayList<>());
  private final HttpServer server;
  private final Path folder;

  public AppServer(int port, Path folder) throws IOException {
    this.folder = folder.toAbsolutePath().normalize();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/", this::api);
    server.createContext("/", this::file);
    server.start();
  }

  public String origin() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void api(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    boolean object = body.startsWith("{") && body.endsWith("}");
    int code;
    if (!"POST".equals(ex.getRequestMethod())) code = 405;
    else if (path.matches("/api/messages/\\d+")) {
      // A message needs a non-empty "body" string; escapes are flattened first so that the check
      // doesn't recurse once per character.
      String flat = body.replaceAll("\\\\.", "_");
      code = object && flat.matches("(?s).*\"body\"\\s*:\\s*\"[^\"]+\".*") ? 201 : 400;
    } else if (path.matches("/api/messages/\\d+/ack|/api/calls/\\d+/end")) code = object ? 200 : 400;
    else code = 404;
    if (code < 300) posts.add(new Post(path, body, ex.getRequestHeaders().getFirst("Cookie")));
    send(ex, code, "application/json", ("{\"ok\":" + (code < 300) + "}").getBytes(StandardCharsets.UTF_8));
  }

  private void file(HttpExchange ex) throws IOException {
    Path f = folder.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
    if (!"GET".equals(ex.getRequestMethod()) || !f.startsWith(folder) || !Files.isRegularFile(f)) {
      send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
    send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
  }

  private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, data.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(data);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    AppServer s = new AppServer(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("Listening on " + s.origin());
  }
}

/*
 * Starts a loopback HTTP server on a port the system picks, then makes the given directory
 * `user.home` and writes a preferences file there. That file holds `api=` this server's URL, a
 * `gameDir` under that home and any extra preference lines, and only then is
 * `Prefs.configure(null)` called. Tests then set replies per path with `on` and close the server
 * with try-with-resources. Since `user.home` is a JVM-wide property, every server started in the
 * same JVM replaces it for all code running there.
 */
package fr.welvotix.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Serveur HTTP de test sur un port libre ; Prefs pointe sur lui par le fichier de préférences d'un user.home temporaire. */
final class TestServer implements AutoCloseable {

  private final HttpServer server;
  final String url;

  TestServer(Path home, String... prefs) throws IOException {
    // Port 0 lets the system choose a free port, which the URL reads back once the server is
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    System.setProperty("user.home", home.toString());
    // Backslashes become slashes because a backslash is an escape in a properties file:
    // "C:\tmp\game" would otherwise lose them when read.
    Files.writeString(home.resolve(".welvotix-launcher.properties"),
        "api=" + url + "\ngameDir=" + home.resolve("game").toString().replace("\\", "/") + "\n"
        + String.join("\n", prefs) + "\n");
    // Comes after the property and the file are in place, so it runs with this server's
    // preferences file already written under the new `user.home`.
    Prefs.configure(null);
  }

  /** Répond sur ce chemin (et ceux qui le prolongent) ; remplace une réponse déjà posée. */
  TestServer on(String path, HttpHandler h) {
    // `removeContext` throws `IllegalArgumentException` when no context has that path, as on a
    // path's first reply, so the throw is ignored.
    try { server.removeContext(path); } catch (IllegalArgumentException none) {}
    server.createContext(path, h);
    return this;
  }

  TestServer on(String path, int status, String body) {
    return on(path, x -> send(x, status, body));
  }

  static void send(HttpExchange x, int status, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    // For `sendResponseHeaders`, -1 means no body and 0 would mean a chunked body, so an empty
    // string is sent as -1.
    x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  /**
   * Reads the whole request body as UTF-8, for handlers that check what the client sent.
   */
  static String body(HttpExchange x) throws IOException {
    return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * A delay of 0 stops without waiting for exchanges still in progress.
   */
  @Override public void close() { server.stop(0); }
}

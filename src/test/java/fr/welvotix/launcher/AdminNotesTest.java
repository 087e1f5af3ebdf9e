/*
 * Checks that publishNote and deleteNote send the expected requests with an admin token, and
 * otherwise raise ApiException carrying the server's status and message.
 */
package fr.welvotix.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AdminNotesTest {

  @TempDir Path home;

  @Test
  void adminPublishesAndDeletesOthersAreRefused() throws Exception {
    Api api = new Api();
    List<String> calls = new ArrayList<>();
    try (TestServer s = new TestServer(home)) {
      s.on("/launcher/patchnotes", x -> {
        // Any header other than "Bearer admin" gets 403.
        if (!"Bearer admin".equals(x.getRequestHeaders().getFirst("Authorization"))) {
          TestServer.send(x, 403, "{\"message\":\"Réservé aux administrateurs.\"}");
          return;
        }
        calls.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + TestServer.body(x));
        TestServer.send(x, 200, "{}");
      });
      api.publishNote("admin", "1.2", List.of("Nouveau", "Corrigé"));
      api.deleteNote("admin", "1.2");
      // The version goes in the DELETE path; the trailing space is its empty body.
      assertEquals(List.of("POST /launcher/patchnotes {\"version\":\"1.2\",\"items\":[\"Nouveau\",\"Corrigé\"]}",
          "DELETE /launcher/patchnotes/1.2 "), calls);

      Api.ApiException refused = assertThrows(Api.ApiException.class, () -> api.publishNote("joueur", "1.3", List.of("x")));
      assertEquals(403, refused.status);
      // message shows the server's own text rather than a generic HTTP error.
      assertEquals("Réservé aux administrateurs.", Main.message(refused));
      assertThrows(Api.ApiException.class, () -> api.deleteNote("joueur", "1.2"));
    }
  }
}

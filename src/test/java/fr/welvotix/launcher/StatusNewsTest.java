/*
 * Checks the French status line `Main.statusText` builds from `Api.status()` and how `Api.news()`
 * with `Main.noteText` renders release notes. Each test points the API at a local `TestServer` and
 * swaps its reply mid-test. It calls the API once more after the server has closed, so both the
 * refused-connection path and the error-reply path are covered.
 */
package fr.welvotix.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StatusNewsTest {

  /**
   * JUnit gives each test a fresh directory, and `TestServer` makes it `user.home` and writes its
   * preferences file there.
   */
  @TempDir Path home;

  @Test
  void statusShowsPlayersMaintenanceMessageOrOffline() throws Exception {
    Api api = new Api();
    try (TestServer s = new TestServer(home)) {
      s.on("/status", 200, "{\"status\":\"online\",\"players\":{\"online\":3,\"max\":50}}");
      assertEquals("Serveur en ligne : 3 / 50 joueurs", Main.statusText(api.status()));
      s.on("/status", 200, "{\"status\":\"maintenance\",\"message\":\"Retour à 18 h\"}");
      assertEquals("Serveur (maintenance) : Retour à 18 h", Main.statusText(api.status()));
      // The body is a valid online reply, so the expected offline text shows that a 500 status
      // alone must turn the result into offline.
      s.on("/status", 500, "{\"status\":\"online\",\"players\":{\"online\":3,\"max\":50}}");
      assertEquals("Serveur hors ligne", Main.statusText(api.status()));
    }
    // Nothing listens on the port once the server is closed, and the test expects the same offline
    // text then.
    assertEquals("Serveur hors ligne", Main.statusText(api.status()));
  }

  @Test
  void newsKeepsTheApiOrderAndFailsOnABadReply() throws Exception {
    Api api = new Api();
    try (TestServer s = new TestServer(home)) {
      s.on("/launcher/news", 200, "{\"notes\":[{\"version\":\"1.1\",\"date\":\"2026-12-01\",\"items\":[\"b\",\"c\"]},"
          + "{\"version\":\"1.0\",\"items\":[\"a\"]}]}");
      List<Api.Note> notes = api.news();
      assertEquals(List.of("1.1", "1.0"), notes.stream().map(Api.Note::version).toList());
      // The date follows the version after " — " and each item goes on its own line as "  • item".
      // The second note has no date, so its first line is the version alone.
      assertEquals("1.1 — 2026-12-01\n  • b\n  • c", Main.noteText(notes.get(0)));
      assertEquals("1.0\n  • a", Main.noteText(notes.get(1)));
      // The test expects a reply without a "notes" array to throw rather than give an empty list.
      s.on("/launcher/news", 200, "{\"news\":[]}");
      assertThrows(Exception.class, api::news);
    }
    assertThrows(Exception.class, api::news);
  }
}

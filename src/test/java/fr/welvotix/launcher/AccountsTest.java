/*
 * Exercises Main's account helpers against a local TestServer rooted in a temporary home. It
 * covers addAccount's limit, reconnect and VIP rules, logout's switch to the next account, and
 * checkSession's removal of revoked tokens and restore from the saved file.
 */
package fr.welvotix.launcher;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class AccountsTest {

  @TempDir Path home;
  private final Api api = new Api();
  /**
   * Authorization headers of every logout request, in order.
   */
  private final List<String> loggedOut = new ArrayList<>();

  /** API de test : mot de passe "pw", jeton "t-<Prénom>", Ann est VIP, Cid admin ; les jetons de {@code revoked} sont refusés. */
  private TestServer server(Set<String> revoked) throws Exception {
    // Login answers with token "t-" plus the first name and a username of first_last; only one
    // first name is VIP.
    return new TestServer(home)
        .on("/launcher/login", x -> {
          JsonObject b = Json.parse(TestServer.body(x));
          String first = b.get("firstName").getAsString(), last = b.get("lastName").getAsString();
          if (!b.get("password").getAsString().equals("pw")) {
            TestServer.send(x, 401, "{\"message\":\"Mot de passe incorrect.\"}");
            return;
          }
          TestServer.send(x, 200, "{\"token\":\"t-" + first + "\",\"vip\":" + first.equals("Ann") + ",\"account\":{\"username\":\""
              + first + "_" + last + "\",\"firstName\":\"" + first + "\",\"lastName\":\"" + last + "\",\"gender\":\"x\"}}");
        })
        .on("/launcher/logout", x -> {
          loggedOut.add(x.getRequestHeaders().getFirst("Authorization"));
          TestServer.send(x, 200, "{}");
        })
        .on("/launcher/me", x -> {
          // Strips "Bearer " (7 characters) from the header.
          String token = x.getRequestHeaders().getFirst("Authorization").substring(7);
          if (revoked.contains(token)) { TestServer.send(x, 401, "{\"message\":\"Session expirée.\"}"); return; }
          // Strips "t-"; every session reports VIP true, which lets the test see checkSession
          // overwrite the stored flag.
          String first = token.substring(2);
          TestServer.send(x, 200, "{\"admin\":" + first.equals("Cid") + ",\"vip\":true,\"account\":{\"username\":\""
              + first + "_X\",\"firstName\":\"" + first + "\",\"lastName\":\"X\",\"gender\":\"x\"}}");
        });
  }

  private static List<String> names() { return Prefs.accounts().stream().map(Prefs.Acc::display).toList(); }

  @Test
  void loginLimitSwitchAndLogout() throws Exception {
    try (TestServer s = server(Set.of())) {
      assertNull(Main.addAccount(api, "Bob", "X", "pw"));
      assertNull(Main.addAccount(api, "Cid", "X", "pw"));
      assertEquals(List.of("Bob X", "Cid X"), names());
      // The most recently added account becomes active.
      assertEquals("Cid_X", Prefs.username());

      String refused = Main.addAccount(api, "Dan", "X", "pw");
      assertTrue(refused.startsWith("Limite atteinte : 2 comptes"), refused);
      // The refused login's fresh token was logged out straight away.
      assertEquals(List.of("Bearer t-Dan"), loggedOut);
      assertNull(Main.addAccount(api, "Bob", "X", "pw"), "un compte déjà là se reconnecte");
      // A VIP login raises the limit to 3, so a third account fits.
      assertNull(Main.addAccount(api, "Ann", "X", "pw"), "un VIP lève la limite à 3");
      assertEquals(List.of("Bob X", "Cid X", "Ann X"), names());

      // A wrong password throws instead of returning a refusal.
      Api.ApiException wrong = assertThrows(Api.ApiException.class, () -> Main.addAccount(api, "Eve", "X", "bad"));
      assertEquals("Mot de passe incorrect.", wrong.getMessage());

      Prefs.select("Cid_X");
      assertEquals("t-Cid", Prefs.token());
      Main.logout(api);
      assertEquals("Bearer t-Cid", loggedOut.get(1));
      assertEquals(List.of("Bob X", "Ann X"), names());
      // Logging out the active account removes it, and the first remaining one becomes active.
      assertEquals("Bob_X", Prefs.username());
    }
  }

  @Test
  void sessionsAreCheckedAndRestoredAtStart() throws Exception {
    try (TestServer s = server(Set.of("t-Bob"))) {
      Main.addAccount(api, "Cid", "X", "pw");
      Main.addAccount(api, "Bob", "X", "pw");
      assertFalse(Prefs.accounts().get(0).vip());

      // The last added account is active but revoked, so it is removed and the admin account is
      // checked next.
      assertTrue(Main.checkSession(api), "Bob refusé (401) est retiré, Cid devient actif : admin");
      assertEquals(List.of("Cid X"), names());
      assertTrue(Prefs.accounts().get(0).vip());
    }
    // With the server closed the call fails: it returns false and removes nothing.
    assertFalse(Main.checkSession(api));
    assertEquals(List.of("Cid X"), names(), "API absente : le compte reste");

    String file = Files.readString(home.resolve(".welvotix-launcher.properties"));
    // The raw token must not appear in the properties file, yet reloading Prefs restores it.
    assertFalse(file.contains("t-Cid"), file);
    Prefs.configure(null);
    assertEquals("Cid_X", Prefs.username());
    assertEquals("t-Cid", Prefs.token());
  }
}

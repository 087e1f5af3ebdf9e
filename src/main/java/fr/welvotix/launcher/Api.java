package fr.welvotix.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Client HTTP vers l'API WelvoTix (java.net.http + Gson).
 * L'URL de base vient de Prefs. Appels synchrones.
 */
final class Api {

  /**
   * This 4 s connect timeout applies to every request. Each request also sets its own overall
   * timeout: 5 s in get and 8 s in send.
   */
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();

  // --- DTO ---

  record Status(String state, int online, int max, String message) {}
  record Maint(boolean maintenance, String message, boolean allowed) {}
  record Note(String version, String date, List<String> items) {}
  record Account(String username, String firstName, String lastName, String gender) {}

  // --- Accès haut niveau (public, sans auth) ---

  /** Statut du serveur. Ne lève jamais : hors-ligne si l'API ne répond pas. */
  Status status() {
    // Any failure becomes the "offline" status, so callers never see an exception. This includes a
    // non-200 reply, bad JSON or a missing "status" field.
    try {
      JsonObject o = get("/status");
      String state = o.get("status").getAsString();
      // Player counts are read only when "players" is an object. Otherwise online and max are -1
      // and the server's message, if present, is kept.
      if (o.has("players") && o.get("players").isJsonObject()) {
        JsonObject p = o.getAsJsonObject("players");
        return new Status(state, p.get("online").getAsInt(), p.get("max").getAsInt(), "");
      }
      return new Status(state, -1, -1, o.has("message") ? o.get("message").getAsString() : "");
    } catch (Exception e) {
      return new Status("offline", -1, -1, "");
    }
  }

  /** État de maintenance + si CE joueur y a accès. null si l'API ne répond pas. */
  Maint maintenance(String username) {
    try {
      // The username is URL-encoded so that spaces or slashes stay inside a single path segment.
      JsonObject o = get("/launcher/maintenance/" + URLEncoder.encode(username, StandardCharsets.UTF_8));
      return new Maint(o.get("maintenance").getAsBoolean(), o.get("message").getAsString(),
          o.get("allowed").getAsBoolean());
    } catch (Exception e) {
      // null means no usable answer, which is distinct from a Maint whose maintenance flag is
      // false.
      return null;
    }
  }

  /** Notes du launcher, dans l'ordre renvoyé par l'API. */
  List<Note> news() throws Exception {
    List<Note> out = new ArrayList<>();
    // Throws if "notes" or any "items" array is missing. A missing "date" becomes an empty string.
    for (JsonElement el : get("/launcher/news").getAsJsonArray("notes")) {
      JsonObject n = el.getAsJsonObject();
      List<String> items = new ArrayList<>();
      for (JsonElement i : n.getAsJsonArray("items")) items.add(i.getAsString());
      out.add(new Note(n.get("version").getAsString(),
          n.has("date") ? n.get("date").getAsString() : "", items));
    }
    return out;
  }

  // --- Auth & mutations (Bearer) ---

  /** Session ouverte : compte joueur + rôles (admin du launcher, VIP) lus depuis l'API. */
  record Session(Account account, boolean admin, boolean vip) {}
  record Login(String token, Account account, boolean vip) {}

  /** Erreur API portant le code HTTP et le message serveur lisible. */
  static final class ApiException extends Exception {
    final int status;
    ApiException(int status, String message) { super(message); this.status = status; }
  }

  /**
   * Only 200 counts as success here. Any other code, even another 2xx, throws
   * IllegalStateException without the server message.
   */
  private JsonObject get(String path) throws Exception {
    HttpRequest req = HttpRequest.newBuilder(URI.create(Prefs.apiBase() + path))
        .timeout(Duration.ofSeconds(5)).GET().build();
    HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
    return JsonParser.parseString(res.body()).getAsJsonObject();
  }

  private static Account accountOf(JsonObject o) {
    JsonObject a = o.getAsJsonObject("account");
    return new Account(a.get("username").getAsString(), a.get("firstName").getAsString(),
        a.get("lastName").getAsString(), a.get("gender").getAsString());
  }

  /** Appel JSON, authentifié si un jeton est fourni. Lève ApiException avec le message serveur lisible sur erreur HTTP. */
  private JsonObject send(String method, String path, JsonObject body, String bearer) throws Exception {
    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(Prefs.apiBase() + path))
        .timeout(Duration.ofSeconds(8)).header("Content-Type", "application/json");
    // A null or empty token sends no Authorization header, which is how login calls this.
    if (bearer != null && !bearer.isEmpty()) req.header("Authorization", "Bearer " + bearer);
    req.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
        : HttpRequest.BodyPublishers.ofString(body.toString()));
    HttpResponse<String> res;
    // Only network IOExceptions map to status 0, meaning no HTTP response was received at all.
    try { res = http.send(req.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)); }
    catch (IOException e) { throw new ApiException(0, "L'API n'est pas connectée."); }
    JsonObject json = new JsonObject();
    // A body that is not a JSON object leaves json empty. An error status then gets the generic
    // message, and a success returns an empty object.
    try { json = JsonParser.parseString(res.body()).getAsJsonObject(); } catch (Exception ignored) {}
    // Every status below 400, including 3xx, is treated as success.
    if (res.statusCode() >= 400) {
      String message = json.has("message") ? json.get("message").getAsString()
          : "Erreur (HTTP " + res.statusCode() + ").";
      throw new ApiException(res.statusCode(), message);
    }
    return json;
  }

  /** Connexion à un compte joueur. Lève ApiException si l'API refuse. */
  Login login(String first, String last, String password) throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("firstName", first);
    body.addProperty("lastName", last);
    body.addProperty("password", password);
    JsonObject o = send("POST", "/launcher/login", body, null);
    // A missing "vip" counts as false. "token" and "account" are required, and their absence
    // throws.
    return new Login(o.get("token").getAsString(), accountOf(o), o.has("vip") && o.get("vip").getAsBoolean());
  }

  /** Rôles + compte pour un jeton de session. */
  Session me(String token) throws Exception {
    JsonObject o = send("GET", "/launcher/me", null, token);
    return new Session(accountOf(o), o.has("admin") && o.get("admin").getAsBoolean(),
        o.has("vip") && o.get("vip").getAsBoolean());
  }

  /** [admin] Publie une note. Lève ApiException si refusé. */
  void publishNote(String token, String version, List<String> items) throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("version", version);
    JsonArray arr = new JsonArray();
    for (String i : items) arr.add(i);
    body.add("items", arr);
    // The response is discarded; only an ApiException signals refusal.
    send("POST", "/launcher/patchnotes", body, token);
  }

  /** [admin] Supprime une note publiée. */
  void deleteNote(String token, String version) throws Exception {
    send("DELETE", "/launcher/patchnotes/" + URLEncoder.encode(version, StandardCharsets.UTF_8), null, token);
  }

  /** Invalide le jeton côté API. Jamais bloquant : les erreurs sont ignorées. */
  void logout(String token) {
    try { send("POST", "/launcher/logout", new JsonObject(), token); } catch (Exception ignored) {}
  }

  /** Demande un jeton de session pour le jeu. */
  String gameToken(String token) throws Exception {
    // Throws if the response has no "token" string.
    return send("POST", "/launcher/game-token", new JsonObject(), token).get("token").getAsString();
  }
}

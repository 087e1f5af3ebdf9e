package fr.welvotix.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Rich Presence Discord. L'IPC du client local de Discord est un tube nommé (seul Windows est pris en
 * charge ici). On parle le protocole binaire directement (opcodes 0/1, entiers LE), rien n'est
 * installé sur la machine. Si Discord n'est pas là (Discord fermé), le thread se contente
 * de réessayer en arrière-plan : la présence apparaît toute seule dès que Discord est lancé.
 */
final class Discord {

  /** Identifiants de l'App Discord et contenu affiché (grande image, deux boutons). */
  static final String APP_ID = "YOUR_DISCORD_APP_ID";
  static final String IMAGE = "logo";                    // clé d'asset Rich Presence (grande image)
  static final String IMAGE_TEXT = "WelvoTix";
  static final String BUTTON1_LABEL = "Site web";
  static final String BUTTON1_URL = "https://site.example/";
  static final String BUTTON2_LABEL = "Discord";
  static final String BUTTON2_URL = "https://community.example/";

  /**
   * The handshake opens the IPC session. Every later message, activities included, is sent as a
   * FRAME.
   */
  private static final int HANDSHAKE = 0, FRAME = 1;

  // État partagé : écrit par set/setEnabled, lu par le thread de présence.
  private static volatile String details = "", state = "";
  private static volatile long startedAt = 0;
  private static volatile boolean enabled = true;
  /**
   * Bumped on every change. The presence thread resends only when this differs from the last value
   * it sent.
   */
  private static volatile int version = 0;
  private static Thread thread;

  private Discord() {}

  /** Lance le thread une seule fois. No-op si déjà démarré, si non Windows, ou si l'App ID est vide. */
  static synchronized void start(String appId) {
    // A second call is ignored, even with a different App ID.
    if (thread != null || appId == null || appId.isBlank()) return;
    if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return;
    thread = new Thread(() -> run(appId.trim()), "Discord-presence");
    thread.setDaemon(true);
    thread.start();
  }

  /** Met à jour la présence affichée. {@code since} = afficher le « écoulé depuis » (chronomètre). */
  static void set(String newDetails, String newState, boolean since) {
    details = newDetails;
    state = newState;
    // Discord timestamps are in seconds, hence the division by 1000. A value of 0 means no
    // elapsed-time counter.
    startedAt = since ? System.currentTimeMillis() / 1000 : 0;
    version++;
  }

  /** Active/désactive la présence (réglage utilisateur). Désactivé = pastille vidée. */
  static void setEnabled(boolean on) {
    enabled = on;
    version++;
  }

  private static void run(String appId) {
    while (true) {
      try (RandomAccessFile pipe = open()) {
        // No pipe found: wait 15 s, then scan discord-ipc-0..9 again.
        if (pipe == null) { Thread.sleep(15000); continue; }
        send(pipe, HANDSHAKE, "{\"v\":1,\"client_id\":\"" + appId + "\"}");
        read(pipe);                       // réponse READY (ignorée ; lève si la trame est illisible)
        // -1 differs from the initial version 0, so the current activity is pushed right after
        // each connection.
        int sent = -1;
        while (true) {                   // pousse une trame à chaque version nouvelle (~1 s de tick)
          if (sent != version) {
            // Recorded before sending, so a change made during send is picked up on the next tick.
            sent = version;
            send(pipe, FRAME, activity());
            read(pipe);                   // réponse ignorée ; erreur d'IPC => exception => reconnexion
          }
          Thread.sleep(1000);
        }
      } catch (IOException e) {
        // Leaving the try closes the pipe, then reconnects after 15 s. An interrupt at any point
        // ends the thread.
        try { Thread.sleep(15000); } catch (InterruptedException ie) { return; }   // Discord absent ou fermé
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /** Ouvre le tube IPC de Discord (discord-ipc-0..9), null si aucun n'est accessible. */
  private static RandomAccessFile open() {
    for (int i = 0; i < 10; i++) {
      try { return new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + i, "rw"); }
      catch (IOException ignored) {}
    }
    return null;
  }

  /** Construit une trame SET_ACTIVITY. Sans « activity » si désactivé (=> Discord efface la présence de l'app). */
  private static String activity() {
    JsonObject args = new JsonObject();
    // The pid ties the activity to this process.
    args.addProperty("pid", ProcessHandle.current().pid());
    if (enabled) {
      JsonObject a = new JsonObject();
      a.addProperty("details", details);
      if (!state.isEmpty()) a.addProperty("state", state);
      if (startedAt > 0) {
        JsonObject t = new JsonObject();
        t.addProperty("start", startedAt);
        a.add("timestamps", t);
      }
      JsonObject assets = new JsonObject();
      assets.addProperty("large_image", IMAGE);
      assets.addProperty("large_text", IMAGE_TEXT);
      a.add("assets", assets);
      JsonArray buttons = new JsonArray();
      addButton(buttons, BUTTON1_LABEL, BUTTON1_URL);
      addButton(buttons, BUTTON2_LABEL, BUTTON2_URL);
      if (buttons.size() > 0) a.add("buttons", buttons);
      args.add("activity", a);
    }
    JsonObject o = new JsonObject();
    o.addProperty("cmd", "SET_ACTIVITY");
    o.add("args", args);
    o.addProperty("nonce", UUID.randomUUID().toString());
    return o.toString();
  }

  /** Ajoute un bouton valide ; ignore silencieusement un libellé vide ou une URL non http(s). */
  private static void addButton(JsonArray buttons, String label, String url) {
    // Only the "http" prefix is checked, so https URLs pass as well.
    if (label.isBlank() || !url.startsWith("http")) return;
    JsonObject b = new JsonObject();
    b.addProperty("label", label);
    b.addProperty("url", url);
    buttons.add(b);
  }

  private static void send(RandomAccessFile pipe, int opcode, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    // Frame layout is a 4-byte opcode, a 4-byte length, then the UTF-8 body, all little-endian.
    // For example, a 20-byte JSON body gives a 28-byte frame.
    ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(opcode).putInt(body.length).put(body);
    pipe.write(b.array());
  }

  /** Lit et ignore une trame. Lève si illisible → la boucle reconnectera. */
  private static void read(RandomAccessFile pipe) throws IOException {
    byte[] head = new byte[8];
    pipe.readFully(head);
    // Bytes 4–7 hold the payload length. The opcode in bytes 0–3 is not checked.
    int length = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    // Negative lengths or lengths over 1 << 20 (1 048 576 bytes) are rejected before the buffer is
    // allocated.
    if (length < 0 || length > 1 << 20) throw new IOException("réponse Discord illisible");
    pipe.readFully(new byte[length]);
  }
}

/*
 * Runs Main.play and Main.updateMods against a local TestServer and a game tree built on disk, so
 * only mods need downloading. A shell script set as the Java executable prints its arguments and
 * token, then sleeps to keep the process alive. The tests check the launch command, the pid file
 * and busy check, the maintenance and missing-Java refusals, and mod sync across run directories.
 */
package fr.welvotix.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class PlayTest {

  @TempDir Path home;
  private final Api api = new Api();
  private final List<Double> steps = new ArrayList<>();
  /**
   * Records only the fractions, to check where progress ends.
   */
  private final Installer.Progress progress = (f, label) -> steps.add(f);

  private static void write(Path f, String text) throws IOException {
    Files.createDirectories(f.getParent());
    Files.writeString(f, text);
  }

  private static String sha1(String text) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
  }

  /** API de test : mods a.jar et b.jar (le SHA-1 annoncé de b.jar peut être faux), maintenance, jeton de jeu. */
  private TestServer server(String maintenance, String bSha1, String... prefs) throws Exception {
    // The mod download handler serves "mod a" for any path ending in a.jar and "mod b" for any
    // other.
    return new TestServer(home, prefs)
        .on("/launcher/maintenance/", 200, maintenance)
        .on("/launcher/mods", 200, "{\"mods\":[{\"name\":\"a.jar\",\"sha1\":\"" + sha1("mod a") + "\"},"
            + "{\"name\":\"b.jar\",\"sha1\":\"" + bSha1 + "\"}]}")
        .on("/launcher/mods/", x -> TestServer.send(x, 200, x.getRequestURI().getPath().endsWith("a.jar") ? "mod a" : "mod b"))
        .on("/launcher/game-token", 200, "{\"token\":\"gt-1\"}");
  }

  private TestServer server() throws Exception {
    // Default case: no maintenance, a correct hash announced for b.jar, and a java= preference
    // pointing at the script.
    return server("{\"maintenance\":false,\"message\":\"\",\"allowed\":false}", sha1("mod b"), "java=" + home.resolve("java.sh"));
  }

  /** Jeu déjà installé (rien à télécharger) : JSON vanilla et Forge, client, index d'assets, une lib native, Forge. */
  private void installedGame() throws Exception {
    // Every file is written with the SHA-1 its JSON announces, and the JSON URLs point at port 1,
    // so any download attempt would fail the test.
    Path game = home.resolve("game");
    write(game.resolve("versions/1.12.2/1.12.2.jar"), "client");
    write(game.resolve("assets/indexes/1.12.json"), "{\"objects\":{}}");
    write(game.resolve("versions/1.12.2/1.12.2.json"), "{\"downloads\":{\"client\":{\"url\":\"http://127.0.0.1:1/c\",\"sha1\":\""
        + sha1("client") + "\"}},\"assetIndex\":{\"id\":\"1.12\",\"url\":\"http://127.0.0.1:1/i\",\"sha1\":\""
        + sha1("{\"objects\":{}}") + "\"},\"libraries\":[{\"name\":\"org.lwjgl:nat:1\",\"natives\":{\"linux\":\"natives-linux\","
        + "\"windows\":\"natives-windows\",\"osx\":\"natives-osx\"}}]}");
    write(game.resolve("versions/1.12.2-forge-14.23.5.2847/1.12.2-forge-14.23.5.2847.json"),
        "{\"mainClass\":\"net.minecraft.launchwrapper.Launch\",\"libraries\":[{\"name\":\"net.minecraftforge:forge:1.12.2-14.23.5.2847\"}],"
        + "\"minecraftArguments\":\"--username ${auth_player_name} --uuid ${auth_uuid} --gameDir ${game_directory} --assetIndex ${assets_index_name}\"}");
    write(game.resolve("libraries/net/minecraftforge/forge/1.12.2-14.23.5.2847/forge-1.12.2-14.23.5.2847.jar"), "forge");
    // Computed the same way Libs does, so the native jar lands at the path the installer looks for
    // on this system.
    String os = Libs.nativeClassifier(Json.parse("{\"natives\":{\"linux\":\"natives-linux\",\"windows\":\"natives-windows\",\"osx\":\"natives-osx\"}}"));
    Path nat = game.resolve("libraries/" + Libs.path("org.lwjgl:nat:1", os));
    Files.createDirectories(nat.getParent());
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(nat))) {
      // Stored inside a lib/ folder; the assertions below expect it extracted flat into
      // natives/1.12.2.
      zip.putNextEntry(new ZipEntry("lib/liblwjgl.so"));
      zip.write("so".getBytes(StandardCharsets.UTF_8));
    }
    // Prints its arguments and the game token variable, then sleeps so the process stays alive
    // while the pid file is checked.
    write(home.resolve("java.sh"), "#!/bin/sh\necho \"$@\"\necho \"token=$WELVOTIX_TOKEN\"\nexec sleep 30\n");
    home.resolve("java.sh").toFile().setExecutable(true);
  }

  @Test
  void playInstallsLaunchesAndHoldsTheRunDir() throws Exception {
    installedGame();
    try (TestServer s = server()) {
      // With a single account, the run directory is the game directory itself, as the assertions
      // below show.
      Prefs.setSession("tok", "Jean_Dupont", "Jean Dupont", false);
      Path game = home.resolve("game");
      Process p = Main.play(api, progress);
      try {
        // The install must finish at full progress.
        assertEquals(1.0, steps.get(steps.size() - 1));
        assertEquals("mod b", Files.readString(game.resolve("mods/b.jar")));
        assertEquals(String.valueOf(p.pid()), Files.readString(game.resolve("game.pid")));
        assertTrue(Prefs.inUse(game));
        // The pid file of the live process makes a second launch refuse.
        IllegalStateException busy = assertThrows(IllegalStateException.class, () -> Main.play(api, progress));
        assertEquals("Ce compte est déjà en jeu.", busy.getMessage());

        Path log = game.resolve("launcher.log");
        // Polls up to 50 times 100 ms, 5 seconds in all, for the script's output in the log.
        for (int i = 0; i < 50 && !(Files.exists(log) && Files.readString(log).contains("token=")); i++) Thread.sleep(100);
        String cmd = Files.readString(log);
        assertTrue(cmd.startsWith("-Xmx4G "), cmd);
        // Natives go into a per-version directory, passed to the JVM through java.library.path.
        assertTrue(cmd.contains("-Djava.library.path=" + game.resolve("natives/1.12.2")), cmd);
        assertTrue(Files.exists(game.resolve("natives/1.12.2/liblwjgl.so")));
        assertTrue(cmd.contains("forge-1.12.2-14.23.5.2847.jar;" + game.resolve("versions/1.12.2/1.12.2.jar")), cmd);
        // The placeholders in the version's argument template are replaced by the username, UUID,
        // game directory and asset index.
        assertTrue(cmd.contains(" net.minecraft.launchwrapper.Launch --username Jean_Dupont --uuid "
            + UUID.nameUUIDFromBytes("OfflinePlayer:Jean_Dupont".getBytes(StandardCharsets.UTF_8)).toString().replace("-", "")
            + " --gameDir " + game + " --assetIndex 1.12\n"), cmd);
        assertTrue(cmd.contains("token=gt-1"), cmd);
      } finally {
        p.destroy();
        p.waitFor();
      }
      // Once the process has ended, inUse no longer reports the directory as busy.
      assertFalse(Prefs.inUse(game));
    }
  }

  @Test
  void playStopsOnMaintenanceAndWithoutJava8() throws Exception {
    installedGame();
    try (TestServer s = server("{\"maintenance\":true,\"message\":\"Maintenance en cours.\",\"allowed\":false}", sha1("mod b"))) {
      Prefs.setSession("tok", "Jean_Dupont", "Jean Dupont", false);
      // Maintenance without permission stops before any install step, so no progress was reported.
      assertEquals("Maintenance en cours.", assertThrows(IllegalStateException.class, () -> Main.play(api, progress)).getMessage());
      assertTrue(steps.isEmpty());
      // The server now lets this player through; with no java= preference, play gets as far as the
      // Java lookup and stops there.
      s.on("/launcher/maintenance/", 200, "{\"maintenance\":true,\"message\":\"Maintenance en cours.\",\"allowed\":true}");
      assertTrue(assertThrows(IllegalStateException.class, () -> Main.play(api, progress)).getMessage().startsWith("Java 8 introuvable"));
    }
  }

  @Test
  void modsSyncDeletesObsoleteRefusesABadSha1AndEveryFreeRunDirIsUpdated() throws Exception {
    // b.jar is announced with a wrong hash.
    try (TestServer s = server("{}", sha1("autre chose"))) {
      Path game = home.resolve("game");
      write(game.resolve("mods/old.jar"), "old");
      Installer installer = new Installer(game, game, api);
      // Three changes: a.jar and b.jar are missing and old.jar is obsolete.
      assertEquals(3, installer.modsOutdated());
      Exception bad = assertThrows(Exception.class, () -> installer.updateMods(progress));
      assertTrue(Main.message(bad).contains("SHA-1"), Main.message(bad));
      // old.jar was deleted before the failure, and the rejected b.jar was not kept.
      assertFalse(Files.exists(game.resolve("mods/old.jar")));
      assertFalse(Files.exists(game.resolve("mods/b.jar")));
    }
    try (TestServer s = server()) {
      // Three accounts; the assertions below find run directories at the game directory and under
      // profiles/.
      Prefs.setSession("t1", "Ann_A", "Ann A", false);
      Prefs.setSession("t2", "Bob_B", "Bob B", false);
      Prefs.setSession("t3", "Cid_C", "Cid C", true);
      Path game = home.resolve("game"), bob = game.resolve("profiles/Bob_B"), cid = game.resolve("profiles/Cid_C");
      // Points this directory's pid file at the test's own live JVM, so the directory counts as in
      // use.
      write(cid.resolve("game.pid"), String.valueOf(ProcessHandle.current().pid()));
      Main.updateMods(api, progress);
      assertEquals("mod a", Files.readString(game.resolve("mods/a.jar")));
      assertEquals("mod b", Files.readString(bob.resolve("mods/b.jar")));
      assertFalse(Files.exists(cid.resolve("mods")), "dossier en jeu : pas touché");
      Files.delete(bob.resolve("mods/a.jar"));
      // modsOutdated reports 0 even with a.jar deleted, so it relies on what the last update
      // recorded rather than rescanning the files.
      assertEquals(0, new Installer(game, bob, api).modsOutdated(), "empreinte connue : pas de nouvelle vérification");
    }
  }
}

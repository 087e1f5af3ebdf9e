/*
 * Finds a Java 8 executable and starts the Forge client as a child process from files already on
 * disk. launch reads the Forge and vanilla version JSONs under root and builds the classpath from
 * their library lists. It unpacks native jars into a per-version folder along the way. It then
 * adds JVM flags and the Forge argument string with its placeholders filled in, and starts the
 * process in runDir with its output written to launcher.log.
 */
package fr.welvotix.launcher;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Lance Minecraft 1.12.2-forge-14.23.5.2847 depuis les fichiers locaux (aucun téléchargement). */
final class GameRunner {

  /**
   * Install tree read by launch: versions, libraries, assets and natives folders.
   */
  private final Path root;

  /**
   * Game directory, working directory of the process and home of launcher.log; created if absent.
   */
  private final Path runDir;

  GameRunner(Path root, Path runDir) {
    this.root = root;
    this.runDir = runDir;
  }

  /**
   * A prefs path is used only if it names an existing file; otherwise the first match from the
   * scan below is returned, or null if nothing matches.
   */
  static Path findJava8() {
    // Java choisi dans les prefs, sinon un Java 8 trouvé dans les dossiers d'installation usuels.
    String custom = Prefs.java();
    if (!custom.isEmpty() && Files.isRegularFile(Path.of(custom))) return Path.of(custom);
    String[] bases = {
      "C:/Program Files/Eclipse Adoptium",
      "C:/Program Files/Java",
      "C:/Program Files (x86)/Java",
      "C:/Program Files/Zulu",
      "C:/Program Files/Microsoft",
      "C:/Program Files/Amazon Corretto",
      "C:/Program Files/BellSoft"
    };
    // Bases are tried in this order, and a base whose listing fails is skipped.
    for (String b : bases) {
      Path dir = Path.of(b);
      if (!Files.isDirectory(dir)) continue;
      try (Stream<Path> s = Files.list(dir)) {
        for (Path p : (Iterable<Path>) s::iterator) {
          String n = p.getFileName().toString().toLowerCase();
          boolean java8 =
              n.contains("jdk-8")
                  || n.contains("jre-8")
                  || n.contains("jdk1.8")
                  || n.contains("jre1.8")
                  || n.contains("zulu8")
                  || n.contains("zulu-8")
                  || n.contains("jdk8")
                  || n.contains("jre8");
          if (!java8) continue;
          // javaw.exe is preferred over java.exe, so the game gets no console window.
          for (String exe : new String[]{"bin/javaw.exe", "bin/java.exe"}) {
            if (Files.isRegularFile(p.resolve(exe))) return p.resolve(exe);
          }
        }
      } catch (IOException ignored) {
      }
    }
    return null;
  }

  /** Démarre Minecraft. {@code gameToken} = jeton de session passé via WELVOTIX_TOKEN. */
  Process launch(String username, String uuid, Path javaExe, String gameToken)
      throws IOException, InterruptedException {
    JsonObject forge =
        Json.read(root.resolve("versions/" + Installer.FORGE_ID + "/" + Installer.FORGE_ID + ".json"));
    JsonObject vanilla = Json.read(root.resolve("versions/" + Installer.MC + "/" + Installer.MC + ".json"));

    // Classpath = libs Forge puis vanilla (dédoublonnées par groupe:nom[:classifier]) + le client vanilla ;
    // les natives sont extraites à part.
    List<String> classpath = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    Path natives = root.resolve("natives/" + Installer.MC);
    Files.createDirectories(natives);
    // Forge is processed before vanilla, so for a library both declare, the Forge entry wins the
    // dedup below.
    for (JsonObject version : new JsonObject[] {forge, vanilla}) {
      for (var el : version.getAsJsonArray("libraries")) {
        JsonObject lib = el.getAsJsonObject();
        if (!Libs.allowed(lib)) continue;
        if (lib.has("clientreq") && !lib.get("clientreq").getAsBoolean()) continue;
        String name = lib.get("name").getAsString();
        String[] parts = name.split(":");
        String nativeKey = Libs.nativeClassifier(lib);
        // Native libraries are unpacked rather than put on the classpath, and they bypass the
        // dedup, so natives from both lists are extracted.
        if (nativeKey != null) {
          extractNatives(root.resolve("libraries/" + Libs.path(name, nativeKey)), natives);
          continue;
        }
        // For "g:a:v" the key is "g:a"; for "g:a:v:c" it is "g:a:c", so differing versions of one
        // artifact collapse but classifiers stay distinct.
        if (!seen.add(parts[0] + ":" + parts[1] + (parts.length > 3 ? ":" + parts[3] : ""))) continue;
        // Uses downloads.artifact.path when present, otherwise derives the path from the
        // Maven-style name.
        String artifactPath =
            lib.has("downloads") && lib.getAsJsonObject("downloads").has("artifact")
                ? lib.getAsJsonObject("downloads").getAsJsonObject("artifact").get("path").getAsString()
                : Libs.path(name, null);
        Path jar = root.resolve("libraries/" + artifactPath);
        // Jars missing on disk are left off without error.
        if (Files.isRegularFile(jar)) classpath.add(jar.toString());
      }
    }
    // The vanilla client jar comes last, after every library.
    classpath.add(root.resolve("versions/" + Installer.MC + "/" + Installer.MC + ".jar").toString());

    List<String> cmd = new ArrayList<>();
    cmd.add(javaExe.toString());
    cmd.add("-Xmx" + Prefs.memory());
    cmd.add("-XX:+UseG1GC");
    cmd.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
    cmd.add("-Dfml.ignorePatchDiscrepancies=true");
    cmd.add("-Dminecraft.launcher.brand=welvotix");
    // URL de l'API transmise au jeu.
    cmd.add("-Dprisoncraft.api=" + Prefs.apiBase());
    cmd.add("-Djava.library.path=" + natives);
    cmd.add("-cp");
    // Semicolon is the Windows classpath separator.
    cmd.add(String.join(";", classpath));
    cmd.add(forge.get("mainClass").getAsString());

    String args = forge.get("minecraftArguments").getAsString();
    String[][] vars = {
      {"${auth_player_name}", username},
      {"${version_name}", Installer.FORGE_ID},
      {"${game_directory}", runDir.toString()},
      {"${assets_root}", root.resolve("assets").toString()},
      {"${assets_index_name}", vanilla.getAsJsonObject("assetIndex").get("id").getAsString()},
      {"${auth_uuid}", uuid},
      {"${auth_access_token}", "0"},
      {"${user_type}", "legacy"},
      {"${user_properties}", "{}"},
      {"${version_type}", "release"}
    };
    // Plain text substitution: for example, "--username ${auth_player_name}" with user Steve
    // becomes "--username Steve". The result is then split on single spaces, dropping empty
    // tokens.
    for (String[] v : vars) args = args.replace(v[0], v[1]);
    for (String a : args.split(" ")) if (!a.isEmpty()) cmd.add(a);

    Files.createDirectories(runDir);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.directory(runDir.toFile());
    // The session token reaches the game through the environment, not the command line.
    pb.environment().put("WELVOTIX_TOKEN", gameToken);
    pb.redirectErrorStream(true);
    // stderr is merged into stdout, and both go to launcher.log, which is replaced on each launch.
    pb.redirectOutput(runDir.resolve("launcher.log").toFile());
    return pb.start();
  }

  /**
   * Entries are flattened to their bare file name in dir; directories, META-INF content and an
   * absent jar are skipped.
   */
  private void extractNatives(Path jar, Path dir) throws IOException {
    if (!Files.isRegularFile(jar)) return;
    try (ZipFile zip = new ZipFile(jar.toFile())) {
      Enumeration<? extends ZipEntry> en = zip.entries();
      while (en.hasMoreElements()) {
        ZipEntry e = en.nextElement();
        if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
        Path out = dir.resolve(Path.of(e.getName()).getFileName());
        // A file of matching size is left as is, so later launches only write what changed.
        if (Files.isRegularFile(out) && Files.size(out) == e.getSize()) continue;
        try (InputStream in = zip.getInputStream(e)) {
          Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }
}

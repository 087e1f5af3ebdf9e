// Stand-in for the game's download servers: Mojang's hosts (version manifest, version JSON, client,
// libraries, asset index and objects), Forge's maven (the installer) and the library mirrors of
// Installer. Not the real servers: one HTTPS server on 127.0.0.1 that serves a small game it makes at
// start, with every SHA-1 computed from the bytes it serves; anything else is a 404. Its certificate,
// made with keytool on first start, names each host. The launcher reaches it through
// -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore, which it prints at start.
// Usage (as root for port 443): java stubs/Downloads.java [state dir, default stubs/.downloads] [port, default 443]

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Downloads {

  static final List<String> HOSTS = List.of("piston-meta.mojang.com", "piston-data.mojang.com",
      "launchermeta.mojang.com", "libraries.minecraft.net", "resources.download.minecraft.net",
      "maven.minecraftforge.net", "repo1.maven.org");
  static final String PASSWORD = "welvotix";
  static final String FORGE = "1.12.2-14.23.5.2847";
  /** "host/path" -> bytes served. */
  static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    Path dir = Path.of(args.length > 0 ? args[0] : "stubs/.downloads").toAbsolutePath();
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
    Files.createDirectories(dir);
    Path keystore = dir.resolve("server.p12"), truststore = dir.resolve("truststore.p12"), hosts = dir.resolve("hosts");
    if (!Files.exists(keystore)) {
      keytool("-genkeypair", "-alias", "downloads", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=downloads stand-in", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
          "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
      keytool("-exportcert", "-alias", "downloads", "-keystore", keystore.toString(), "-storepass", PASSWORD,
          "-file", dir.resolve("server.cer").toString());
      keytool("-importcert", "-noprompt", "-alias", "downloads", "-file", dir.resolve("server.cer").toString(),
          "-keystore", truststore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }
    Files.writeString(hosts, "127.0.0.1 " + String.join(" ", HOSTS) + "\n");
    makeGame();

    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, PASSWORD.toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.createContext("/", x -> {
      String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      byte[] body = FILES.get(host + x.getRequestURI().getPath());
      System.out.println(x.getRequestMethod() + " https://" + host + x.getRequestURI().getPath() + " -> " + (body == null ? 404 : 200));
      // The Host header, with any port removed, picks the file, so this one loopback server
      // answers for all the listed hosts. The real hosts present certificates from a public
      // authority, while this one's is self-signed and only the printed trust store accepts it.
      x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) x.getResponseBody().write(body);
      x.close();
    });
    server.start();
    System.out.println("Download servers stand-in on https://127.0.0.1:" + port + " for " + HOSTS);
    System.out.println("JAVA_TOOL_OPTIONS=\"-Djdk.net.hosts.file=" + hosts + " -Djavax.net.ssl.trustStore=" + truststore
        + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + "\"");
  }

  static void keytool(String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
    cmd.addAll(List.of(args));
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed: " + args[0]);
  }

  // ── The small game ───────────────────────────────────────────────────────

  /** Serves bytes at an https URL; returns their SHA-1. */
  static String put(String url, byte[] bytes) throws Exception {
    FILES.put(url.substring("https://".length()), bytes);
    return sha1(bytes);
  }

  static String sha1(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
  }

  static byte[] text(String s) { return s.getBytes(StandardCharsets.UTF_8); }

  static byte[] zip(Map<String, byte[]> entries) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (var e : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(e.getKey()));
        zip.write(e.getValue());
      }
    }
    return out.toByteArray();
  }

  static byte[] jar(String name) throws IOException {
    // Each artifact is a zip holding one text entry, unlike the real jars, which carry compiled
    // classes, so none of the SHA-1 values match the real files'.
    return zip(Map.of("stand-in/" + name + ".txt", text("Stand-in content of " + name + ", not the real file.\n")));
  }

  /** A library artifact served from libraries.minecraft.net: its "downloads" object. */
  static String artifact(String path, byte[] bytes) throws Exception {
    String url = "https://libraries.minecraft.net/" + path;
    return "{\"path\":\"" + path + "\",\"url\":\"" + url + "\",\"sha1\":\"" + put(url, bytes) + "\",\"size\":" + bytes.length + "}";
  }

  static void makeGame() throws Exception {
    String os = System.getProperty("os.name", "").toLowerCase();
    os = os.contains("win") ? "windows" : os.contains("mac") ? "osx" : "linux";

    // Vanilla 1.12.2: client, three libraries (one disallowed on this OS, one with natives), assets.
    String client = put("https://piston-data.mojang.com/v1/objects/client/client.jar", jar("client"));
    Map<String, String> objects = new LinkedHashMap<>();
    objects.put("minecraft/lang/fr_fr.lang", "menu.singleplayer=Solo\n");
    objects.put("minecraft/sounds.json", "{}\n");
    StringBuilder index = new StringBuilder();
    for (var o : objects.entrySet()) {
      byte[] b = text(o.getValue());
      String hash = sha1(b);
      put("https://resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, b);
      index.append(index.length() == 0 ? "" : ",").append("\"").append(o.getKey())
          .append("\":{\"hash\":\"").append(hash).append("\",\"size\":").append(b.length).append("}");
    }
    byte[] indexJson = text("{\"objects\":{" + index + "}}");
    String indexUrl = "https://launchermeta.mojang.com/v1/packages/index/1.12.json";
    String indexSha = put(indexUrl, indexJson);
    String lwjgl = "org/lwjgl/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-natives-";
    String version = "{\"id\":\"1.12.2\",\"type\":\"release\",\"mainClass\":\"net.minecraft.client.main.Main\","
        + "\"downloads\":{\"client\":{\"url\":\"https://piston-data.mojang.com/v1/objects/client/client.jar\",\"sha1\":\"" + client + "\"}},"
        + "\"assetIndex\":{\"id\":\"1.12\",\"url\":\"" + indexUrl + "\",\"sha1\":\"" + indexSha + "\",\"size\":" + indexJson.length + "},"
        + "\"libraries\":["
        + "{\"name\":\"com.mojang:patchy:1.1\",\"downloads\":{\"artifact\":" + artifact("com/mojang/patchy/1.1/patchy-1.1.jar", jar("patchy")) + "}},"
        + "{\"name\":\"com.example:not-on-" + os + ":1.0\",\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + os + "\"}}],"
        + "\"downloads\":{\"artifact\":" + artifact("com/example/not-on-" + os + "/1.0/not-on-" + os + "-1.0.jar", jar("not-on-" + os)) + "}},"
        + "{\"name\":\"org.lwjgl.lwjgl:lwjgl-platform:2.9.4\",\"natives\":{\"linux\":\"natives-linux\",\"windows\":\"natives-windows\",\"osx\":\"natives-osx\"},"
        + "\"downloads\":{\"classifiers\":{"
        + "\"natives-linux\":" + artifact(lwjgl + "linux.jar", zip(Map.of("liblwjgl.so", text("stand-in native\n")))) + ","
        + "\"natives-windows\":" + artifact(lwjgl + "windows.jar", zip(Map.of("lwjgl.dll", text("stand-in native\n")))) + ","
        + "\"natives-osx\":" + artifact(lwjgl + "osx.jar", zip(Map.of("liblwjgl.dylib", text("stand-in native\n")))) + "}}}"
        + "]}";
    String versionUrl = "https://piston-meta.mojang.com/v1/packages/version/1.12.2.json";
    String versionSha = put(versionUrl, text(version));
    put("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json", text("{\"latest\":{\"release\":\"1.12.2\"},\"versions\":["
        + "{\"id\":\"1.12.2\",\"type\":\"release\",\"url\":\"" + versionUrl + "\",\"sha1\":\"" + versionSha + "\"}]}"));

    // Forge: the installer (install_profile.json + universal jar) and its libraries, on their repositories.
    String profile = "{\"install\":{\"path\":\"net.minecraftforge:forge:" + FORGE + "\",\"filePath\":\"forge-" + FORGE + "-universal.jar\"},"
        + "\"versionInfo\":{\"id\":\"1.12.2-forge-14.23.5.2847\",\"inheritsFrom\":\"1.12.2\",\"mainClass\":\"net.minecraft.launchwrapper.Launch\","
        + "\"minecraftArguments\":\"--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory} --assetsDir ${assets_root}"
        + " --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token} --userType ${user_type}"
        + " --tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker --versionType Forge\","
        + "\"libraries\":["
        + "{\"name\":\"net.minecraftforge:forge:" + FORGE + "\",\"url\":\"https://maven.minecraftforge.net/\"},"
        + "{\"name\":\"net.minecraft:launchwrapper:1.12\",\"serverreq\":true},"
        + "{\"name\":\"org.ow2.asm:asm-all:5.2\",\"url\":\"http://maven.minecraftforge.net/\"},"
        + "{\"name\":\"java3d:vecmath:1.5.2\",\"clientreq\":true,\"serverreq\":true},"
        + "{\"name\":\"lzma:lzma:0.0.1\",\"serverreq\":true,\"clientreq\":false}"
        + "]}}";
    // This installer holds only `install_profile.json` and the universal jar, while the real Forge
    // installer jar also carries the installer's own classes.
    put("https://maven.minecraftforge.net/net/minecraftforge/forge/" + FORGE + "/forge-" + FORGE + "-installer.jar",
        zip(Map.of("install_profile.json", text(profile), "forge-" + FORGE + "-universal.jar", jar("forge-universal"))));
    put("https://libraries.minecraft.net/net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar", jar("launchwrapper"));
    put("https://maven.minecraftforge.net/org/ow2/asm/asm-all/5.2/asm-all-5.2.jar", jar("asm-all"));
    put("https://repo1.maven.org/maven2/java3d/vecmath/1.5.2/vecmath-1.5.2.jar", jar("vecmath"));
  }
}

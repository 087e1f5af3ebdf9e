/*
 * Downloads JSON documents and files through one shared HTTP client that follows redirects, gives
 * up connecting after 10 seconds and waits at most 2 minutes per request. download streams into a
 * temporary ".part" file beside the target and checks the status and SHA-1 on that file. Only then
 * does it move the file over dest, so dest only ever receives a complete body that passed the
 * check. sha1 serves both the skip test before fetching and the check after it.
 */
package fr.welvotix.launcher;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;

/** Téléchargements de l'installateur (java.net.http), vérifiés par SHA-1. */
final class Http {

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

    private Http() {}

    /** GET d'un objet JSON. IOException si le code n'est pas 200. */
    static JsonObject json(String url) throws IOException, InterruptedException {
        HttpResponse<String> res = CLIENT.send(request(url), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Only 200 counts as success; any other final status, reached after redirects, becomes an
        // IOException naming the URL.
        if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode() + " : " + url);
        return Json.parse(res.body());
    }

    /** Télécharge {@code url} vers {@code dest}, sauf si le fichier est déjà là et conforme au SHA-1 (null = présence suffit). */
    static void download(String url, Path dest, String sha1) throws IOException, InterruptedException {
        // Skip rule: a regular file already at dest needs no request when no hash is expected, or
        // when its hash matches case-insensitively.
        if (Files.isRegularFile(dest) && (sha1 == null || sha1.equalsIgnoreCase(sha1(dest)))) return;
        Path dir = Files.createDirectories(dest.toAbsolutePath().getParent());
        // Created in the destination's own directory so the final move stays on one file system;
        // the file name is the prefix, e.g. "file.jar…part".
        Path tmp = Files.createTempFile(dir, dest.getFileName().toString(), ".part");
        try {
            HttpResponse<Path> res = CLIENT.send(request(url), HttpResponse.BodyHandlers.ofFile(tmp));
            if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode() + " : " + url);
            if (sha1 != null && !sha1.equalsIgnoreCase(sha1(tmp))) throw new IOException("SHA-1 invalide : " + url);
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move tmp is gone and this does nothing; on a bad status or hash
            // it removes the partial file.
            Files.deleteIfExists(tmp);
        }
    }

    /** SHA-1 d'un fichier, en hexadécimal minuscule. */
    static String sha1(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            // Lowercase, 40 hex digits; callers compare case-insensitively.
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(2)).GET().build();
    }
}

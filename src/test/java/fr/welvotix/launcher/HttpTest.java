/*
 * Covers Http.download's hash refusal, skip-when-present rule and status handling, plus Http.json
 * on a 404.
 */
package fr.welvotix.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class HttpTest {

  @TempDir Path home;

  @Test
  void downloadSkipsChecksAndRefuses() throws Exception {
    AtomicInteger hits = new AtomicInteger();
    try (TestServer s = new TestServer(home)) {
      // Counts real downloads, so the skips can be proved.
      s.on("/file", x -> { hits.incrementAndGet(); TestServer.send(x, 200, "contenu"); });
      s.on("/missing", 404, "");
      Path dest = home.resolve("a/b/file.jar");
      // Not the hash of the served body, so the first download must fail.
      String sha = "f8e4b3cc75b0b2c2b5c8ce0e1ddb1c7b0bb1d2f1";

      IOException bad = assertThrows(IOException.class, () -> Http.download(s.url + "/file", dest, sha));
      assertTrue(bad.getMessage().contains("SHA-1"));
      assertFalse(Files.exists(dest));

      Http.download(s.url + "/file", dest, null);
      assertEquals("contenu", Files.readString(dest));
      String real = Http.sha1(dest);
      assertEquals(real.toLowerCase(), real);
      // Hex case is ignored, and a file already present with a matching or unspecified hash is not
      // fetched again.
      Http.download(s.url + "/file", dest, real.toUpperCase());
      Http.download(s.url + "/file", dest, null);
      // Only the failed first call and the unverified second one reached the server.
      assertEquals(2, hits.get());

      assertThrows(IOException.class, () -> Http.download(s.url + "/missing", home.resolve("m.jar"), null));
      // A 404 leaves no file at dest.
      assertFalse(Files.exists(home.resolve("m.jar")));
      assertThrows(IOException.class, () -> Http.json(s.url + "/missing"));
    }
  }
}

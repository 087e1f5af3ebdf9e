/*
 * Tests Libs' rule evaluation, native classifier choice and Maven-style path mapping on whatever
 * system runs the tests.
 */
package fr.welvotix.launcher;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LibsTest {

  /**
   * Mirrors Libs' own detection, so the expectations hold on any system.
   */
  private static final String OS = System.getProperty("os.name").toLowerCase().contains("win") ? "windows"
      : System.getProperty("os.name").toLowerCase().contains("mac") ? "osx" : "linux";
  /**
   * Always a system other than OS.
   */
  private static final String OTHER = OS.equals("osx") ? "linux" : "osx";

  private static JsonObject lib(String json) { return Json.parse(json); }

  @Test
  void rulesLetTheLastMatchingOneDecide() {
    assertTrue(Libs.allowed(lib("{}")));
    // A disallow for another system does not match, so the earlier allow stands.
    assertTrue(Libs.allowed(lib("{\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + OTHER + "\"}}]}")));
    assertFalse(Libs.allowed(lib("{\"rules\":[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"" + OS + "\"}}]}")));
    // The only rule does not match, so the default false remains.
    assertFalse(Libs.allowed(lib("{\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"" + OTHER + "\"}}]}")));
    // The later matching allow overrides the unconditional disallow.
    assertTrue(Libs.allowed(lib("{\"rules\":[{\"action\":\"disallow\"},{\"action\":\"allow\",\"os\":{\"name\":\"" + OS + "\"}}]}")));
  }

  @Test
  void nativesFollowTheOsAndArch() {
    String arch = System.getProperty("os.arch").contains("64") ? "64" : "32";
    // "${arch}" becomes 64 or 32, depending on os.arch.
    assertEquals("natives-" + arch, Libs.nativeClassifier(lib("{\"natives\":{\"" + OS + "\":\"natives-${arch}\"}}")));
    assertNull(Libs.nativeClassifier(lib("{\"natives\":{\"" + OTHER + "\":\"natives-x\"}}")));
    assertNull(Libs.nativeClassifier(lib("{}")));
  }

  @Test
  void pathsMapMavenNames() {
    assertEquals("org/lwjgl/lwjgl/lwjgl/2.9.4/lwjgl-2.9.4.jar", Libs.path("org.lwjgl.lwjgl:lwjgl:2.9.4", null));
    assertEquals("a/b/c/2/c-2-natives-linux.jar", Libs.path("a.b:c:2", "natives-linux"));
    // The fourth name part is the classifier when none is passed; an explicit one wins, as in the
    // next line.
    assertEquals("a/c/2/c-2-extra.jar", Libs.path("a:c:2:extra", null));
    assertEquals("a/c/2/c-2-natives.jar", Libs.path("a:c:2:extra", "natives"));
  }
}

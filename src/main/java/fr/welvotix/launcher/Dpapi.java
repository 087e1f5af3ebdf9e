package fr.welvotix.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Chiffrement DPAPI du mot de passe sauvegardé : jamais stocké en clair. On passe le mot de
 * passe via STDIN (jamais en argument de ligne de commande, invisible dans la liste des processus) et
 * on lit le résultat sur STDOUT. Portée CurrentUser = lié au compte Windows : un autre compte de
 * la machine ne peut pas déchiffrer.
 */
final class Dpapi {

  /**
   * The script trims its input, so leading and trailing whitespace of the password is not
   * preserved.
   */
  private static final String PROTECT =
      "Add-Type -AssemblyName System.Security; $t=[Console]::In.ReadToEnd().Trim();"
      + "[Convert]::ToBase64String([Security.Cryptography.ProtectedData]::Protect(["
      + "Text.Encoding]::UTF8.GetBytes($t),$null,'CurrentUser'))";

  private static final String UNPROTECT =
      "Add-Type -AssemblyName System.Security; $t=[Console]::In.ReadToEnd().Trim();"
      + "[Text.Encoding]::UTF8.GetString([Security.Cryptography.ProtectedData]::Unprotect("
      + "[Convert]::FromBase64String($t),$null,'CurrentUser'))";

  private Dpapi() {}

  /** Chiffre {@code plain} -> Base64 lié au compte Windows courant. Renvoie null en cas d'échec. */
  static String protect(String plain) { return run(PROTECT, plain); }

  /** Déchiffre le Base64 produit par {@link #protect} -> texte clair, ou null si impossible. */
  static String unprotect(String secret) { return run(UNPROTECT, secret); }

  private static String run(String script, String input) {
    try {
      // The secret reaches PowerShell only through stdin; the command line carries only the
      // script.
      Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
          .redirectErrorStream(false).start();
      p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
      // Closing stdin ends ReadToEnd in the script. Without this, the process would wait for more
      // input.
      p.getOutputStream().close();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      // A non-zero exit code or empty output both yield null. The trim drops the newline
      // PowerShell appends.
      return p.waitFor() == 0 && !out.isEmpty() ? out : null;
    } catch (IOException | InterruptedException e) {
      return null;
    }
  }
}

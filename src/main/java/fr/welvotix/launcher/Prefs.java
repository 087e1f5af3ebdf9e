package fr.welvotix.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Préférences du lanceur. Supporte la multi-connexion : jusqu'à 2 comptes
 *  (3 si un compte VIP est présent). */
final class Prefs {

    private static final Properties P = new Properties();
    private static Path file =
            Path.of(System.getProperty("user.home"), ".welvotix-launcher.properties");
    /** Profil d'instance : "" = principal ; sinon dossier profiles/<profil>. */
    private static String profile = "";

    private static final class Entry {
        String username, display, token = ""; boolean vip;
    }
    record Acc(String username, String display, boolean vip) {}
    private static final List<Entry> ACCS = new ArrayList<>();
    private static String active = "";

    private Prefs() {}

    /** Fixe le profil d'instance et recharge ses préférences. */
    static void configure(String p) {
        profile = p == null ? "" : p.replaceAll("[^A-Za-z0-9_-]", "");
        file = Path.of(System.getProperty("user.home"),
                profile.isEmpty() ? ".welvotix-launcher.properties" : ".welvotix-launcher-" + profile + ".properties");
        P.clear();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            P.load(r);
        } catch (IOException ignored) {}
        loadAccounts();
    }

    /** Dossier du jeu (réglage gameDir, sinon APPDATA/WelvoTix). */
    static Path gameDir() {
        String custom = P.getProperty("gameDir", "");
        if (!custom.isEmpty()) return Path.of(custom);
        String appdata = System.getenv("APPDATA");
        return Path.of(appdata != null ? appdata : System.getProperty("user.home"), "WelvoTix");
    }

    /** Dossier de cette instance (racine, ou profiles/<profil> sous un profil d'instance). */
    static Path runDir() {
        return profile.isEmpty() ? gameDir() : gameDir().resolve("profiles").resolve(profile);
    }

    // ── Session (compte actif) ──────────────────────────────────────────────

    static String username() { return active; }
    static String token() { Entry e = find(active); return e == null ? "" : e.token; }
    private static Entry find(String username) {
        for (Entry e : ACCS) if (e.username.equalsIgnoreCase(username)) return e;
        return null;
    }

    /** Comptes connectés, pour le sélecteur. */
    static List<Acc> accounts() {
        List<Acc> out = new ArrayList<>();
        for (Entry e : ACCS) out.add(new Acc(e.username,
                e.display.isEmpty() ? e.username.replace('_', ' ') : e.display, e.vip));
        return out;
    }

    /** Limite selon les comptes connectés (3 si un VIP est là ou se connecte). */
    static int maxAccounts(boolean newOneVip) {
        boolean vip = newOneVip;
        for (Entry e : ACCS) vip |= e.vip;
        return vip ? 3 : 2;
    }
    static int maxAccounts() { return maxAccounts(false); }

    /** Charge les comptes (liste indexée, ou ancienne forme à compte unique). */
    private static void loadAccounts() {
        ACCS.clear();
        int n = 0;
        try { n = Integer.parseInt(P.getProperty("accounts", "0")); } catch (NumberFormatException ignored) {}
        for (int i = 0; i < n && i < 10; i++) {
            Entry e = new Entry();
            e.username = P.getProperty("acc." + i + ".username", "");
            e.display = P.getProperty("acc." + i + ".display", "");
            e.vip = Boolean.parseBoolean(P.getProperty("acc." + i + ".vip", "false"));
            String sec = P.getProperty("acc." + i + ".token", "");
            String t = sec.isEmpty() ? null : Dpapi.unprotect(sec);
            if (!e.username.isEmpty() && t != null) { e.token = t; ACCS.add(e); }
        }
        // Migration forme unique → tableau (seulement si aucun compte valide ci-dessus).
        String oldName = P.getProperty("username", "");
        if (ACCS.isEmpty() && !oldName.isEmpty()) {
            String sec = P.getProperty("tokenSecure", "");
            String t = !sec.isEmpty() ? Dpapi.unprotect(sec) : P.getProperty("token", "");
            if (t != null && !t.isEmpty()) {
                Entry e = new Entry(); e.username = oldName; e.display = ""; e.token = t; ACCS.add(e);
            }
        }
        // Nettoie toujours les anciennes formes, même si aucune n'a pu être repêchée.
        P.remove("username"); P.remove("tokenSecure"); P.remove("token");
        active = P.getProperty("active", "");
        if (find(active) == null) active = ACCS.isEmpty() ? "" : ACCS.get(0).username;
        persist();
    }

    /** Réécrit la liste des comptes (jetons protégés via DPAPI). */
    private static void persist() {
        for (int i = 0; i < 10; i++) {
            P.remove("acc." + i + ".username"); P.remove("acc." + i + ".display");
            P.remove("acc." + i + ".vip"); P.remove("acc." + i + ".token");
        }
        P.setProperty("accounts", String.valueOf(ACCS.size()));
        P.setProperty("active", active);
        for (int i = 0; i < ACCS.size(); i++) {
            Entry e = ACCS.get(i);
            P.setProperty("acc." + i + ".username", e.username);
            P.setProperty("acc." + i + ".display", e.display);
            P.setProperty("acc." + i + ".vip", String.valueOf(e.vip));
            String sec = Dpapi.protect(e.token);
            if (sec != null) P.setProperty("acc." + i + ".token", sec);
        }
        save();
    }

    /** Mémorise ou met à jour le compte connecté et le rend actif. */
    static void setSession(String newToken, String username, String display, boolean vip) {
        Entry e = find(username);
        if (e == null) { e = new Entry(); e.username = username; ACCS.add(e); }
        e.token = newToken;
        e.display = display == null ? "" : display;
        e.vip = vip;
        active = e.username;
        persist();
    }

    /** Bascule le compte actif (sélecteur multi-connexion). */
    static void select(String username) {
        Entry e = find(username);
        if (e == null) return;
        active = e.username;
        persist();
    }

    /** Marque un compte VIP ou non. */
    static void setVip(String username, boolean vip) {
        Entry e = find(username);
        if (e != null && e.vip != vip) { e.vip = vip; persist(); }
    }

    /** Déconnecte un compte. */
    static void removeAccount(String username) {
        Entry e = find(username);
        if (e == null) return;
        ACCS.remove(e);
        if (active.equalsIgnoreCase(username)) active = ACCS.isEmpty() ? "" : ACCS.get(0).username;
        persist();
    }

    /** Oublie le compte actif. */
    static void clearSession() { removeAccount(active); }

    // ── Multi-instance : un dossier par compte, accepté si pas déjà en jeu ──

    /** true si un jeu tourne déjà dans ce dossier (PID encore vivant). */
    static boolean inUse(Path dir) {
        try {
            Path f = dir.resolve("game.pid");
            return Files.isRegularFile(f)
                    && ProcessHandle.of(Long.parseLong(Files.readString(f).trim()))
                        .map(ProcessHandle::isAlive).orElse(false);
        } catch (Exception e) { return false; }
    }

    /** Tous les dossiers de jeu connus (racine ou un profil par compte), sans doublons, libres. */
    static List<Path> allRunDirs() {
        List<Path> out = new ArrayList<>();
        for (Entry e : ACCS) {
            Path p = runDirFor(e.username);
            if (!out.contains(p)) out.add(p);
        }
        Path main = ACCS.isEmpty() ? runDir() : runDirFor(active);
        if (!out.contains(main)) out.add(main);
        out.removeIf(Prefs::inUse);
        return out;
    }

    /** Dossier du jeu pour un compte : 1er compte = dossier principal,
     *  les suivants = leur dossier sous profiles/. Un profil d'instance garde son dossier unique. */
    static Path runDirFor(String username) {
        if (!profile.isEmpty()) return runDir();
        int index = -1;
        for (int i = 0; i < ACCS.size(); i++) if (ACCS.get(i).username.equalsIgnoreCase(username)) index = i;
        if (index <= 0) return gameDir();
        return gameDir().resolve("profiles").resolve(username.replaceAll("[^A-Za-z0-9_-]", ""));
    }

    /** API intégrée lue dans /defaults.properties ; repli sur l'adresse locale
     *  si la valeur est absente ou non substituée. */
    private static String builtInApi() {
        try (InputStream in = Prefs.class.getResourceAsStream("/defaults.properties")) {
            if (in != null) {
                Properties d = new Properties();
                d.load(in);
                String v = d.getProperty("api", "").trim();
                if (!v.isEmpty() && !v.contains("${")) return v;
            }
        } catch (IOException ignored) {}
        return "http://127.0.0.1:3000";
    }

    static String apiBase() {
        String v = P.getProperty("api");
        String base = (v == null || v.equals("http://127.0.0.1:3000")) ? builtInApi() : v;
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /** Indique si la modale Discord doit s'afficher (oui par défaut). */
    static boolean discordShown() { return Boolean.parseBoolean(P.getProperty("discordShown", "true")); }
    static void setDiscordShown(boolean v) { P.setProperty("discordShown", String.valueOf(v)); save(); }

    /** Chemin Java configuré (vide si non défini). */
    static String java() { return P.getProperty("java", ""); }

    // ── Options ─────────────────────────────────────────────────────────────

    static String memory() { return P.getProperty("memory", "4G"); }

    /** Quitter le launcher à l'ouverture du jeu (défaut : non). */
    static boolean closeOnLaunch() { return Boolean.parseBoolean(P.getProperty("closeOnLaunch", "false")); }
    static void setCloseOnLaunch(boolean v) { P.setProperty("closeOnLaunch", String.valueOf(v)); save(); }
    static void setMemory(String m) { P.setProperty("memory", m); save(); }

    /** Empreinte des mods connue comme installée pour ce dossier (sync inutile si celle du serveur est identique). */
    static String modsSig(Path dir) { return P.getProperty("modsSig." + dir.toString(), ""); }
    static void setModsSig(Path dir, String sig) { P.setProperty("modsSig." + dir.toString(), sig); save(); }

    private static void save() {
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            if (!P.containsKey("memory")) P.setProperty("memory", memory());
            P.store(w, "WelvoTix launcher");
        } catch (IOException ignored) {}
    }
}

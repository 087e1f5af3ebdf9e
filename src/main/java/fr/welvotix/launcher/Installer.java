/*
 * Installs or updates a Minecraft 1.12.2 game with Forge and a mod set listed by the launcher's
 * API. install runs three stages in a fixed order: vanilla files, then Forge files, then mods.
 * Each stage reports into its own slice of one 0–1 progress bar through range. Each stage builds a
 * list of download jobs and hands it to runAll, which runs them on eight threads and rethrows a
 * failure. Game files live under root, while mods and the stored mod signature are tied to runDir;
 * modsOutdated lets a caller count pending mod work without downloading anything.
 */
package fr.welvotix.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Installation/mise à jour modpack : vanilla + Forge + sync mods. */
final class Installer {

    /**
     * FORGE_ID names the version folder and its JSON, for example "1.12.2-forge-14.23.5.2847".
     * FORGE_FULL, "1.12.2-14.23.5.2847", is the Maven version used in the library and installer
     * paths.
     */
    static final String MC = "1.12.2", FORGE_BUILD = "14.23.5.2847";
    static final String FORGE_ID = MC + "-forge-" + FORGE_BUILD;
    private static final String FORGE_FULL = MC + "-" + FORGE_BUILD;

    /** Miroirs de secours pour les librairies. */
    private static final String[] LIB_REPOS = {
            "https://libraries.minecraft.net/",
            "https://maven.minecraftforge.net/",
            "https://repo1.maven.org/maven2/",
    };

    /**
     * runAll calls this from worker threads, so an implementation may run on threads other than
     * the caller of install, and calls can arrive concurrently.
     */
    interface Progress { void update(double fraction, String label); }

    private final Path root, runDir;
    private final Api api;

    Installer(Path root, Path runDir, Api api) {
        this.root = root;
        this.runDir = runDir;
        this.api = api;
    }

    /** Vanilla, puis Forge, puis synchronisation des mods. */
    void install(Progress p) throws Exception {
        p.update(0, "Vérification de Minecraft " + MC + "…");
        // The slices are vanilla 0–0.60, Forge 0.60–0.70 and mods 0.70–1; the JSON returned by
        // ensureVanilla is not used here.
        ensureVanilla(range(p, 0.00, 0.60));
        p.update(0.60, "Vérification de Forge…");
        ensureForge(range(p, 0.60, 0.70));
        p.update(0.70, "Mise à jour des mods…");
        syncMods(range(p, 0.70, 1.00));
        p.update(1, "Prêt");
    }

    private static Progress range(Progress p, double from, double to) {
        // Maps a stage-local fraction into the slice and clamps it first. For example, from 0.60
        // to 0.70 with f = 0.5 gives 0.65, and f = 1.5 is clamped to 1, giving 0.70.
        return (f, label) -> p.update(from + (to - from) * Math.max(0, Math.min(1, f)), label);
    }

    // ── Vanilla ─────────────────────────────────────────────────────────────

    private JsonObject ensureVanilla(Progress p) throws Exception {
        Path json = root.resolve("versions/" + MC + "/" + MC + ".json");
        // The version manifest is fetched only when the version JSON is absent; an existing JSON
        // is reused as it is.
        if (!Files.isRegularFile(json)) {
            var manifest = Http.json("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");
            String url = null, sha = null;
            // The loop does not break, so if several entries shared the id, the last one would
            // win.
            for (var el : manifest.getAsJsonArray("versions")) {
                var v = el.getAsJsonObject();
                if (MC.equals(v.get("id").getAsString())) {
                    url = v.get("url").getAsString();
                    sha = v.get("sha1").getAsString();
                }
            }
            if (url == null) throw new IOException("Minecraft " + MC + " introuvable chez Mojang.");
            Http.download(url, json, sha);
        }
        JsonObject v = Json.read(json);
        List<Callable<Void>> jobs = new ArrayList<>();

        var client = v.getAsJsonObject("downloads").getAsJsonObject("client");
        // The client jar is queued with the other jobs rather than downloaded here, so it counts
        // toward the same progress total.
        jobs.add(() -> {
            Http.download(client.get("url").getAsString(),
                    root.resolve("versions/" + MC + "/" + MC + ".jar"),
                    client.get("sha1").getAsString());
            return null;
        });

        for (var el : v.getAsJsonArray("libraries")) {
            var lib = el.getAsJsonObject();
            // Libraries rejected by Libs.allowed, or lacking a downloads block, are skipped. A
            // library can queue both its artifact and the native classifier jar that
            // Libs.nativeClassifier selects.
            if (!Libs.allowed(lib)) continue;
            var dl = lib.has("downloads") ? lib.getAsJsonObject("downloads") : null;
            if (dl == null) continue;
            if (dl.has("artifact")) jobs.add(libJob(dl.getAsJsonObject("artifact")));
            String nk = Libs.nativeClassifier(lib);
            if (nk != null && dl.has("classifiers") && dl.getAsJsonObject("classifiers").has(nk)) {
                jobs.add(libJob(dl.getAsJsonObject("classifiers").getAsJsonObject(nk)));
            }
        }

        var idx = v.getAsJsonObject("assetIndex");
        Path indexFile = root.resolve("assets/indexes/" + idx.get("id").getAsString() + ".json");
        // The asset index is downloaded synchronously, because its object list must be read before
        // the asset jobs can be queued.
        Http.download(idx.get("url").getAsString(), indexFile, idx.get("sha1").getAsString());
        for (var e : Json.read(indexFile).getAsJsonObject("objects").entrySet()) {
            String hash = e.getValue().getAsJsonObject().get("hash").getAsString();
            // Objects are stored and fetched under a folder named by the first two hash
            // characters, e.g. hash "ab12…" goes to assets/objects/ab/ab12…. No expected SHA-1 is
            // passed for these downloads.
            String prefix = hash.substring(0, 2);
            jobs.add(() -> {
                Http.download("https://resources.download.minecraft.net/" + prefix + "/" + hash,
                        root.resolve("assets/objects/" + prefix + "/" + hash), null);
                return null;
            });
        }
        runAll(jobs, p, "Téléchargement de Minecraft");
        return v;
    }

    private Callable<Void> libJob(JsonObject artifact) {
        return () -> {
            // The artifact path comes from the version JSON and goes through inside, so a value
            // such as "../x" cannot place a file outside libraries.
            Http.download(artifact.get("url").getAsString(),
                    inside(root.resolve("libraries"), artifact.get("path").getAsString()),
                    artifact.get("sha1").getAsString());
            return null;
        };
    }

    /** Résout un nom relatif sous un dossier, sans en sortir. */
    private static Path inside(Path base, String name) throws IOException {
        // Both paths are compared in normalized absolute form. A name that resolves to the base
        // itself (e.g. "") or escapes it (e.g. "../evil.jar" under /g/mods gives /g/evil.jar)
        // throws. The un-normalized base.resolve(name) is returned.
        Path b = base.toAbsolutePath().normalize();
        Path f = b.resolve(name).normalize();
        if (f.equals(b) || !f.startsWith(b)) throw new IOException("Chemin invalide : " + name);
        return base.resolve(name);
    }

    // ── Forge (extrait de l'installateur officiel) ──────────────────────────

    private void ensureForge(Progress p) throws Exception {
        Path versionJson = root.resolve("versions/" + FORGE_ID + "/" + FORGE_ID + ".json");
        Path universalJar = root.resolve("libraries/net/minecraftforge/forge/"
                + FORGE_FULL + "/forge-" + FORGE_FULL + ".jar");
        // Extraction runs if either file is missing and rewrites both. The installer jar is
        // downloaded without an expected checksum.
        if (!Files.isRegularFile(versionJson) || !Files.isRegularFile(universalJar)) {
            Path installer = root.resolve("downloads/forge-" + FORGE_FULL + "-installer.jar");
            Http.download("https://maven.minecraftforge.net/net/minecraftforge/forge/"
                    + FORGE_FULL + "/forge-" + FORGE_FULL + "-installer.jar", installer, null);
            try (ZipFile zip = new ZipFile(installer.toFile())) {
                // The versionInfo object of install_profile.json becomes the Forge version JSON.
                // install.filePath names the universal jar inside the archive, which is copied to
                // its Maven-layout path, replacing any existing file.
                JsonObject profile = Json.parse(read(zip, "install_profile.json"));
                JsonObject vi = profile.getAsJsonObject("versionInfo");
                Files.createDirectories(versionJson.getParent());
                Files.writeString(versionJson, vi.toString(), StandardCharsets.UTF_8);

                String filePath = profile.getAsJsonObject("install").get("filePath").getAsString();
                ZipEntry entry = zip.getEntry(filePath);
                if (entry == null) throw new IOException("Forge : " + filePath + " absent de l'installateur.");
                Files.createDirectories(universalJar.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, universalJar, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        JsonObject v = Json.read(versionJson);
        List<Callable<Void>> jobs = new ArrayList<>();
        for (var el : v.getAsJsonArray("libraries")) {
            var lib = el.getAsJsonObject();
            String name = lib.get("name").getAsString();
            // Libraries without clientreq are treated as needed; only an explicit false skips one.
            if (name.startsWith("net.minecraftforge:forge:")) continue; // Forge lui-même, déjà extrait
            if (lib.has("clientreq") && !lib.get("clientreq").getAsBoolean()) continue; // serveur-only
            // The destination uses the Maven layout derived by Libs.path; fetchLib later derives
            // the same relative path to build each URL.
            Path dest = root.resolve("libraries/" + Libs.path(name, null));
            String preferred = lib.has("url") ? lib.get("url").getAsString() : null;
            jobs.add(() -> { fetchLib(name, dest, preferred); return null; });
        }
        runAll(jobs, p, "Téléchargement de Forge");
    }

    /** Tente le dépôt annoncé par la lib, puis des miroirs publics. */
    private void fetchLib(String name, Path dest, String preferredBase) throws IOException, InterruptedException {
        // An existing non-empty file counts as present without any checksum, so a wrong but
        // non-empty jar is kept.
        if (Files.isRegularFile(dest) && Files.size(dest) > 0) return;
        List<String> bases = new ArrayList<>();
        if (preferredBase != null && !preferredBase.isEmpty()) {
            // Repositories are tried in order: the library's own url, with a trailing slash added,
            // then LIB_REPOS. The first success returns, and the last failure becomes the cause of
            // the thrown exception.
            bases.add(preferredBase.endsWith("/") ? preferredBase : preferredBase + "/");
        }
        for (String r : LIB_REPOS) bases.add(r);
        IOException last = null;
        for (String base : bases) {
            try {
                Http.download(base.replace("http://", "https://") + Libs.path(name, null), dest, null);
                return;
            } catch (IOException e) { last = e; }
        }
        throw new IOException("Bibliothèque introuvable : " + name, last);
    }

    private static String read(ZipFile zip, String entry) throws IOException {
        ZipEntry e = zip.getEntry(entry);
        if (e == null) throw new IOException(entry + " absent de l'archive.");
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Empreinte de la liste de mods (noms et SHA-1 triés). */
    private static String signature(JsonArray mods) {
        // Builds a "name:sha1" string per mod, then sorts and joins them, so manifest order does
        // not matter. For example, entries b:2 and a:1 give "a:1,b:2".
        List<String> sig = new ArrayList<>();
        for (var el : mods) {
            sig.add(el.getAsJsonObject().get("name").getAsString()
                    + ":" + el.getAsJsonObject().get("sha1").getAsString());
        }
        Collections.sort(sig);
        return String.join(",", sig);
    }

    /** Nombre de téléchargements de mods nécessaires maintenant (0 ⇒ à jour). */
    int modsOutdated() throws Exception {
        Path modsDir = runDir.resolve("mods");
        // Unlike syncMods, a failure to reach the API propagates here instead of falling back to
        // local files.
        JsonObject manifest = Http.json(Prefs.apiBase() + "/launcher/mods");
        var mods = manifest.getAsJsonArray("mods");
        String sig = signature(mods);
        // A matching stored signature returns 0 without hashing files, so files changed locally
        // after a successful sync are not detected.
        if (sig.equals(Prefs.modsSig(runDir))) return 0; // rien n'a changé depuis la dernière sync réussie
        List<String> expected = new ArrayList<>();
        int outdated = 0;
        for (var el : mods) {
            JsonObject m = el.getAsJsonObject();
            String name = m.get("name").getAsString();
            expected.add(name);
            Path f = inside(modsDir, name);
            // A missing file or a SHA-1 mismatch (case-insensitive) each counts once. Extra .jar
            // files add to the count below, e.g. two changed mods and one stale jar give 3.
            if (!Files.isRegularFile(f) || !Http.sha1(f).equalsIgnoreCase(m.get("sha1").getAsString())) {
                outdated++;
            }
        }
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> s = Files.list(modsDir)) {
                for (Path f : (Iterable<Path>) s::iterator) {
                    String n = f.getFileName().toString();
                    if (n.endsWith(".jar") && !expected.contains(n)) outdated++; // obsolète à supprimer
                }
            }
        }
        // The signature is stored only when nothing is outdated, so the next call can return early
        // at the check above.
        if (outdated == 0) Prefs.setModsSig(runDir, sig);
        return outdated;
    }

    /** Sync publique des mods. */
    void updateMods(Progress p) throws Exception {
        syncMods(p);
    }

    // ── Mods (sync par manifeste) ───────────────────────────────────────────

    private void syncMods(Progress p) throws Exception {
        Path modsDir = runDir.resolve("mods");
        Files.createDirectories(modsDir);
        JsonArray mods;
        // If the manifest cannot be fetched, any existing .jar in mods is accepted as the current
        // set. Only an empty mods folder turns the failure into an IOException carrying the
        // original error.
        try {
            JsonObject manifest = Http.json(Prefs.apiBase() + "/launcher/mods");
            mods = manifest.getAsJsonArray("mods");
        } catch (Exception e) {
            // Serveur injoignable : on accepte la version locale si elle existe déjà.
            try (Stream<Path> s = Files.list(modsDir)) {
                if (s.anyMatch(f -> f.toString().endsWith(".jar"))) {
                    p.update(1, "Mods : serveur injoignable, version locale utilisée");
                    return;
                }
            }
            throw new IOException("Impossible de récupérer les mods : le serveur ne répond pas.", e);
        }
        List<String> expected = new ArrayList<>();
        List<Callable<Void>> jobs = new ArrayList<>();
        for (var el : mods) {
            JsonObject m = el.getAsJsonObject();
            String name = m.get("name").getAsString();
            // Every name is validated with inside while the jobs are built, before anything is
            // deleted or downloaded.
            Path dest = inside(modsDir, name);
            expected.add(name);
            jobs.add(() -> {
                Http.download(Prefs.apiBase() + "/launcher/mods/"
                                + URLEncoder.encode(name, StandardCharsets.UTF_8),
                        dest, m.get("sha1").getAsString());
                return null;
            });
        }
        // Stale jars are deleted before any download starts. Only names ending in .jar are
        // removed, compared exactly against the manifest names.
        try (Stream<Path> s = Files.list(modsDir)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                String n = f.getFileName().toString();
                if (n.endsWith(".jar") && !expected.contains(n)) Files.delete(f); // obsolète
            }
        }
        runAll(jobs, p, "Téléchargement des mods");
        // The signature is recorded only after runAll has finished without an exception.
        Prefs.setModsSig(runDir, signature(mods));
    }

    // ── Exécution parallèle avec progression ────────────────────────────────

    private static void runAll(List<Callable<Void>> jobs, Progress p, String label) throws Exception {
        // An empty job list returns without sending any progress update.
        if (jobs.isEmpty()) return;
        ExecutorService pool = Executors.newFixedThreadPool(8);
        AtomicInteger done = new AtomicInteger();
        int total = jobs.size();
        try {
            List<Future<Void>> futures = new ArrayList<>();
            for (var job : jobs) {
                futures.add(pool.submit(() -> {
                    job.call();
                    int n = done.incrementAndGet();
                    // Progress is reported on every tenth completion and on the last one. For
                    // example, 25 jobs report at 10, 20 and 25.
                    if (n % 10 == 0 || n == total) {
                        p.update((double) n / total, label + " (" + n + " / " + total + ")");
                    }
                    return null;
                }));
            }
            // Futures are awaited in submission order. The first failure met in that order is
            // rethrown, wrapped in an ExecutionException, and shutdownNow then interrupts the jobs
            // still running.
            for (Future<Void> f : futures) f.get(); // propage la 1re erreur
        } finally {
            pool.shutdownNow();
        }
    }
}

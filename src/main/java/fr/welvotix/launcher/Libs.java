package fr.welvotix.launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Règles, natives et chemins des bibliothèques des JSON de version. */
final class Libs {

    private Libs() {}

    /** Système courant, au sens des JSON de version : windows, osx ou linux. */
    private static String os() {
        String n = System.getProperty("os.name", "").toLowerCase();
        return n.contains("win") ? "windows" : n.contains("mac") ? "osx" : "linux";
    }

    /** Applique les règles allow/disallow (la dernière qui correspond décide) ; sans règles, autorisée. */
    static boolean allowed(JsonObject lib) {
        if (!lib.has("rules")) return true;
        boolean allowed = false;
        for (JsonElement el : lib.getAsJsonArray("rules")) {
            JsonObject rule = el.getAsJsonObject();
            if (rule.has("os") && rule.getAsJsonObject("os").has("name")
                    && !os().equals(rule.getAsJsonObject("os").get("name").getAsString())) continue;
            allowed = "allow".equals(rule.get("action").getAsString());
        }
        return allowed;
    }

    /** Classifier natif pour ce système (${arch} → 64 ou 32), null si la lib n'en a pas. */
    static String nativeClassifier(JsonObject lib) {
        if (!lib.has("natives") || !lib.getAsJsonObject("natives").has(os())) return null;
        String arch = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
        return lib.getAsJsonObject("natives").get(os()).getAsString().replace("${arch}", arch);
    }

    /** groupe:artefact:version[:classifier] → groupe/en/dossiers/artefact/version/artefact-version[-classifier].jar. */
    static String path(String name, String classifier) {
        String[] p = name.split(":");
        String c = classifier != null ? classifier : p.length > 3 ? p[3] : null;
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/"
                + p[1] + "-" + p[2] + (c != null ? "-" + c : "") + ".jar";
    }
}

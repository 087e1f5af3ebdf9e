package fr.welvotix.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Aides JSON (Gson) communes au lanceur. */
final class Json {

    private Json() {}

    /** Lit un fichier JSON en objet. */
    static JsonObject read(Path file) throws IOException {
        return parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** Parse une chaîne JSON en objet. */
    static JsonObject parse(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}

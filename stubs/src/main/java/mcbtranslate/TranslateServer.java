// Stand-in for the two public translation services the mod calls (a MyMemory-style /get and a
// Google-style /translate_a/single): answers both request shapes from a small word table.
package mcbtranslate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Local translation service. A translation is "[target] " followed by the text with the table's
 * words swapped into the target language; text already in the target language comes back as sent.
 * An unknown source language is guessed from the table.
 */
public class TranslateServer {

    private static final String[] LANGS = {"en", "es", "fr", "de", "it", "pt"};

    // One row per word, one column per entry of LANGS.
    private static final String[][] WORDS = {
            {"hello", "hola", "bonjour", "hallo", "ciao", "ola"},
            {"thanks", "gracias", "merci", "danke", "grazie", "obrigado"},
            {"yes", "si", "oui", "ja", "si", "sim"},
            {"no", "no", "non", "nein", "no", "nao"},
            {"good", "bueno", "bon", "gut", "buono", "bom"},
            {"friend", "amigo", "ami", "freund", "amico", "amigo"},
            {"you", "tu", "tu", "du", "tu", "voce"},
            {"and", "y", "et", "und", "e", "e"},
    };

    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0])));
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. Returns the bound port. */
    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/get", ex -> {
            Map<String, String> q = query(ex);
            String[] pair = q.getOrDefault("langpair", "").split("\\|", 2);
            String text = q.getOrDefault("q", "");
            String target = pair.length > 1 ? pair[1] : "en";
            String source = "Autodetect".equalsIgnoreCase(pair[0]) ? guess(text) : pair[0];
            JsonObject data = new JsonObject();
            data.addProperty("translatedText", translate(text, source, target));
            data.addProperty("detectedLanguage", source);
            JsonObject json = new JsonObject();
            json.add("responseData", data);
            // The status here is always 200. The real service also uses this field to report
            // errors such as an exhausted quota.
            json.addProperty("responseStatus", 200);
            reply(ex, json.toString());
        });
        server.createContext("/translate_a/single", ex -> {
            Map<String, String> q = query(ex);
            String text = q.getOrDefault("q", "");
            String target = q.getOrDefault("tl", "en");
            String source = q.getOrDefault("sl", "auto");
            if (source.equals("auto")) {
                source = guess(text);
            }
            JsonArray segment = new JsonArray();
            segment.add(translate(text, source, target));
            segment.add(text);
            JsonArray segments = new JsonArray();
            // The reply always holds one segment for the whole text. The real service can split a
            // longer text into one segment per sentence and adds further entries after the source
            // language.
            segments.add(segment);
            JsonArray json = new JsonArray();
            json.add(segments);
            json.add((String) null);
            json.add(source);
            reply(ex, json.toString());
        });
        server.start();
        return server.getAddress().getPort();
    }

    private static String translate(String text, String source, String target) {
        if (source.equalsIgnoreCase(target)) {
            return text;
        }
        int from = column(source);
        int to = column(target);
        StringBuilder out = new StringBuilder("[" + target + "] ");
        for (String token : text.split("(?<=\\P{L})|(?=\\P{L})")) {
            String word = token;
            if (from >= 0 && to >= 0) {
                for (String[] row : WORDS) {
                    if (row[from].equalsIgnoreCase(token)) {
                        word = row[to];
                        break;
                    }
                }
            }
            out.append(word);
        }
        return out.toString();
    }

    /** The table language with the most words in the text; "en" when none match. */
    private static String guess(String text) {
        String best = "en";
        int bestScore = 0;
        for (int c = 0; c < LANGS.length; c++) {
            int score = 0;
            for (String token : text.toLowerCase().split("\\P{L}+")) {
                for (String[] row : WORDS) {
                    if (row[c].equals(token)) {
                        score++;
                        break;
                    }
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = LANGS[c];
            }
        }
        return best;
    }

    private static int column(String lang) {
        for (int c = 0; c < LANGS.length; c++) {
            if (LANGS[c].equalsIgnoreCase(lang)) {
                return c;
            }
        }
        return -1;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] kv = part.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

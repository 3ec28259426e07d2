// Stand-in for the mod's backend server: serves the wire protocol of the client
// com.melsalor.mcbtools.a.a (POST <apiUrl>/<method>, JSON envelope) on loopback, with settings
// from a small JSON file. Only what the mod uses.
package mcbbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final long RATE_WINDOW_MS = 10_000L;
    private static final int RATE_MAX_CALLS = 100;

    private static class Session {
        String user;
        long settingsStamp;
    }

    private final HttpServer http;
    private final Path settingsPath;
    private final BackendData data = new BackendData();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, long[]> rate = new HashMap<>();   // user -> {window start, calls}
    private JsonObject settings;
    private long settingsStamp = -1;

    private BackendServer(int port, Path settingsPath) throws IOException {
        this.settingsPath = settingsPath;
        settings();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) reading its settings from settingsPath. */
    public static BackendServer start(int port, Path settingsPath) throws IOException {
        return new BackendServer(port, settingsPath);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Usage: BackendServer [port] [settings.json]; prints the bound port. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path settings = Paths.get(args.length > 1 ? args[1] : "stubs/backend.json");
        System.out.println(start(port, settings).port());
    }

    /** The settings file, re-read when it changed on disk. */
    private JsonObject settings() throws IOException {
        long stamp = Files.getLastModifiedTime(settingsPath).toMillis();
        if (stamp != settingsStamp) {
            settings = JsonParser.parseString(Files.readString(settingsPath)).getAsJsonObject();
            settingsStamp = stamp;
        }
        return settings;
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject reply = new JsonObject();
        try {
            String path = ex.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            JsonObject body;
            try (InputStream in = ex.getRequestBody()) {
                body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            synchronized (this) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    status = 405;
                    reply.addProperty("ok", false);
                    reply.addProperty("error", "POST only");
                } else if (method.equals("authenticate")) {
                    ok(reply, authenticate(body));
                } else {
                    Session s = sessions.get(BackendData.str(body, "session"));
                    if (s == null) {
                        status = 401;
                        reply.addProperty("ok", false);
                        reply.addProperty("error", "Session expired");
                    } else if (rateLimited(s.user)) {
                        status = 429;
                        reply.addProperty("ok", false);
                        reply.addProperty("error", "Rate limited");
                    } else {
                        ok(reply, data.handle(method, s.user, body, settings()));
                        if (method.equals("ping") && s.settingsStamp != settingsStamp) reply.addProperty("configChanged", true);
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            status = 404;
            reply = new JsonObject();
            reply.addProperty("ok", false);
            reply.addProperty("error", "Unknown method " + e.getMessage());
        } catch (IllegalArgumentException e) {
            reply = new JsonObject();
            reply.addProperty("ok", false);
            reply.addProperty("error", e.getMessage());
        } catch (Exception e) {
            status = 400;
            reply = new JsonObject();
            reply.addProperty("ok", false);
            reply.addProperty("error", "Bad request: " + e);
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void ok(JsonObject reply, Object value) {
        reply.addProperty("ok", true);
        reply.add("data", GSON.toJsonTree(value));
    }

    private boolean rateLimited(String user) {
        long now = System.currentTimeMillis();
        long[] r = rate.computeIfAbsent(BackendData.key(user), k -> new long[2]);
        if (now - r[0] > RATE_WINDOW_MS) {
            r[0] = now;
            r[1] = 0;
        }
        return ++r[1] > RATE_MAX_CALLS;
    }

    private Map<String, Object> authenticate(JsonObject b) throws Exception {
        String user = BackendData.str(b, "user").trim();
        if (user.isEmpty()) throw new IllegalArgumentException("No user given");
        JsonObject cfg = settings();
        String latest = cfg.get("latestVersion").getAsString();
        String version = BackendData.str(b, "version");
        boolean refused = cfg.getAsJsonArray("refusedVersions").contains(new JsonPrimitive(version));
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte t : token) hex.append(String.format("%02x", t));
        Session s = new Session();
        s.user = user;
        s.settingsStamp = settingsStamp;
        sessions.put(hex.toString(), s);

        // authorised stands for a licence and is never granted here.
        return BackendData.map("authorised", false, "blocked", refused, "integrityFail", refused,
                "outdated", !latest.equals(version), "versionAllowed", !refused,
                "raidRemindersEnabled", cfg.get("raidRemindersEnabled").getAsBoolean(),
                "unauthReauthInterval", cfg.get("unauthReauthInterval").getAsInt(),
                "pingInterval", cfg.get("pingInterval").getAsInt(), "reauthInterval", cfg.get("reauthInterval").getAsInt(),
                "latestVersion", latest, "reason", refused ? "Version " + version + " is no longer allowed." : null,
                "factionName", data.factionName(user),
                "serverIp", cfg.get("serverIp").getAsString(), "itemPrices", cfg.get("itemPrices"),
                "worth", data.worthPrefs(user),
                "session", hex.toString(), "kitSpendTotal", data.kitSpendTotal(user),
                "crateSpendTotal", data.crateSpendTotal(user), "cratesDisabled", cfg.get("cratesDisabled").getAsBoolean(),
                "afkMessage", data.afkMessage(user),
                "bundle", bundle(cfg.get("bundle"), BackendData.str(b, "mcUuid")));
    }

    /** Encodes the way d/DetectionBundle.applyBundle decodes: JSON XOR SHA-256("mcbundle" + uuid), Base64. */
    private static String bundle(JsonElement content, String playerUuid) throws Exception {
        byte[] json = GSON.toJson(content).getBytes(StandardCharsets.UTF_8);
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("mcbundle" + playerUuid).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < json.length; i++) json[i] ^= key[i % key.length];
        return Base64.getEncoder().encodeToString(json);
    }
}

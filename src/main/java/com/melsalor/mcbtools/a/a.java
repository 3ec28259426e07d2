/*
 * Wraps a backend that takes JSON bodies over HTTP POST, one URL path segment per method name.
 * Each call builds an ordered map holding user, cid and its own key/value pairs, and post sends it
 * and unwraps the reply's ok, error and data fields. Reports are chained on one future so they run
 * in order; reads and writes are each submitted on their own; authenticate runs inline.
 * authenticate stores the session token and a few cached totals in volatile fields, and post
 * attaches that session to every later body. Replies can also raise sticky flags (session expired,
 * rate limited, config changed) that callers poll and then clear.
 */
package com.melsalor.mcbtools.a;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.melsalor.mcbtools.MCBToolsMod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client of the MCBTools backend: JSON over HTTP POST to {@code <apiUrl>/<method>}. Only
 * authenticate blocks; every other call runs on MCBToolsMod's background executor and calls back
 * from there.
 */
public class a {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools API");
    /**
     * Gson instances are thread-safe, so this one instance serves the caller thread and every
     * background task, both for encoding request maps and for decoding replies.
     */
    private static final Gson GSON = new Gson();

    /** Reply of a read: ok, error text on failure, data on success. */
    public interface Cb<T> {
        /**
         * On the background thread, ok is true with a null error, or false with data null. When
         * the client is not configured, it is instead called at once on the caller's thread with
         * "Not configured".
         */
        void on(boolean ok, String error, T data);
    }

    /** Reply of a write: ok, error text on failure. */
    public interface Done {
        /**
         * Built from a Cb by write, which drops the decoded data and passes on only ok and error.
         */
        void on(boolean ok, String error);
    }

    /**
     * Base URL with surrounding whitespace and trailing slashes removed. An empty value means not
     * configured: reports are dropped, authenticate returns null, and reads and writes fail at
     * once.
     */
    private final String apiUrl;
    /**
     * Null until the first authenticate that gets a decodable reply. Volatile because other
     * threads read it.
     */
    private volatile AuthResult lastAuthResult;
    /**
     * Token from the last authenticate. post adds it to every body except authenticate's, so calls
     * made before the first authentication send an empty session.
     */
    private volatile String session = "";
    private volatile String latestVersion = "";
    private volatile String afkMessage = "";
    /**
     * Seeded from the authenticate reply, then raised locally by reportKitBuy whether or not that
     * report reaches the backend. For example, 100 plus a 25 kit becomes 125 at once.
     */
    private volatile double kitSpendTotal;
    /**
     * Seeded by authenticate and raised by reportCrateOpen, the same way as the kit total.
     */
    private volatile double crateSpendTotal;
    private volatile boolean cratesDisabled;
    /**
     * The three flags are set by post from background threads and are never reset there, so each
     * stays true until a caller clears it.
     */
    private volatile boolean configChanged;
    private volatile boolean sessionExpired;
    private volatile boolean rateLimited;
    /**
     * Tail of the report chain. It starts already completed, so the first report runs straight
     * away. It is only read and replaced inside the synchronized fire.
     */
    private CompletableFuture<Void> reports = CompletableFuture.completedFuture(null);

    public a(String apiUrl) {
        // A null URL becomes empty. Trailing slashes are stripped so that appending "/" plus the
        // method name gives exactly one slash: "api/ " becomes "api".
        String u = apiUrl == null ? "" : apiUrl.trim();
        while (u.endsWith("/"))
            u = u.substring(0, u.length() - 1);
        this.apiUrl = u;
    }

    // ---- state ----

    public boolean isConfigured() { return !apiUrl.isEmpty(); }
    public AuthResult getLastAuthResult() { return lastAuthResult; }
    public String getAfkMessage() { return afkMessage; }
    public String getLatestVersion() { return latestVersion; }
    public double getKitSpendTotal() { return kitSpendTotal; }
    public double getCrateSpendTotal() { return crateSpendTotal; }
    public boolean isCratesDisabled() { return cratesDisabled; }
    public boolean isConfigChanged() { return configChanged; }
    public void clearConfigChanged() { configChanged = false; }
    public boolean isSessionExpired() { return sessionExpired; }
    public void clearSessionExpired() { sessionExpired = false; }
    public boolean wasRateLimited() { return rateLimited; }
    public void clearRateLimited() { rateLimited = false; }

    // ---- authentication (blocking, on the caller's thread) ----

    /** Returns null when the backend can't be reached; a failed re-auth keeps the last result. */
    public AuthResult authenticate(String user, String version, String mcUuid, String cid) {
        // Unconfigured returns null without any network use, the same result as an unreachable
        // backend.
        if (!isConfigured())
            return null;
        try {
            // post throws when HTTP or the reply's ok flag fails, and returns only the data
            // element. The body carries version and mcUuid and never a session, because post skips
            // it for this method.
            AuthResult r = GSON.fromJson(post("authenticate", body(user, cid, "version", version, "mcUuid", mcUuid)),
                    AuthResult.class);
            // A missing or JSON-null data element decodes to null, which is treated like an
            // unreachable backend.
            if (r == null)
                return null;
            // Callers can rely on a non-null faction name after this.
            if (r.factionName == null)
                r.factionName = "";
            // The cached fields are copied here so that the getters work without the result, and
            // null strings become empty.
            session = r.session != null ? r.session : "";
            latestVersion = r.latestVersion != null ? r.latestVersion : "";
            afkMessage = r.afkMessage != null ? r.afkMessage : "";
            kitSpendTotal = r.kitSpendTotal;
            crateSpendTotal = r.crateSpendTotal;
            cratesDisabled = r.cratesDisabled;
            // The bundle is applied only when non-empty, together with the player's UUID, and
            // before the new result is published.
            if (r.bundle != null && !r.bundle.isEmpty())
                com.melsalor.mcbtools.d.DetectionBundle.applyBundle(r.bundle, mcUuid);
            // Published last, after the cached fields, so a thread that reads the new result
            // through this volatile field also sees the updated totals and session.
            lastAuthResult = r;
            return r;
        } catch (Exception e) {
            // Network, HTTP and JSON errors all end here. The session and cached fields keep their
            // earlier values.
            LOGGER.warn("Authentication failed: {}", e.getMessage());
            return null;
        }
    }

    // ---- fire-and-forget reports ----

    public void ping(String user, String cid) { fire("ping", body(user, cid)); }

    /**
     * Unlike most methods here, cid is the last parameter. body still places user and cid first.
     */
    public void reportRaid(String user, String faction, String targetName, String discoveredLocation,
            String version, String raidType, String cid) {
        fire("reportRaid", body(user, cid, "faction", faction, "targetName", targetName,
                "discoveredLocation", discoveredLocation, "version", version, "raidType", raidType));
    }

    public void reportMission(String user, String cid, String type, String target, String status,
            String discoveredLocation) {
        fire("reportMission", body(user, cid, "type", type, "target", target, "status", status,
                "discoveredLocation", discoveredLocation));
    }

    public void updateFactionRaidData(String user, String cid, String faction, String raidTime, String noRaidDay) {
        fire("updateFactionRaidData", body(user, cid, "faction", faction, "raidTime", raidTime, "noRaidDay", noRaidDay));
    }

    public void reportFactionInfo(String user, String cid, String faction, List<String> members, long capturedAt) {
        fire("reportFactionInfo", body(user, cid, "faction", faction, "members", members, "capturedAt", capturedAt));
    }

    public void updateRaidFaction(String user, String cid, String faction) {
        fire("updateRaidFaction", body(user, cid, "faction", faction));
    }

    public void updateTask(String user, String cid, int taskNumber, String text) {
        fire("updateTask", body(user, cid, "taskNumber", taskNumber, "text", text));
    }

    public void setReminderPref(String user, String cid, boolean enabled, Runnable done) {
        // This goes through then, not fire, so it is not queued behind pending reports. done runs
        // after both success and failure, on the background thread.
        then("setReminderPref", body(user, cid, "enabled", enabled), null, done);
    }

    public void setAfkMessage(String user, String cid, String message) {
        // The local copy changes before sending, so getAfkMessage shows the new text even if the
        // post later fails. A null message is sent as empty.
        afkMessage = message != null ? message : "";
        fire("setAfkMessage", body(user, cid, "message", afkMessage));
    }

    public void reportAfk(String user, String cid, boolean afk) {
        fire("reportAfk", body(user, cid, "afk", afk));
    }

    public void cfLeave(String user, String cid) { fire("cfLeave", body(user, cid)); }

    public void reportCrateOpen(String user, String cid, int count, double spend, Map<String, Integer> rare) {
        // Counted locally before the report is queued. A failed post does not roll this back.
        crateSpendTotal += spend;
        fire("reportCrateOpen", body(user, cid, "count", count, "spend", spend, "rare", rare));
    }

    public void reportKitBuy(String user, String cid, String names, double cost, int count) {
        kitSpendTotal += cost;
        fire("reportKitBuy", body(user, cid, "names", names, "cost", cost, "count", count));
    }

    public void deleteFaction(String user, String cid, String faction) {
        fire("deleteFaction", body(user, cid, "faction", faction));
    }

    public void reportTopFactions(String user, String cid, Map<String, Long> top) {
        fire("reportTopFactions", body(user, cid, "top", top));
    }

    public void reportTopBalances(String user, String cid, Map<String, Long> top) {
        fire("reportTopBalances", body(user, cid, "top", top));
    }

    // ---- calls with a Runnable that runs after success and after failure ----

    /** Note the order: user, faction, cid. */
    public void updateFaction(String user, String faction, String cid, Runnable onPosted) {
        then("updateFaction", body(user, cid, "faction", faction), null, onPosted);
    }

    public void setGrind(String user, String cid, boolean on, Runnable done) {
        // The overlay changes only after the backend accepts the change. On failure it keeps its
        // old state, but done still runs. Both run on the background thread.
        then("setGrind", body(user, cid, "on", on), () -> com.melsalor.mcbtools.f.WorthOverlay.setGrind(on), done);
    }

    public void setLeastWorth(String user, String cid, boolean on, Runnable done) {
        then("setLeastWorth", body(user, cid, "on", on), () -> com.melsalor.mcbtools.f.WorthOverlay.setLeastWorth(on), done);
    }

    public void setGrindMin(String user, String cid, double min, Runnable done) {
        then("setGrindMin", body(user, cid, "min", min), () -> com.melsalor.mcbtools.f.WorthOverlay.setMinSell(min), done);
    }

    // ---- reads ----

    public void getTasks(String user, String cid, Cb<List<Task>> cb) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Task
        // objects instead of plain maps.
        read("getTasks", body(user, cid), new TypeToken<List<Task>>() {}.getType(), cb);
    }

    public void getRaidReminder(String user, String cid, Cb<RaidReminder> cb) {
        read("getRaidReminder", body(user, cid), RaidReminder.class, cb);
    }

    public void getFactionTimes(String user, String cid, Cb<FactionTimes> cb) {
        read("getFactionTimes", body(user, cid), FactionTimes.class, cb);
    }

    public void cfList(String user, String cid, double lastBalance, Cb<CfList> cb) {
        read("cfList", body(user, cid, "lastBalance", lastBalance), CfList.class, cb);
    }

    public void cfLeaderboard(String user, String cid, Cb<List<Map<String, Object>>> cb) {
        // Values typed as Object decode to Gson's defaults, so JSON numbers arrive as Double, not
        // as Integer or Long.
        read("cfLeaderboard", body(user, cid), new TypeToken<List<Map<String, Object>>>() {}.getType(), cb);
    }

    public void getCrateTops(String user, String cid, Cb<CrateTops> cb) {
        read("getCrateTops", body(user, cid), CrateTops.class, cb);
    }

    public void getFactoryProfits(String user, String cid, Cb<FactoryProfits> cb) {
        read("getFactoryProfits", body(user, cid), FactoryProfits.class, cb);
    }

    public void getFactoryParts(String user, String cid, Cb<FactoryParts> cb) {
        read("getFactoryParts", body(user, cid), FactoryParts.class, cb);
    }

    public void getKits(String user, String cid, Cb<Map<String, Map<String, Object>>> cb) {
        read("getKits", body(user, cid), new TypeToken<Map<String, Map<String, Object>>>() {}.getType(), cb);
    }

    // ---- writes ----

    public void cfCreate(String user, String cid, int amount, String side, double balance, Cb<CoinFlip> cb) {
        // The coin-flip actions go through read because the reply carries the resulting CoinFlip.
        read("cfCreate", body(user, cid, "amount", amount, "side", side, "balance", balance), CoinFlip.class, cb);
    }

    public void cfChallenge(String user, String cid, String target, int amount, String side, double balance, Cb<CoinFlip> cb) {
        read("cfChallenge", body(user, cid, "target", target, "amount", amount, "side", side, "balance", balance),
                CoinFlip.class, cb);
    }

    public void cfAccept(String user, String cid, String flipId, double balance, Cb<CoinFlip> cb) {
        read("cfAccept", body(user, cid, "flipId", flipId, "balance", balance), CoinFlip.class, cb);
    }

    public void cfCancel(String user, String cid, String flipId, Done done) {
        write("cfCancel", body(user, cid, "flipId", flipId), done);
    }

    public void cfReport(String user, String cid, String flipId, String event, Done done) {
        write("cfReport", body(user, cid, "flipId", flipId, "event", event), done);
    }

    public void cfFlag(String user, String cid, String flipId, Done done) {
        write("cfFlag", body(user, cid, "flipId", flipId), done);
    }

    public void setFactoryProfit(String user, String cid, String factory, int efficiency, int qty, Done done) {
        write("setFactoryProfit", body(user, cid, "factory", factory, "efficiency", efficiency, "qty", qty), done);
    }

    public void setFactoryPart(String user, String cid, String part, String member, int count, boolean toFaction,
            Done done) {
        write("setFactoryPart", body(user, cid, "part", part, "member", member, "count", count, "toFaction", toFaction),
                done);
    }

    public void revertFactoryPart(String user, String cid, String part, Done done) {
        write("revertFactoryPart", body(user, cid, "part", part), done);
    }

    public void saveKit(String user, String cid, List<Map<String, Object>> items, String name, Cb<Integer> cb) {
        // The reply's data is decoded as an Integer. If data is missing, ok is still true and the
        // value is null.
        read("saveKit", body(user, cid, "items", items, "name", name), Integer.class, cb);
    }

    public void deleteKit(String user, String cid, int kitNumber, Done done) {
        write("deleteKit", body(user, cid, "kitNumber", kitNumber), done);
    }

    // ---- transport ----

    private Map<String, Object> body(String user, String cid, Object... keyValues) {
        // Insertion order is kept, so the JSON lists user, cid, then the pairs as given. The map
        // must stay mutable because post adds the session to it.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user", user);
        m.put("cid", cid);
        // Arguments are taken as key, value pairs, and an odd trailing key is ignored: ("a", 1,
        // "b") adds only a. A key that is not a String throws ClassCastException on the caller's
        // thread.
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** Reports go out one after another in the order they are made, so a later one is never overtaken. */
    private synchronized void fire(String method, Map<String, Object> body) {
        // When not configured, the report is dropped with no log and no callback.
        if (!isConfigured())
            return;
        // Each report starts only after the previous one finishes. Every exception is caught
        // inside the task so the future completes normally; otherwise every later report in the
        // chain would be skipped.
        reports = reports.thenRunAsync(() -> {
            try {
                // A slow post can block for up to the connect timeout plus the read timeout, and
                // it holds back every report queued behind it.
                post(method, body);
            } catch (Exception e) {
                LOGGER.debug("{} failed: {}", method, e.getMessage());
            }
        }, MCBToolsMod.getBgExecutor());
    }

    /** Runs onOk after a successful reply, then always runs after. */
    private void then(String method, Map<String, Object> body, Runnable onOk, Runnable after) {
        // Adapts the two Runnables to a Done. A null onOk or after is simply skipped.
        write(method, body, (ok, error) -> {
            if (ok && onOk != null)
                onOk.run();
            if (after != null)
                after.run();
        });
    }

    private void write(String method, Map<String, Object> body, Done done) {
        // Data is decoded as a generic Object and thrown away. A null done means no callback at
        // all.
        read(method, body, Object.class, done == null ? null : (ok, error, data) -> done.on(ok, error));
    }

    private <T> void read(String method, Map<String, Object> body, Type type, Cb<T> cb) {
        // The unconfigured path calls back synchronously on the caller's thread, unlike the
        // background path below.
        if (!isConfigured()) {
            if (cb != null)
                cb.on(false, "Not configured", null);
            return;
        }
        MCBToolsMod.getBgExecutor().submit(() -> {
            T data;
            try {
                // A missing or null data element gives null data with ok true, so callers must
                // handle success with no data. Decoding errors fall into the catch as well.
                data = GSON.fromJson(post(method, body), type);
            } catch (Exception e) {
                LOGGER.debug("{} failed: {}", method, e.getMessage());
                if (cb != null)
                    cb.on(false, e.getMessage(), null);
                return;
            }
            // This runs outside the try, so an exception thrown by the callback itself is not
            // turned into a second, failing callback.
            if (cb != null)
                cb.on(true, null, data);
        });
    }

    /** Posts the body and returns the reply's data; throws with the error text on any failure. */
    private JsonElement post(String method, Map<String, Object> body) throws IOException {
        // Mutates the caller's map. Every public method builds a fresh body, so no map is shared
        // between requests.
        if (!"authenticate".equals(method))
            body.put("session", session);
        HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl + "/" + method).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The timeouts are in milliseconds: 5 seconds to connect and 10 seconds to read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "MCBTools/" + MCBToolsMod.VERSION);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Status 400 and above is read from the error stream so that the backend's JSON error
            // text still arrives. That stream can be null, hence the check below.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream i = in) {
                    byte[] chunk = new byte[4096];
                    // read returns -1 at end of stream. It never returns 0 for a non-empty buffer,
                    // so the loop stops only at the end.
                    for (int n; (n = i.read(chunk)) > 0;)
                        buf.write(chunk, 0, n);
                }
            }
            // The flags are set before parsing, so a 401 or 429 raises them even when the body is
            // not JSON.
            if (code == 401)
                sessionExpired = true;
            if (code == 429)
                rateLimited = true;
            JsonObject reply;
            try {
                // An empty body decodes to null, and non-object JSON throws. Both end as the
                // IOException "HTTP <code>" below.
                reply = GSON.fromJson(buf.toString("UTF-8"), JsonObject.class);
            } catch (RuntimeException e) {
                reply = null;
            }
            if (reply == null)
                throw new IOException("HTTP " + code);
            // This is checked before ok, so a failing reply can still mark the config as changed.
            if (reply.has("configChanged") && reply.get("configChanged").getAsBoolean())
                configChanged = true;
            // A missing ok counts as failure. The error text is used only when it is a primitive,
            // so {"ok":false} with status 200 fails as "HTTP 200".
            if (!reply.has("ok") || !reply.get("ok").getAsBoolean()) {
                throw new IOException(reply.has("error") && reply.get("error").isJsonPrimitive()
                        ? reply.get("error").getAsString() : "HTTP " + code);
            }
            return reply.get("data");
        } finally {
            // Runs on every path, including the thrown IOExceptions.
            conn.disconnect();
        }
    }

    // ---- reply types (public fields named as their JSON keys) ----

    public static class AuthResult {
        public boolean authorised;
        public boolean blocked;
        public boolean integrityFail;
        public boolean outdated;
        public boolean versionAllowed;
        public boolean raidRemindersEnabled;
        public int unauthReauthInterval;
        public int pingInterval;
        public int reauthInterval;
        public String latestVersion;
        public String reason;
        /**
         * Keeps an empty default when the key is absent. authenticate also replaces a null.
         */
        public String factionName = "";
        public List<String> chatPatterns;
        public List<String> titlePatterns;
        public String serverIp;
        public Object itemPrices;
        public Map<String, Object> worth;
        public Map<String, String> serverNames;
        public List<String> slangWords;
        public List<String[]> translationSlang;
        public List<Map<String, Object>> defaultKits;
        public Set<String> allyFactions;
        public Set<String> enemyFactions;
        public String session;
        public double kitSpendTotal;
        public double crateSpendTotal;
        public boolean cratesDisabled;
        public String afkMessage;
        public String bundle;

        /**
         * True when any one of chat patterns, title patterns or server IP is present. Null and
         * empty values both count as absent.
         */
        public boolean hasServerConfig() {
            return (chatPatterns != null && !chatPatterns.isEmpty()) || (titlePatterns != null && !titlePatterns.isEmpty())
                    || (serverIp != null && !serverIp.isEmpty());
        }
    }

    /** A task. */
    public static class Task {
        public int number;
        public String task;
    }

    public static class RaidReminder {
        public boolean enabled;
        public boolean userEnabled;
        public boolean noRaidDay;
        public boolean due;
        public String faction = "";
        public String raidTime = "";
        public String message = "";
        public int minutesUntil;
        public int leadMinutes;
    }

    /** Faction raid times. */
    public static class FactionTimes {
        public Set<String> allyFactions;
        public Set<String> enemyFactions;
        public List<FactionRaidWindow> factions;
    }

    /** One faction's raid window. */
    public static class FactionRaidWindow {
        public String faction;
        public String raidTime;
        public String noRaidDay;
        public boolean noRaidToday;
        public boolean inWindow;
        public int minutesLeft;
        public int minutesUntil;
        public boolean rolled;
        public String nextRaidDay;
    }

    /** A coin flip. */
    public static class CoinFlip {
        public String id = "";
        public String state;
        public int amount;
        public String creator;
        public String joiner;
        public String creatorSide;
        public String joinerSide;
        public double creatorBalance;
        public String winner;
        public String loser;
        public String result = "";
        public String created;
        public String resolved;
        public long revealAt;
        public long serverNow;
        public boolean confirmedPaid;
        public boolean confirmedReceived;
        public boolean paid;
    }

    public static class CfList {
        public long serverNow;
        public List<CoinFlip> open;
        public List<CoinFlip> mine;
        public int statsFlipped;
        public int statsWon;
        public int statsLost;
        public int statsStreak;
        public double statsWonAmt;
        public double statsLostAmt;
        public double statsBestWin;
        public double statsWorstLoss;
        public List<Map<String, Object>> leaderTopWinners;
        public List<Map<String, Object>> leaderTopFlips;
        public Scammer scammer;
    }

    public static class Scammer {
        public double debt;
    }

    /** Crate tops. */
    public static class CrateTops {
        /**
         * The nested objects are created up front, so a reply that omits these keys still leaves
         * non-null objects for code such as /crates history, which reads data.you without a check.
         */
        public PlayerCrateStats you = new PlayerCrateStats();
        public CrateStats global = new CrateStats();
        public Tops tops = new Tops();

        public static class Tops {
            public GunTops barrett = new GunTops();
            public GunTops minigun = new GunTops();
            public GunTops hcar = new GunTops();
            public Spend spend = new Spend();
            public Weighted weighted = new Weighted();
        }

        public static class Spend {
            public List<TopEntry> top;
            public double globalTotal;
        }

        public static class Weighted {
            public List<RareGunCounts> rare;
        }

        public static class Pct {
            public double b;
            public double m;
            public double h;
        }

        public static class Rank {
            public int barrettAbs;
            public int barrettPct;
            public int minigunAbs;
            public int minigunPct;
            public int hcarAbs;
            public int hcarPct;
            public int spend;
            public int weighted;
        }

        /** The player's own crate stats. */
        public static class PlayerCrateStats extends CrateStats {
            /**
             * Inherits crates, spend, the three gun counts and pct from CrateStats, so the
             * player's object decodes the same keys plus name and rank.
             */
            public String name;
            public Rank rank = new Rank();
        }

        /** Everyone's crate stats. */
        public static class CrateStats {
            public int crates;
            public double spend;
            /**
             * Gson matches field names exactly, so these capitalised names are the JSON keys, and
             * renaming them would stop the counts from decoding.
             */
            public int Barrett;
            public int Minigun;
            public int HCAR;
            public Pct pct = new Pct();
        }

        /** One gun's top lists. */
        public static class GunTops {
            public List<TopEntry> abs;
            public List<TopEntry> pct;
            public int total;
            public double globalPct;
        }

        /** A name and its value in a top list. */
        public static class TopEntry {
            public String name;
            public double value;
        }

        /** A player's rare gun counts. */
        public static class RareGunCounts {
            public String name;
            public int barrett;
            public int minigun;
            public int hcar;
        }
    }

    /** A factory profit row. */
    public static class FactoryProfitRow {
        public String factory;
        public int efficiency;
        public int quantity;
    }

    public static class FactoryProfits {
        public String faction;
        public List<FactoryProfitRow> rows;
    }

    /** A factory part. */
    public static class FactoryPart {
        public String name;
        public int total;
        /**
         * Starts as an empty list, so a part with no members key still iterates safely.
         */
        public List<PartMember> members = new ArrayList<>();
    }

    /** A part's member subtotal. */
    public static class PartMember {
        /**
         * Empty when the key is absent.
         */
        public String name = "";
        public int count;
        public long at;
        public String editedBy;
        public boolean isFaction;
        public String group;
    }

    public static class FactoryParts {
        public String faction;
        public String group;
        public boolean personal;
        public List<FactoryPart> parts;
    }
}

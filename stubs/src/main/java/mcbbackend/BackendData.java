// Stand-in for the mod's backend server: the per-run, in-memory data it keeps from what the mod
// reports, and the replies computed from it. Only what the client (com.melsalor.mcbtools.a.a) calls.
package mcbbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;

class BackendData {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final long OPEN_FLIP_TTL_MS = 60 * 60 * 1000L;
    private static final long REVEAL_DELAY_MS = 3000L;
    private static final String FACTION_ROW = "@faction";

    /** A coin flip; the non-transient fields are the wire shape of the client's coin flip type (a.a.CoinFlip). */
    static class Flip {
        String id, state = "OPEN", creator, joiner, creatorSide, joinerSide, winner, loser, result = "", created, resolved;
        int amount;
        double creatorBalance;
        long revealAt, serverNow;
        boolean confirmedPaid, confirmedReceived, paid;
        transient String target;
        transient long createdAt, resolvedAt;
    }

    /** One member (or faction-storage) row of a factory part. */
    static class PartRow {
        String name, editedBy, group;
        int count;
        long at;
        boolean isFaction;
        transient int revertTo;
    }

    static class Crates {
        String name;
        int crates, barrett, minigun, hcar;
        double spend;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> displayName = new HashMap<>();
    private final Map<String, String> factionOf = new HashMap<>();
    private final Map<String, List<String>> rosters = new HashMap<>();
    private final Map<String, String[]> raidData = new LinkedHashMap<>();      // faction lc -> {faction, raidTime, noRaidDay}
    private final List<JsonObject> reports = new ArrayList<>();               // reportRaid / reportMission
    private final Map<String, JsonObject> topLists = new HashMap<>();         // reportTopFactions / reportTopBalances
    private final Map<String, TreeMap<Integer, String>> tasks = new HashMap<>();
    private final Map<String, Boolean> reminderPref = new HashMap<>();
    private final Map<String, String> afkMessage = new HashMap<>();
    private final Map<String, Map<String, Object>> worthPrefs = new HashMap<>();
    private final Map<String, Double> kitSpend = new HashMap<>();
    private final Map<String, Crates> crates = new LinkedHashMap<>();
    private final Map<String, Flip> flips = new LinkedHashMap<>();
    private final Map<String, Double> debts = new HashMap<>();
    private int nextFlipId = 1;
    private final Map<String, Map<String, Map<String, PartRow>>> parts = new HashMap<>();   // group -> part lc -> row key -> row
    private final Map<String, String> partNames = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> profits = new HashMap<>();   // group -> factory|eff -> row
    private final Map<String, TreeMap<Integer, Map<String, Object>>> kits = new HashMap<>();

    // ---- values the authenticate reply carries ----

    String factionName(String user) {
        return factionOf.getOrDefault(key(user), "");
    }

    double kitSpendTotal(String user) {
        return kitSpend.getOrDefault(key(user), 0.0);
    }

    double crateSpendTotal(String user) {
        Crates c = crates.get(key(user));
        return c == null ? 0 : c.spend;
    }

    String afkMessage(String user) {
        return afkMessage.getOrDefault(key(user), "");
    }

    Map<String, Object> worthPrefs(String user) {
        return worthPrefs.get(key(user));
    }

    /** Runs one protocol method for {@code user} with the settings {@code cfg}; an IllegalArgumentException becomes an error reply. */
    Object handle(String method, String user, JsonObject b, JsonObject cfg) {
        String u = key(user);
        displayName.put(u, user);
        switch (method) {
            case "ping":
                return null;
            case "reportRaid":
            case "reportMission":
                JsonObject r = b.deepCopy();
                r.remove("session");
                r.addProperty("method", method);
                r.addProperty("at", System.currentTimeMillis());
                reports.add(r);
                return null;
            case "updateFactionRaidData": {
                String f = str(b, "faction").trim();
                if (!f.isEmpty()) raidData.put(key(f), new String[] { f, str(b, "raidTime").trim(), str(b, "noRaidDay").trim() });
                return null;
            }
            case "reportFactionInfo": {
                String f = str(b, "faction").trim();
                if (f.isEmpty()) return null;
                List<String> members = new ArrayList<>();
                if (b.get("members") instanceof JsonArray)
                    for (JsonElement e : b.getAsJsonArray("members")) members.add(e.getAsString());
                rosters.put(key(f), members);
                for (String m : members) factionOf.put(key(m), f);
                return null;
            }
            case "updateFaction": {
                String f = str(b, "faction").trim();
                if (f.isEmpty()) factionOf.remove(u);
                else factionOf.put(u, f);
                return null;
            }
            case "deleteFaction": {
                String f = key(str(b, "faction").trim());
                raidData.remove(f);
                rosters.remove(f);
                factionOf.values().removeIf(v -> key(v).equals(f));
                return null;
            }
            case "updateRaidFaction":
                return null;
            case "updateTask":
                tasks.computeIfAbsent(u, k -> new TreeMap<>()).put(num(b, "taskNumber").intValue(), str(b, "text"));
                return null;
            case "getTasks": {
                List<Map<String, Object>> out = new ArrayList<>();
                tasks.getOrDefault(u, new TreeMap<>()).forEach((n, t) -> out.add(map("number", n, "task", t)));
                return out;
            }
            case "setReminderPref":
                reminderPref.put(u, bool(b, "enabled"));
                return null;
            case "setAfkMessage":
                afkMessage.put(u, str(b, "message"));
                return null;
            case "reportAfk":
                return null;
            case "setGrind":
            case "setLeastWorth":
                // The player's on/off state lives in the client; "grind"/"leastWorth" in the auth
                // reply's worth map are the master switches, so they are not stored there.
                return null;
            case "setGrindMin":
                worthPrefs.computeIfAbsent(u, k -> new HashMap<>()).put("minSell", num(b, "min").doubleValue());
                return null;
            case "reportTopFactions":
            case "reportTopBalances":
                topLists.put(method, b.getAsJsonObject("top"));
                return null;
            case "reportKitBuy":
                kitSpend.merge(u, num(b, "cost").doubleValue(), Double::sum);
                return null;
            case "reportCrateOpen":
                reportCrateOpen(u, user, b);
                return null;
            case "getCrateTops":
                return crateTops(u);
            case "getFactionTimes": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (String[] d : raidData.values()) rows.add(factionTimes(d));
                JsonObject rel = relations(cfg, factionOf.getOrDefault(u, ""));
                return map("allyFactions", rel == null ? null : rel.get("allies"),
                        "enemyFactions", rel == null ? null : rel.get("enemies"), "factions", rows);
            }
            case "getRaidReminder":
                return raidReminder(u, cfg.get("raidRemindersEnabled").getAsBoolean(), cfg.get("raidReminderLeadMinutes").getAsInt());
            case "cfCreate":
                return cfCreate(user, b, null);
            case "cfChallenge": {
                String target = str(b, "target").trim();
                if (target.isEmpty() || key(target).equals(u)) throw new IllegalArgumentException("Pick another player to challenge");
                return cfCreate(user, b, target);
            }
            case "cfAccept":
                return cfAccept(user, b);
            case "cfCancel": {
                Flip f = flip(b);
                if (!key(f.creator).equals(u)) throw new IllegalArgumentException("Not your coinflip");
                if (!"OPEN".equals(f.state)) throw new IllegalArgumentException("Coinflip is no longer open");
                f.state = "CANCELLED";
                return null;
            }
            case "cfLeave":
                for (Flip f : flips.values()) if ("OPEN".equals(f.state) && key(f.creator).equals(u)) f.state = "CANCELLED";
                return null;
            case "cfReport":
                cfReport(u, flip(b), str(b, "event"));
                return null;
            case "cfFlag": {
                Flip f = flip(b);
                if (!key(f.loser).equals(u)) throw new IllegalArgumentException("Only the loser can flag this coinflip");
                markScammed(f);
                return null;
            }
            case "cfList":
                return cfList(u);
            case "cfLeaderboard":
                return leaderboard();
            case "getFactoryParts":
                return factoryParts(u);
            case "setFactoryPart":
                setFactoryPart(u, user, b);
                return null;
            case "revertFactoryPart":
                revertFactoryPart(u, str(b, "part"));
                return null;
            case "getFactoryProfits": {
                String f = factionOf.get(u);
                return map("faction", f, "rows", new ArrayList<>(profits.getOrDefault(group(u), new LinkedHashMap<>()).values()));
            }
            case "setFactoryProfit": {
                String factory = str(b, "factory").trim();
                if (factory.isEmpty()) throw new IllegalArgumentException("No factory given");
                int eff = num(b, "efficiency").intValue();
                int qty = num(b, "qty").intValue();
                Map<String, Map<String, Object>> rows = profits.computeIfAbsent(group(u), k -> new LinkedHashMap<>());
                String rowKey = key(factory) + "|" + eff;
                if (qty <= 0) rows.remove(rowKey);
                else rows.put(rowKey, map("factory", factory, "efficiency", eff, "quantity", qty));
                return null;
            }
            case "saveKit": {
                TreeMap<Integer, Map<String, Object>> mine = kits.computeIfAbsent(u, k -> new TreeMap<>());
                int n = mine.isEmpty() ? 1 : mine.lastKey() + 1;
                mine.put(n, map("name", str(b, "name"), "items", b.get("items")));
                return n;
            }
            case "getKits": {
                Map<String, Object> out = new LinkedHashMap<>();
                kits.getOrDefault(u, new TreeMap<>()).forEach((n, k) -> out.put(String.valueOf(n), k));
                return out;
            }
            case "deleteKit": {
                int n = num(b, "kitNumber").intValue();
                if (kits.getOrDefault(u, new TreeMap<>()).remove(n) == null) throw new IllegalArgumentException("No kit #" + n);
                return null;
            }
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    // ---- coin flips ----

    private Flip cfCreate(String user, JsonObject b, String target) {
        int amount = num(b, "amount").intValue();
        String side = str(b, "side").toLowerCase(Locale.ROOT);
        double balance = num(b, "balance").doubleValue();
        if (amount < 1) throw new IllegalArgumentException("Amount must be at least $1");
        if (!side.equals("heads") && !side.equals("tails")) throw new IllegalArgumentException("Side must be heads or tails");
        if (balance >= 0 && balance < amount) throw new IllegalArgumentException("Not enough money for this coinflip");
        Flip f = new Flip();
        f.id = "cf" + nextFlipId++;
        f.amount = amount;
        f.creator = user;
        f.creatorSide = side;
        f.creatorBalance = balance;
        f.target = target;
        f.createdAt = System.currentTimeMillis();
        f.created = LocalDateTime.now().format(TIME);
        flips.put(f.id, f);
        return f;
    }

    private Flip cfAccept(String user, JsonObject b) {
        Flip f = flip(b);
        double balance = num(b, "balance").doubleValue();
        if (!"OPEN".equals(f.state)) throw new IllegalArgumentException("Coinflip is no longer open");
        if (key(f.creator).equals(key(user))) throw new IllegalArgumentException("You can't join your own coinflip");
        if (f.target != null && !key(f.target).equals(key(user))) throw new IllegalArgumentException("This coinflip is a private challenge");
        if (balance >= 0 && balance < f.amount) throw new IllegalArgumentException("Not enough money for this coinflip");
        long now = System.currentTimeMillis();
        f.joiner = user;
        f.joinerSide = f.creatorSide.equals("heads") ? "tails" : "heads";
        f.result = random.nextBoolean() ? "heads" : "tails";
        f.winner = f.result.equals(f.creatorSide) ? f.creator : f.joiner;
        f.loser = f.winner.equals(f.creator) ? f.joiner : f.creator;
        f.state = "RESOLVED";
        f.resolvedAt = now;
        f.resolved = LocalDateTime.now().format(TIME);
        f.revealAt = now + REVEAL_DELAY_MS;
        f.serverNow = now;
        return f;
    }

    private void cfReport(String u, Flip f, String event) {
        boolean isWinner = key(f.winner).equals(u), isLoser = key(f.loser).equals(u);
        if (!isWinner && !isLoser) throw new IllegalArgumentException("Not your coinflip");
        switch (event) {
            case "paid":
                f.confirmedPaid = true;
                break;
            case "received":
                f.confirmedReceived = true;
                break;
            case "unpaid":
                if (!isWinner) throw new IllegalArgumentException("Only the winner can report an unpaid coinflip");
                markScammed(f);
                return;
            case "bankfull":
                return;
            default:
                throw new IllegalArgumentException("Unknown event: " + event);
        }
        if (f.confirmedPaid && f.confirmedReceived && !f.paid) {
            if ("SCAMMED".equals(f.state)) debts.merge(key(f.loser), -(double) f.amount, Double::sum);
            f.paid = true;
            f.state = "PAID";
        }
    }

    private void markScammed(Flip f) {
        if (!"RESOLVED".equals(f.state) || f.paid) throw new IllegalArgumentException("Coinflip can't be flagged now");
        f.state = "SCAMMED";
        debts.merge(key(f.loser), (double) f.amount, Double::sum);
    }

    private Flip flip(JsonObject b) {
        String id = str(b, "flipId").trim();
        Flip f = flips.get(id.startsWith("cf") ? id : "cf" + id);
        if (f == null) throw new IllegalArgumentException("No coinflip " + id);
        expireOpenFlips();
        return f;
    }

    private void expireOpenFlips() {
        long cutoff = System.currentTimeMillis() - OPEN_FLIP_TTL_MS;
        for (Flip f : flips.values()) if ("OPEN".equals(f.state) && f.createdAt < cutoff) f.state = "CANCELLED";
    }

    private Map<String, Object> cfList(String u) {
        expireOpenFlips();
        List<Flip> open = new ArrayList<>(), mine = new ArrayList<>();
        for (Flip f : flips.values()) {
            boolean own = key(f.creator).equals(u) || key(f.joiner).equals(u);
            if ("OPEN".equals(f.state) && (f.target == null || own || key(f.target).equals(u))) open.add(f);
            if (own) mine.add(f);
        }
        Map<String, Object> s = stats(u);
        List<Map<String, Object>> board = leaderboard();
        double debt = debts.getOrDefault(u, 0.0);
        return map("serverNow", System.currentTimeMillis(), "open", open, "mine", mine,
                "statsFlipped", s.get("flipped"), "statsWon", s.get("won"), "statsLost", s.get("lost"),
                "statsStreak", s.get("streak"), "statsWonAmt", s.get("wonAmt"), "statsLostAmt", s.get("lostAmt"),
                "statsBestWin", s.get("bestWin"), "statsWorstLoss", s.get("worstLoss"),
                "leaderTopWinners", top(board, e -> (double) e.get("wonAmt") - (double) e.get("lostAmt")),
                "leaderTopFlips", top(board, e -> (int) e.get("flipped")),
                "scammer", debt > 0 ? map("debt", debt) : null);
    }

    private static List<Map<String, Object>> top(List<Map<String, Object>> rows, ToDoubleFunction<Map<String, Object>> by) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        out.sort(Comparator.comparingDouble(by).reversed());
        return out.subList(0, Math.min(5, out.size()));
    }

    /** Coin-flip stats of one user over his finished flips, oldest first. */
    private Map<String, Object> stats(String u) {
        int flipped = 0, won = 0, lost = 0, streak = 0, bestStreak = 0;
        double wonAmt = 0, lostAmt = 0, bestWin = 0, worstLoss = 0;
        for (Flip f : finishedFlips()) {
            boolean w = key(f.winner).equals(u), l = key(f.loser).equals(u);
            if (!w && !l) continue;
            flipped++;
            if (w) {
                won++;
                wonAmt += f.amount;
                bestWin = Math.max(bestWin, f.amount);
                streak = streak > 0 ? streak + 1 : 1;
                bestStreak = Math.max(bestStreak, streak);
            } else {
                lost++;
                lostAmt += f.amount;
                worstLoss = Math.max(worstLoss, f.amount);
                streak = streak < 0 ? streak - 1 : -1;
            }
        }
        return map("name", displayName.getOrDefault(u, u), "flipped", flipped, "won", won, "lost", lost, "streak", streak,
                "bestStreak", bestStreak, "wonAmt", wonAmt, "lostAmt", lostAmt, "bestWin", bestWin, "worstLoss", worstLoss);
    }

    private List<Flip> finishedFlips() {
        List<Flip> out = new ArrayList<>();
        for (Flip f : flips.values())
            if ("RESOLVED".equals(f.state) || "PAID".equals(f.state) || "SCAMMED".equals(f.state)) out.add(f);
        out.sort(Comparator.comparingLong(f -> f.resolvedAt));
        return out;
    }

    private List<Map<String, Object>> leaderboard() {
        Map<String, Boolean> players = new LinkedHashMap<>();
        for (Flip f : finishedFlips()) {
            players.put(key(f.winner), true);
            players.put(key(f.loser), true);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String p : players.keySet()) {
            Map<String, Object> row = stats(p);
            row.remove("lost");
            row.remove("streak");
            rows.add(row);
        }
        return rows;
    }

    // ---- crates ----

    private void reportCrateOpen(String u, String user, JsonObject b) {
        Crates c = crates.computeIfAbsent(u, k -> new Crates());
        c.name = user;
        c.crates += num(b, "count").intValue();
        c.spend += num(b, "spend").doubleValue();
        JsonObject rare = b.get("rare") instanceof JsonObject ? b.getAsJsonObject("rare") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : rare.entrySet()) {
            int n = e.getValue().getAsInt();
            switch (e.getKey().toLowerCase(Locale.ROOT)) {
                case "barrett": c.barrett += n; break;
                case "minigun": c.minigun += n; break;
                case "hcar": c.hcar += n; break;
                default: break;
            }
        }
    }

    private static double pct(int n, int crates) {
        return crates > 0 ? n * 100.0 / crates : 0;
    }

    /** Rare-gun score for the weighted list: rarer guns count more. */
    private static int weighted(Crates c) {
        return c.barrett * 3 + c.minigun * 2 + c.hcar;
    }

    /** Users with a positive value, best first. */
    private List<Crates> ranked(ToDoubleFunction<Crates> by) {
        List<Crates> out = new ArrayList<>();
        for (Crates c : crates.values()) if (by.applyAsDouble(c) > 0) out.add(c);
        out.sort(Comparator.comparingDouble(by).reversed());
        return out;
    }

    private static List<Map<String, Object>> rows(List<Crates> list, ToDoubleFunction<Crates> by) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Crates c : list) out.add(map("name", c.name, "value", by.applyAsDouble(c)));
        return out;
    }

    private static int rank(List<Crates> list, Crates me) {
        return list.indexOf(me) + 1;
    }

    private Map<String, Object> crateTops(String u) {
        Crates global = new Crates();
        for (Crates c : crates.values()) {
            global.crates += c.crates;
            global.spend += c.spend;
            global.barrett += c.barrett;
            global.minigun += c.minigun;
            global.hcar += c.hcar;
        }
        Crates me = crates.get(u);
        if (me == null) {
            me = new Crates();
            me.name = displayName.getOrDefault(u, u);
        }
        Map<String, Object> tops = new LinkedHashMap<>();
        Map<String, Object> rank = new LinkedHashMap<>();
        String[] guns = { "barrett", "minigun", "hcar" };
        List<ToDoubleFunction<Crates>> counts = List.of(c -> c.barrett, c -> c.minigun, c -> c.hcar);
        int[] totals = { global.barrett, global.minigun, global.hcar };
        for (int i = 0; i < guns.length; i++) {
            ToDoubleFunction<Crates> count = counts.get(i);
            ToDoubleFunction<Crates> share = c -> pct((int) count.applyAsDouble(c), c.crates);
            List<Crates> abs = ranked(count), byPct = ranked(share);
            tops.put(guns[i], map("abs", rows(abs, count), "pct", rows(byPct, share),
                    "total", totals[i], "globalPct", pct(totals[i], global.crates)));
            rank.put(guns[i] + "Abs", rank(abs, me));
            rank.put(guns[i] + "Pct", rank(byPct, me));
        }
        List<Crates> spend = ranked(c -> c.spend);
        tops.put("spend", map("top", rows(spend, c -> c.spend), "globalTotal", global.spend));
        rank.put("spend", rank(spend, me));
        List<Crates> rare = ranked(BackendData::weighted);
        List<Map<String, Object>> rareRows = new ArrayList<>();
        for (Crates c : rare) rareRows.add(map("name", c.name, "barrett", c.barrett, "minigun", c.minigun, "hcar", c.hcar));
        tops.put("weighted", map("rare", rareRows));
        rank.put("weighted", rank(rare, me));

        Map<String, Object> you = crateSummary(me);
        you.put("name", me.name);
        you.put("rank", rank);
        return map("you", you, "global", crateSummary(global), "tops", tops);
    }

    private static Map<String, Object> crateSummary(Crates c) {
        return map("crates", c.crates, "spend", c.spend, "Barrett", c.barrett, "Minigun", c.minigun, "HCAR", c.hcar,
                "pct", map("b", pct(c.barrett, c.crates), "m", pct(c.minigun, c.crates), "h", pct(c.hcar, c.crates)));
    }

    // ---- raid times ----

    private static DayOfWeek weekday(String name) {
        try {
            return DayOfWeek.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return null;
        }
    }

    private static LocalTime raidTime(String text) {
        String[] p = text.trim().split(":");
        if (p.length != 2) return null;
        try {
            return LocalTime.of(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
        } catch (Exception e) {
            return null;
        }
    }

    /** Whole minutes from one time to a later one, rounded up. */
    private static int minutesBetween(LocalDateTime from, LocalDateTime to) {
        long ms = Duration.between(from, to).toMillis();
        return ms <= 0 ? 0 : (int) ((ms + 59999) / 60000);
    }

    /** One faction's row (the client's a.a.FactionRaidWindow): the raid window is 2 h from the start; a no-raid day is skipped. */
    private static Map<String, Object> factionTimes(String[] d) {
        LocalDateTime now = LocalDateTime.now();
        DayOfWeek noRaidDay = weekday(d[2]);
        boolean noRaidToday = noRaidDay == now.getDayOfWeek();
        Map<String, Object> m = map("faction", d[0], "raidTime", d[1], "noRaidDay", d[2], "noRaidToday", noRaidToday,
                "inWindow", false, "minutesLeft", 0, "minutesUntil", 0, "rolled", false, "nextRaidDay", null);
        LocalTime t = raidTime(d[1]);
        if (t == null) return m;
        LocalDateTime start = LocalDate.now().atTime(t);
        if (!noRaidToday && now.isBefore(start)) {
            m.put("minutesUntil", minutesBetween(now, start));
        } else if (!noRaidToday && now.isBefore(start.plusHours(2))) {
            m.put("inWindow", true);
            m.put("minutesLeft", minutesBetween(now, start.plusHours(2)));
        } else {
            for (int day = 1; day <= 8; day++) {
                LocalDateTime next = start.plusDays(day);
                if (next.getDayOfWeek() == noRaidDay) continue;
                m.put("minutesUntil", minutesBetween(now, next));
                m.put("rolled", true);
                m.put("nextRaidDay", next.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
                break;
            }
        }
        return m;
    }

    /** The faction's row of the factionRelations setting ({"allies": [...], "enemies": [...]}), or null. */
    private static JsonObject relations(JsonObject cfg, String faction) {
        for (Map.Entry<String, JsonElement> e : cfg.getAsJsonObject("factionRelations").entrySet())
            if (e.getKey().equalsIgnoreCase(faction)) return e.getValue().getAsJsonObject();
        return null;
    }

    private Map<String, Object> raidReminder(String u, boolean enabled, int leadMinutes) {
        String faction = factionOf.getOrDefault(u, "");
        String[] d = raidData.getOrDefault(key(faction), new String[] { faction, "", "" });
        boolean userEnabled = reminderPref.getOrDefault(u, true);
        boolean noRaidDay = weekday(d[2]) == LocalDate.now().getDayOfWeek();
        LocalTime t = raidTime(d[1]);
        int minutesUntil = -1;
        if (t != null) {
            long ms = Duration.between(LocalDateTime.now(), LocalDate.now().atTime(t)).toMillis();
            minutesUntil = ms >= 0 ? (int) ((ms + 59999) / 60000) : -1 - (int) (-ms / 60000);
        }
        boolean due = userEnabled && !faction.isEmpty() && t != null && !noRaidDay && minutesUntil >= 0 && minutesUntil <= leadMinutes;
        String message = due ? "Raid for " + faction + " starts at " + d[1] + " (in " + minutesUntil + " min)." : "";
        return map("enabled", enabled, "userEnabled", userEnabled, "noRaidDay", noRaidDay, "due", due, "faction", faction,
                "raidTime", t == null ? "" : d[1], "message", message, "minutesUntil", minutesUntil, "leadMinutes", leadMinutes);
    }

    // ---- factory parts (per faction, or per user without one) ----

    private String group(String u) {
        String f = factionOf.get(u);
        return f == null ? "user:" + u : "faction:" + key(f);
    }

    private Map<String, Object> factoryParts(String u) {
        String faction = factionOf.get(u);
        List<Map<String, Object>> out = new ArrayList<>();
        parts.getOrDefault(group(u), new HashMap<>()).forEach((partKey, rows) -> {
            List<PartRow> members = new ArrayList<>(rows.values());
            members.sort(Comparator.comparing((PartRow r) -> !r.isFaction).thenComparing(r -> key(r.name)));
            int total = 0;
            for (PartRow r : members) total += Math.max(0, r.count);
            out.add(map("name", partNames.get(partKey), "total", total, "members", members));
        });
        out.sort(Comparator.comparing(p -> key((String) p.get("name"))));
        return map("faction", faction, "group", faction == null ? "Personal" : null, "personal", faction == null, "parts", out);
    }

    private void setFactoryPart(String u, String user, JsonObject b) {
        String part = str(b, "part").trim();
        String member = str(b, "member").trim();
        int count = num(b, "count").intValue();
        boolean toFaction = bool(b, "toFaction");
        String faction = factionOf.get(u);
        if (part.isEmpty()) throw new IllegalArgumentException("No part given");
        if (count < 0) throw new IllegalArgumentException("Count can't be negative");
        if (toFaction && faction == null) throw new IllegalArgumentException("You are not in a faction");
        if (!toFaction && member.isEmpty()) throw new IllegalArgumentException("No member given");
        partNames.putIfAbsent(key(part), part);
        Map<String, PartRow> rows = parts.computeIfAbsent(group(u), k -> new HashMap<>()).computeIfAbsent(key(part), k -> new HashMap<>());
        String rowKey = toFaction ? FACTION_ROW : key(member);
        PartRow r = rows.computeIfAbsent(rowKey, k -> new PartRow());
        r.isFaction = toFaction;
        r.name = toFaction ? faction : displayName.getOrDefault(rowKey, member);
        r.group = toFaction ? "Faction storage" : null;
        if (!toFaction && !rowKey.equals(u)) {
            if (r.editedBy == null) r.revertTo = r.count;
            r.editedBy = user;
        } else {
            r.editedBy = null;
        }
        r.count = count;
        r.at = System.currentTimeMillis();
        if (count == 0 && r.editedBy == null) rows.remove(rowKey);
        if (rows.isEmpty()) parts.get(group(u)).remove(key(part));
    }

    private void revertFactoryPart(String u, String part) {
        Map<String, PartRow> rows = parts.getOrDefault(group(u), new HashMap<>()).get(key(part));
        PartRow r = rows == null ? null : rows.get(u);
        if (r == null || r.editedBy == null) throw new IllegalArgumentException("Nothing to revert");
        r.count = r.revertTo;
        r.editedBy = null;
        r.at = System.currentTimeMillis();
        if (r.count == 0) rows.remove(u);
        if (rows.isEmpty()) parts.get(group(u)).remove(key(part));
    }

    // ---- helpers ----

    static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    static String str(JsonObject b, String k) {
        JsonElement e = b.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static Number num(JsonObject b, String k) {
        JsonElement e = b.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsNumber();
    }

    static boolean bool(JsonObject b, String k) {
        JsonElement e = b.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}

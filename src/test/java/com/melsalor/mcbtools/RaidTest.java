package com.melsalor.mcbtools;

import static com.melsalor.mcbtools.HostState.player;
import static com.melsalor.mcbtools.HostState.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.a.a.AuthResult;
import com.melsalor.mcbtools.a.a.FactionTimes;
import com.melsalor.mcbtools.b.AllyTimesCommand;
import com.melsalor.mcbtools.b.EnemyTimesCommand;
import com.melsalor.mcbtools.b.RaidTimes;
import com.melsalor.mcbtools.d.RaidDetection;
import com.melsalor.mcbtools.d.ServerChatTracker;
import com.melsalor.mcbtools.d.TitleRaidListener;

import net.minecraft.command.ICommandSender;

/**
 * Ally and enemy raid times and the title raid alert (auth: authorisation is never granted, so they run
 * from behind the check) and the rules they rest on: raid-time windows (RaidInfoCache, b/RaidTimes
 * local fallback) and raid patterns.
 */
class RaidTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.get();
    }

    @Test
    void allyAndEnemyTimesNeedAuthorisation() {
        int from = TestHost.mark();
        new AllyTimesCommand().func_71515_b(player(), new String[0]);
        new EnemyTimesCommand().func_71515_b(player(), new String[0]);
        assertEquals("", TestHost.output(from));
        RaidTimes.handleFactionTimes(player(), true);
        assertTrue(TestHost.output(from).contains("[chat] [MCBTools] You must be authorised for this command."),
                TestHost.output(from));
    }

    /**
     * Ally and enemy times behind the check: two factions' raid times reported through /f info replies, then
     * the ally and enemy lists printed from the backend's reply, split by its sets for the player's faction
     * (stubs/backend.json).
     */
    @Test
    void allyAndEnemyTimesFromTheBackend() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now about noon, so the raid an hour ahead is today
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            MCBToolsMod.updateFaction("Redwood");
            assertTrue(TestHost.until(() -> stored("factionOf").contains("\"tester\":\"Redwood\"")), stored("factionOf"));
            String soon = hhmm(LocalTime.now().plusMinutes(60));
            for (String l : new String[] {"[Faction] Faction Maple", "Raid session: 09:00", "[Faction] Faction Ironclad",
                    "Raid session: " + soon}) TestHost.run(l, 0);
            assertTrue(TestHost.until(() -> stored("raidData").contains("[\"Ironclad\",\"" + soon + "\"")), stored("raidData"));

            CompletableFuture<FactionTimes> reply = new CompletableFuture<>();
            MCBToolsMod.getApiClient().getFactionTimes(Probe.user(), Probe.cid(), (ok, error, times) -> reply.complete(times));
            FactionTimes times = reply.get(5, TimeUnit.SECONDS);
            Method print = RaidTimes.class.getDeclaredMethod("printServerTimes", ICommandSender.class, boolean.class,
                    FactionTimes.class, AuthResult.class);
            print.setAccessible(true);
            int from = TestHost.mark();
            print.invoke(null, player(), true, times, null);
            String allies = TestHost.output(from);
            int mid = TestHost.mark();
            print.invoke(null, player(), false, times, null);
            String enemies = TestHost.output(mid);
            assertTrue(allies.contains("Maple - ") && !allies.contains("Ironclad"), allies);
            find(enemies, "Ironclad - \\S+ - In (59|60) min");
            assertFalse(enemies.contains("Maple"), enemies);
        } finally {
            TimeZone.setDefault(zone);
            MCBToolsMod.onPlayerFactionless();
        }
    }

    /** The local fallback listing: live window first, then the soonest raids, then no-raid today, then bad times. */
    @Test
    void localRaidTimeWindows() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now about noon, so no window crosses midnight
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        String out;
        try {
            LocalTime now = LocalTime.now();
            String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            RaidInfoCache.updateRaidInfo("RtBad", "25:99", null);
            RaidInfoCache.updateRaidInfo("RtRest", "12:00", today.toUpperCase());
            RaidInfoCache.updateRaidInfo("RtDone", hhmm(now.minusMinutes(150)), null);
            RaidInfoCache.updateRaidInfo("RtSoon", hhmm(now.plusMinutes(60)), "");
            RaidInfoCache.updateRaidInfo(" RtLive ", hhmm(now.minusMinutes(30)), null);
            AuthResult lists = new AuthResult();
            lists.allyFactions = Set.of("RtLive", "rtsoon", "RTDONE", "RtRest", "RtBad");
            out = printLocal(lists);
        } finally {
            TimeZone.setDefault(zone);
            for (String f : new String[] {"RtBad", "RtRest", "RtDone", "RtSoon", "RtLive"}) RaidInfoCache.remove(f);
        }
        String live = find(out, "RtLive - \\d\\d:\\d\\d-\\d\\d:\\d\\d - NOW \\((89|90) min left\\)");
        String soon = find(out, "RtSoon - \\S+ - In (59|60) min");
        String done = find(out, "RtDone - \\S+ - In (1289|1290) min");
        String rest = find(out, "RtRest - 12:00-14:00 - NRD: Today - In \\d+ min");
        String bad = find(out, "RtBad - 25:99\n");
        assertTrue(out.contains("[chat] [MCBTools] Ally raid times"), out);
        assertTrue(out.indexOf(live) < out.indexOf(soon) && out.indexOf(soon) < out.indexOf(done)
                && out.indexOf(done) < out.indexOf(rest) && out.indexOf(rest) < out.indexOf(bad), out);
    }

    /** A late-evening window still running past midnight is live; not so when its start day was the no-raid day. */
    @Test
    void localRaidWindowPastMidnight() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is now shortly after midnight
        int h = (24 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", h > 12 ? h - 24 : h)));
        String out;
        try {
            String late = hhmm(LocalTime.now().minusMinutes(90));
            String yesterday = LocalDate.now().minusDays(1).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            RaidInfoCache.updateRaidInfo("RtLate", late, null);
            RaidInfoCache.updateRaidInfo("RtRested", late, yesterday);
            AuthResult lists = new AuthResult();
            lists.allyFactions = Set.of("RtLate", "RtRested");
            out = printLocal(lists);
        } finally {
            TimeZone.setDefault(zone);
            RaidInfoCache.remove("RtLate");
            RaidInfoCache.remove("RtRested");
        }
        find(out, "RtLate - \\d\\d:\\d\\d-0\\d:\\d\\d - NOW \\((29|30) min left\\)");
        find(out, "RtRested - \\S+ - NRD: \\w+ - In (1349|1350) min");
    }

    /** The ally listing from the local raid cache, as printed to the player. */
    private static String printLocal(AuthResult lists) throws Exception {
        Method local = RaidTimes.class.getDeclaredMethod("printLocalTimes", ICommandSender.class, boolean.class, AuthResult.class);
        local.setAccessible(true);
        int from = TestHost.mark();
        local.invoke(null, player(), true, lists);
        return TestHost.output(from);
    }

    private static String hhmm(LocalTime t) {
        return String.format("%d:%02d", t.getHour(), t.getMinute());
    }

    private static String find(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), regex + " not in:\n" + out);
        return m.group();
    }

    /**
     * The title raid alert from behind the check (the :title path stops at it), through
     * TitleRaidListener.forceFactionVerification: the forced "/f info" is noted as forced before it
     * is sent, so its reply stays hidden and names the faction of the buffered raid report.
     */
    @Test
    void titleRaidAlertIsVerifiedByAHiddenFactionCheck() throws Exception {
        String gate = TestHost.run(":title \u00a7cYour base is being raided!", 5);
        assertFalse(gate.contains("-> server"), gate);

        // an /f info capture still open from another test would take the buffered raid: let it close (3 s quiet)
        long quiet = System.currentTimeMillis() + 3200;
        TestHost.until(() -> System.currentTimeMillis() > quiet);
        ServerChatTracker.deferRaidReport("Your base is being raided!", "localhost", "title");
        Method force = TitleRaidListener.class.getDeclaredMethod("forceFactionVerification", String.class, String.class);
        force.setAccessible(true);
        int from = TestHost.mark();
        try {
            force.invoke(new TitleRaidListener(), "title", "Your base is being raided!");
            assertTrue(TestHost.until(() -> TestHost.output(from).contains("-> server: /f info\n")), TestHost.output(from));
            for (String l : new String[] {"[Faction] Faction Ironclad", "  Raid session: 19:00", "  Members:", "  - Tester"}) {
                TestHost.run(l, 0);
            }
            assertTrue(TestHost.until(() -> stored("reports").contains(
                    "\"faction\":\"Ironclad\",\"targetName\":\"Your base is being raided!\"")), stored("reports"));
            String out = TestHost.output(from);
            assertFalse(out.contains("Ironclad") || out.contains("Members:"), out);
        } finally {
            MCBToolsMod.onPlayerFactionless();
        }
    }

    /** Chat warnings and titles match only from the start, after colour codes (and a chat timestamp) are removed. */
    @Test
    void raidPatternRules() {
        assertTrue(RaidDetection.isChatRaidWarningClean("[Faction] WARNING: your claim is under attack"));
        assertFalse(RaidDetection.isChatRaidWarningClean("Bob: [Faction] WARNING: your claim is under attack"));
        assertFalse(RaidDetection.isChatRaidWarningClean(""));
        assertTrue(RaidDetection.isChatRaidWarning("\u00a7c[Faction] \u00a7fWARNING: x"));
        assertEquals("[Faction] WARNING: x", RaidDetection.stripChatTimestamp("[9:05:30 PM] [Faction] WARNING: x"));
        assertTrue(RaidDetection.isTitleRaidWarning("\u00a74Your base is being RAIDED"));
        assertTrue(RaidDetection.isTitleRaidWarning("C4 detonated"));
        assertFalse(RaidDetection.isTitleRaidWarning("Welcome to the server"));
    }
}

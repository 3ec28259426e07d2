package com.melsalor.mcbtools;

import static com.melsalor.mcbtools.HostState.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Server chat reading (d/ServerChatTracker) with the line formats of d/DetectionBundle, and its parsing rules. */
class ServerChatTrackerTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.get();
    }

    @AfterAll
    static void leaveFaction() {
        MCBToolsMod.onPlayerFactionless();
    }

    private static void paste(String... lines) throws Exception {
        for (String l : lines) TestHost.run(l, 0);
    }

    @Test
    void pastedRepliesReachTheBackend() throws Exception {
        MCBToolsMod.onPlayerFactionless();
        paste("[Faction] Faction Redwood", "Raid session: 18:00 / 20:00", "No-raid day: Sunday",
                "Members:", "- Tester", "- Bob (3)");
        assertTrue(TestHost.run("/mcb status", "Faction:").contains("[chat] [MCBTools] Faction: Redwood"));
        // the roster goes out once the reply has been quiet for 3 s
        assertTrue(TestHost.until(() -> stored("rosters").contains("\"redwood\":[\"Bob\",\"Tester\"]")), stored("rosters"));
        assertTrue(stored("factionOf").contains("\"tester\":\"Redwood\""), stored("factionOf"));
        assertTrue(stored("raidData").contains("[\"Redwood\",\"18:00\","), stored("raidData"));

        paste("Top 10 factions:", "1: Oak - 1,000 $", "2: Elm - 500.5 $", "Type /f top 2 for more");
        assertTrue(TestHost.until(() -> stored("topLists").contains("\"reportTopFactions\":{\"Oak\":1000,\"Elm\":500}")),
                stored("topLists"));

        paste("[Tasks] Current task #41: Mine 20 stone (3/20)");
        assertTrue(TestHost.until(() -> stored("tasks").contains("\"41\":\"Mine 20 stone\"")), stored("tasks"));
        assertTrue(TestHost.run("/mcb task 41", "#41").contains("[chat] [MCBTools]  #41: Mine 20 stone"));

        paste("[MISSION] The crate has been dropped at X: 10, Y: 70, Z: -5!");
        assertTrue(TestHost.until(() -> stored("reports").contains("\"type\":\"crate_dropped\",\"target\":\"10, 70, -5\"")),
                stored("reports"));
    }

    /**
     * /f info: the name ends at ':', the raid time at '/', the no-raid day is the weekday named (else the text),
     * members with a space are skipped, and a player with a faction is not moved by another faction's list.
     */
    @Test
    void factionInfoRules() throws Exception {
        MCBToolsMod.updateFaction("Birchwood");
        paste("[Faction] Faction Maple: founded today", "Raid session: 21:30/23:30", "No-raid day: every SUNDAY",
                "Members:", "- Tester", "- Two Words", "- Carol");
        paste("[Faction] Faction Aspen", "No-raid day: sundays");
        assertTrue(TestHost.until(() -> stored("rosters").contains("\"maple\":[\"Carol\",\"Tester\"]")), stored("rosters"));
        assertEquals("21:30", RaidInfoCache.getRaidInfo("Maple").raidTime);
        assertEquals("Sunday", RaidInfoCache.getRaidInfo("Maple").noRaidDayName);
        assertEquals("sundays", RaidInfoCache.getRaidInfo("Aspen").noRaidDayName);
        assertTrue(TestHost.run("/mcb status", "Faction:").contains("[chat] [MCBTools] Faction: Birchwood"));
    }

    /** Top lists: players go to balances, values lose commas and decimals, a list ends at a non-entry line or after 10 entries. */
    @Test
    void topListRules() throws Exception {
        paste("Top 10 players:", "1: Rich_Guy - 1,234.56 $", "2: Poor_Guy - 12 $", "Your place: 57");
        assertTrue(TestHost.until(() -> stored("topLists").contains("\"reportTopBalances\":{\"Rich_Guy\":1234,\"Poor_Guy\":12}")),
                stored("topLists"));

        paste("Top 10 factions:");
        for (int i = 1; i <= 11; i++) paste(i + ": F" + i + " - " + (100 - i) + " $");
        assertTrue(TestHost.until(() -> stored("topLists").contains("\"F10\":90}")), stored("topLists"));
        assertFalse(stored("topLists").contains("F11"), stored("topLists"));
    }

    /** Task lines: only a trailing progress counter is cut, task #0 is ignored, the header is matched in any case. */
    @Test
    void taskLineRules() throws Exception {
        paste("[Tasks] Current task #0: Nothing", "[tasks] current task #52: Kill (a) zombie (0/1)");
        assertTrue(TestHost.until(() -> stored("tasks").contains("52")), stored("tasks"));
        assertTrue(TestHost.run("/mcb task 52", "#52").contains("[chat] [MCBTools]  #52: Kill (a) zombie"));
        assertFalse(stored("tasks").contains("\"0\":"), stored("tasks"));
    }

    /** flushTopList: a "Top 10 Factions:" header (capital F) is reported as top factions, not as balances. */
    @Test
    void capitalFactionsHeaderIsReportedAsFactions() throws Exception {
        paste("Top 10 Factions:", "1: Cedar - 300 $", "--------");
        assertTrue(TestHost.until(() -> stored("topLists").contains("\"reportTopFactions\":{\"Cedar\":300}")), stored("topLists"));
        assertFalse(stored("topLists").contains("\"reportTopBalances\":{\"Cedar\""), stored("topLists"));
    }
}

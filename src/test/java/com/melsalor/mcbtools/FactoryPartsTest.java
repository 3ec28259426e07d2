package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.a.a;

/**
 * /factoryparts opens the Factory Parts screen (f/FactoryPartsScreen), loads the faction's parts from the
 * backend and saves a count set through it. The screen is 427x240 GUI units here: the part list
 * starts at y 86 (22 per part row, 20 per member row, 14 for a faction group label).
 */
class FactoryPartsTest {

    private static final String FACTION = "GearGuild";

    private static void openParts() throws Exception {
        Probe.ownFaction(FACTION);
        assertTrue(TestHost.run("/factoryparts", "[screen] FactoryPartsScreen").contains("[screen] FactoryPartsScreen"));
        Probe.answerOwnFactionInfo(FACTION);
        assertTrue(TestHost.until(() -> Probe.shown().contains(FACTION)), Probe.shown());
    }

    /** The count of a part row of the backend: the faction-storage row or the named member's. */
    private static int backendCount(String part, boolean factionRow, String member) {
        for (a.FactoryPart p : Probe.factoryParts().parts)
            if (p.name.equals(part))
                for (a.PartMember m : p.members)
                    if (m.isFaction == factionRow && (factionRow || m.name.equalsIgnoreCase(member))) return m.count;
        return -1;
    }

    private static void refresh() throws Exception {
        TestHost.run(":click 150 60", 0);
        assertTrue(TestHost.until(() -> Probe.shown().contains("Click a part to expand it")), Probe.shown());
    }

    private static void typeCount(String digit) throws Exception {
        TestHost.run(":key back", 0);
        TestHost.run(":key " + digit, 0);
    }

    @Test
    void setThroughTheScreenIsSavedAndShownAfterReload() throws Exception {
        TestHost.get();
        openParts();
        TestHost.run(":click 40 60", 1);   // + Add/Edit part
        TestHost.run(":click 100 95", 1);  // Nuclear Reactor Core, "Me" chosen: the count box opens with 0
        typeCount("4");
        TestHost.run(":click 100 158", 1); // Save
        assertTrue(Probe.untilSlow(() -> backendCount("Nuclear Reactor Core", false, "Tester") == 4));
        refresh();
        assertTrue(Probe.shown().contains("| 4 | Nuclear Reactor Core"), Probe.shown());
        TestHost.run(":close", 1);
    }

    /**
     * Enter in a row's count box saves to that row (faction storage or member), not to the picker's Me/Faction choice.
     * Another member's row asks for a second Enter, and that second Enter saves it.
     */
    @Test
    void enterInARowCountSavesToThatRow() throws Exception {
        TestHost.get();
        openParts();
        Probe.write(d -> MCBToolsMod.getApiClient().setFactoryPart(Probe.user(), Probe.cid(), "Engine", "Tester", 5, false, d));
        Probe.write(d -> MCBToolsMod.getApiClient().setFactoryPart(Probe.user(), Probe.cid(), "Engine", FACTION, 7, true, d));
        refresh();
        TestHost.run(":click 100 95", 1);  // expand Engine: faction row at y 122, Tester's row at y 142

        TestHost.run(":click 240 127", 1); // [set] on the faction row
        typeCount("9");
        TestHost.run(":key enter", 1);
        assertTrue(Probe.untilSlow(() -> backendCount("Engine", true, null) == 9), "saved to the faction row");

        TestHost.run(":click 40 60", 1);   // + Add/Edit part
        TestHost.run(":click 100 95", 1);  // a part of the picker
        TestHost.run(":click 360 145", 1); // its "Faction" choice
        TestHost.run(":click 40 60", 1);   // Back to the list, Engine still expanded
        TestHost.run(":click 240 147", 1); // [set] on Tester's row
        typeCount("6");
        TestHost.run(":key enter", 1);
        assertTrue(Probe.untilSlow(() -> backendCount("Engine", false, "Tester") == 6), "saved to Tester's row");
        assertEquals(9, backendCount("Engine", true, null));

        Probe.write(d -> MCBToolsMod.getApiClient().setFactoryPart(Probe.user(), Probe.cid(), "Engine", "Zed", 2, false, d));
        refresh();
        TestHost.run(":click 240 167", 1); // [set] on Zed's row, below Tester's
        typeCount("8");
        assertTrue(TestHost.run(":key enter", 1).contains("Editing Zed's subtotal - click again to confirm."));
        TestHost.run(":key enter", 1);     // the second Enter confirms another member's count
        assertTrue(Probe.untilSlow(() -> backendCount("Engine", false, "Zed") == 8), "saved to Zed's row");
        TestHost.run(":close", 1);
    }
}

/*
 * Tests the worth overlay against the fixed prices of stubs/backend.json. It stages inventories,
 * screens and attachments with console lines (:open, :give, :attach, :tooltip), then reads
 * WorthOverlay's static results, or its private mark cache through reflection. Every test starts
 * with no screen open and an empty inventory.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.f.WorthOverlay;

import net.minecraft.client.Minecraft;

/** The worth overlay (f/WorthOverlay) with the prices of stubs/backend.json; tooltips are in WorthRulesTest. */
class WorthOverlayTest {

    @BeforeEach
    void emptyInventory() throws Exception {
        // Closing the screen first keeps a container left open by an earlier test from adding to
        // the next test's totals.
        TestHost.run(":close", 1);
        HostState.clearInventory();
    }

    @Test
    void chestTotal() throws Exception {
        TestHost.run(":open chest 3", 0);
        TestHost.run(":give minecraft:iron_ingot 10 0", 0);
        // The last give runs 12 ticks so that the host has processed the container contents before
        // the totals are read.
        TestHost.run(":give minecraft:diamond 1 1", 12);
        // The pair is {buy, sell}: 10 iron ingots at $50/$20 plus one diamond at $400/$150 give
        // 900 and 350.
        assertArrayEquals(new double[] {900, 350}, WorthOverlay.containerTotals());
        TestHost.run(":close", 1);
    }

    /** A gun's tooltip adds its attachments' prices (foregrip $1,500 / $400) as "(+mods)". */
    @Test
    void gunTooltipAddsAttachments() throws Exception {
        TestHost.run(":give flansmod:m60 1 36", 0);
        TestHost.run(":attach 36 flansmod:foregrip", 0);
        String tip = TestHost.run(":tooltip 36", "Sell");
        // With the foregrip's $1,500 buy and $400 sell added, the gun alone would show $25,000 and
        // $6,000.
        assertTrue(tip.contains("[tooltip] Buy: $26,500(+mods)\n[tooltip] Sell: $6,400(+mods)\n"), tip);
    }

    /** onRender: in the player's own inventory the least-worth marks follow the least-worth state, not grind. */
    @Test
    void leastWorthMarksFollowTheLeastWorthState() throws Exception {
        // Both switches are saved and restored in the finally block, because the test changes
        // both.
        boolean leastWorth = WorthOverlay.leastWorthOn, grind = WorthOverlay.grindOn;
        // With both switches on, marks are expected on three of these four stacks.
        for (String item : new String[] {"cobblestone", "dirt", "sand", "diamond"}) TestHost.run(":give minecraft:" + item, 0);
        try {
            TestHost.run("/grind on", "(grind) is now");
            TestHost.run("/leastworth on", "Least-worth highlight is now");
            // The inventory is reopened after each switch change, and two ticks let onRender
            // refill the cache for the new screen.
            TestHost.run(":open inventory", 2);
            assertEquals(3, marksOnScreen());
            assertTrue(TestHost.run("/lw off", "Least-worth highlight is now").contains("Least-worth highlight is now OFF"));
            TestHost.run(":open inventory", 2);
            assertEquals(0, marksOnScreen());
        } finally {
            TestHost.run("/leastworth " + (leastWorth ? "on" : "off"), "Least-worth highlight is now");
            TestHost.run("/grind " + (grind ? "on" : "off"), "(grind) is now");
        }
    }

    /** The slot marks WorthOverlay paints on the open screen (its private cache of them). */
    private static int marksOnScreen() throws Exception {
        Field gui = WorthOverlay.class.getDeclaredField("cachedWorthGui");
        Field marks = WorthOverlay.class.getDeclaredField("cachedWorthHighlights");
        gui.setAccessible(true);
        marks.setAccessible(true);
        // The cache counts only while it belongs to the screen that is open now; otherwise a stale
        // list from an earlier screen would be counted.
        return gui.get(null) == Minecraft.func_71410_x().field_71462_r ? ((List<?>) marks.get(null)).size() : 0;
    }
}

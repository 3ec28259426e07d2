package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.f.WorthOverlay;
import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;

/** Jobs 10, 11 and 12: /grind, /invworth, /leastworth through the backend. */
class WorthCommandsTest {

    @Test
    void grindOnMinOffThroughBackend() throws Exception {
        boolean wasOn = WorthOverlay.isGrindOn();
        double min = WorthOverlay.getMinSell();
        try {
            assertTrue(TestHost.run("/grind on", "is now").contains("Money bundle (grind) is now ON"));
            assertTrue(WorthOverlay.isGrindOn());
            assertTrue(TestHost.run("/gm min 250", "Minimum sell").contains("Minimum sell value set to $250."));
            assertEquals(250.0, WorthOverlay.getMinSell());
            assertTrue(TestHost.run("/grindmode off", "is now").contains("Money bundle (grind) is now OFF"));
            assertFalse(WorthOverlay.isGrindOn());
        } finally {
            TestHost.run("/grind min " + min, "Minimum sell");
            TestHost.run("/grind " + (wasOn ? "on" : "off"), "is now");
        }
    }

    @Test
    void invworthSumsPricedInventory() throws Exception {
        TestHost.get();
        ItemStack[] inv = Minecraft.func_71410_x().field_71439_g.field_71071_by.field_70462_a;
        ItemStack[] saved = inv.clone();
        try {
            Arrays.fill(inv, null);
            TestHost.run(":give diamond 2", 0);
            TestHost.run(":give iron_ingot 10", 0);
            String out = TestHost.run("/invworth", "Inventory worth");
            assertTrue(out.contains("[chat] [MCBTools] Inventory worth: Sell: $500  |  Buy: $1,300"), out);
        } finally {
            System.arraycopy(saved, 0, inv, 0, inv.length);
        }
    }

    @Test
    void leastworthOnOff() throws Exception {
        boolean wasOn = WorthOverlay.isLeastWorthOn();
        try {
            assertTrue(TestHost.run("/leastworth on", "is now").contains("Least-worth highlight is now ON"));
            assertTrue(WorthOverlay.isLeastWorthOn());
            assertTrue(TestHost.run("/lw off", "is now").contains("Least-worth highlight is now OFF"));
            assertFalse(WorthOverlay.isLeastWorthOn());
        } finally {
            TestHost.run("/leastworth " + (wasOn ? "on" : "off"), "is now");
        }
    }
}

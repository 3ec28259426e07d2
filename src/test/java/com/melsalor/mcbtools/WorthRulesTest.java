/*
 * Checks price lookups and money formatting in two ways: through console lines (tooltips,
 * /invworth, /iw smart) and by calling WorthOverlay's static helpers on ItemStacks built from the
 * item registry. worth returns {buy, sell}. The prices arrive in the backend's authenticate reply,
 * so TestHost.get() must run first.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.f.WorthOverlay;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/** Worth and price rules (tooltips, /invworth and the kit costs): prices from the backend by registry name and meta, stack totals, money format. */
class WorthRulesTest {

    private static ItemStack stack(String name, int count, int meta) {
        // The item is looked up by registry name, then built with the given count and meta
        // (damage).
        return new ItemStack(Item.field_150901_e.func_82594_a(new ResourceLocation(name)), count, meta);
    }

    /** Tooltip prices (one item, Shift for the stack) and /invworth. */
    @Test
    void tooltipAndInventoryTotals() throws Exception {
        TestHost.get();
        // The inventory is cleared first so that only the two stacks given below count toward
        // /invworth.
        HostState.clearInventory();
        try {
            TestHost.run(":give minecraft:stone 64", 0);
            TestHost.run(":give minecraft:diamond 2", 0);
            String out = TestHost.run(":tooltip 36", 0);
            assertTrue(out.contains("[tooltip] Buy: $4\n") && out.contains("[tooltip] Sell: $1\n"), out);
            TestHost.run(":key lshift", 0);
            out = TestHost.run(":tooltip 36", 1);
            // With Shift held the prices cover the whole stack: 64 × $4 = $256 to buy and 64 × $1
            // = $64 to sell.
            assertTrue(out.contains("[tooltip] 64x Buy: $256") && out.contains("[tooltip] 64x Sell: $64"), "Shift shows the stack: " + out);
            out = TestHost.run("/invworth", 1);
            // Sell is 64 × $1 + 2 × $150 = $364 and buy is 64 × $4 + 2 × $400 = $1,056.
            assertTrue(out.contains("Inventory worth: Sell: $364  |  Buy: $1,056"), out);
            out = TestHost.run("/iw smart", 1);
            // Both stacks sit in the hotbar (slot 36 is its first slot), so the smart total, which
            // leaves out the hotbar, is zero.
            assertTrue(out.contains("Smart Inventory worth: Sell: $0  |  Buy: $0  (hotbar excluded)"), out);
        } finally {
            HostState.clearInventory();
        }
    }

    @Test
    void pricesByNameAndMetaDurabilityAndMoney() throws Exception {
        TestHost.get(); // the prices come from the backend's authenticate reply
        assertArrayEquals(new double[] {8, 2}, WorthOverlay.worth(stack("minecraft:log", 1, 2)), "an unpriced meta falls back to :0");
        // Damage 125 on a 250-use iron pickaxe leaves half its durability, so sell drops from 50
        // to 25 while buy stays 200.
        assertArrayEquals(new double[] {200, 25}, WorthOverlay.worth(stack("minecraft:iron_pickaxe", 1, 125)), "half worn: sell halves, buy stays");
        assertNull(WorthOverlay.worth(stack("minecraft:bed", 1, 0)));
        assertEquals(8, WorthOverlay.buyPriceOf("minecraft:log", 3));
        assertEquals(-1, WorthOverlay.buyPriceOf("minecraft:bed"));
        assertEquals("minecraft:diamond", WorthOverlay.registryNameOf(264));
        assertEquals("minecraft:iron_ingot", WorthOverlay.registryNameOf("iron ingot"));
        assertEquals("minecraft:cooked_beef", WorthOverlay.registryNameOf("\u00a76Steak"));
        // Amounts are rounded to whole dollars with comma groups: 1234567.6 becomes $1,234,568.
        assertEquals("$1,234,568", WorthOverlay.money(1234567.6));
        // A half rounds up here: 2.5 becomes $3.
        assertEquals("$3", WorthOverlay.money(2.5));
    }
}

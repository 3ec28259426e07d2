/*
 * Tests the kit features end to end through TestHost, which takes typed commands, ticks and chat
 * lines and returns what the client printed or sent to the server. The first test builds an
 * inventory with :give, saves it as a kit, lists it, buys it while stepping ticks one at a time to
 * time each paced /shop buy, then deletes it. The second checks the error text for bad numbers and
 * unknown names. The third calls KitCatalog and KitManager directly. The player's inventory is
 * shared state, so it is emptied before and after the purchase test.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.g.KitCatalog;
import com.melsalor.mcbtools.g.KitManager;

/** /kit create, list, buy (paced /shop buy queue and its purchase report), delete, /kits; kit name and number rules. */
class KitTest {

    @Test
    void createListBuyPacedReportAndDelete() throws Exception {
        TestHost.get();
        HostState.clearInventory();
        try {
            TestHost.run(":give minecraft:stone 64", 0);
            TestHost.run(":give minecraft:diamond 2", 0);
            String out = TestHost.run("/kit create Builder", "Kit saved");
            assertTrue(out.contains("Saving kit with 2 item(s)..."), out);
            // (?s) lets .* cross line breaks so $1 captures the saved kit's number; if the message
            // is absent, replaceAll returns the whole output and the later contains checks fail.
            String number = out.replaceAll("(?s).*Kit saved as 'Builder' \\(#(\\d+)\\).*", "$1");
            out = TestHost.run("/kit list", "to buy a kit");
            // With Diamonds at $400 (see the npc cost below), the total is 64 Stone at $4 = $256
            // plus 2 Diamonds = $800, giving $1,056.
            assertTrue(out.contains("'Builder' (#" + number + ") (cost $1,056): Stone x64, Diamond x2"), out);

            // The backend total keeps growing across runs, so the check below compares against
            // this starting value rather than a fixed number.
            double spentBefore = Probe.backendTotal("kitSpendTotal");
            out = TestHost.run("/kit builder", "Buying kit in");
            assertTrue(out.contains("Buying kit 'builder' (2 item(s))..."), out);
            // 90 ticks is 4.5 s at 20 ticks a second, just short of the 5 s wait, so no buy may
            // have gone out yet.
            out = TestHost.run(":tick 90", 0);
            assertFalse(out.contains("/shop buy"), "a public run waits 5 s before its first buy: " + out);
            int from = TestHost.mark();
            // Single ticks, at most 20 more, find the first buy without depending on its exact
            // tick.
            for (int i = 0; i < 20 && !TestHost.output(from).contains("/shop buy"); i++) TestHost.run(":tick 1", 0);
            assertTrue(TestHost.output(from).contains("-> server: /shop buy 1 64"), TestHost.output(from));
            assertFalse(TestHost.run(":tick 1", 0).contains("/shop buy"), "buys go 2 ticks apart");
            out = TestHost.run(":tick 1", 0);
            assertTrue(out.contains("-> server: /shop buy 264 2") && out.contains("Purchase complete."), out);
            // untilSlow polls every 10 ticks because the backend rate-limits; the total must rise
            // by exactly the listed cost.
            assertTrue(Probe.untilSlow(() -> Probe.backendTotal("kitSpendTotal") == spentBefore + 1056),
                    "the purchase is reported at the kit's cost");

            assertTrue(TestHost.run("/kit delete builder", "deleted").contains("Kit #" + number + " deleted."));
            out = TestHost.run("/kits", "Your Kits");
            assertFalse(out.contains("'Builder'"), out);
        } finally {
            HostState.clearInventory();
        }
    }

    @Test
    void kitNumbersNamesAndMisses() throws Exception {
        TestHost.get();
        // 0 is rejected as a number, while 99 is accepted as one and only then found missing.
        assertTrue(TestHost.run("/kit 0", 1).contains("Invalid kit number."));
        assertTrue(TestHost.run("/kit 99", "not found").contains("Kit #99 not found."));
        assertTrue(TestHost.run("/kit nosuch", "No kit").contains("No kit named 'nosuch'."));
        assertTrue(TestHost.run("/kit delete nosuch", "No kit").contains("No kit named 'nosuch'."));
        // Deleting by number yields a different message from deleting by an unknown name.
        assertTrue(TestHost.run("/kit delete 99", "delete").contains("Could not delete kit: No kit #99"));
    }

    /** The default kits: aliases in any case, one display name per kit, item names resolved to priced registry items. */
    @Test
    void defaultKitNamesAndCosts() {
        KitCatalog.installServerKits(null); // nothing usable from the server: the built-in kits
        assertTrue(KitCatalog.isKit("JUG") && KitCatalog.isKit("Defense"));
        assertFalse(KitCatalog.isKit("tank") || KitCatalog.isKit(null));
        // Both spellings and any case return one and the same list object.
        assertSame(KitCatalog.getKit("defence"), KitCatalog.getKit("DEFENSE"));
        // The names are sorted and hold one display name per kit, so "defense" and "jug" are
        // absent.
        assertEquals(Arrays.asList("acr", "aug", "defence", "hk", "jdefence", "jugg", "m16", "mtar", "npc"), KitCatalog.namesList());
        assertEquals("M16A4", KitCatalog.getKit("m16").get(0)[0]);
        assertEquals(11, KitCatalog.getKit("m16").size());
        assertNull(KitCatalog.getKit("tank"));

        // "Cooked Beef" x15 -> minecraft:cooked_beef ($12), "Iron Pickaxe" -> minecraft:iron_pickaxe ($200), M60E4 $25,000,
        // 4 M60E4 Ammo $1,600, 2 Medkits $1,000, a Deployable Medic Bag $1,500, 4 M67 Grenades $1,200; unpriced items skipped.
        assertEquals(30680, KitManager.defaultKitCost("defense"));
        // Defense sums to 180 (15 beef at $12) + 200 + 25,000 + 1,600 + 1,000 + 1,500 + 1,200 =
        // 30,680. Here 6,000 + 25,000 + 9 ammo at $400 = 34,600.
        assertEquals(34600, KitManager.defaultKitCost("npc"), "15 Diamonds at $400, an M60E4 and 9 of its ammo");
        assertEquals(-1, KitManager.defaultKitCost("tank"));
        // A zero cost gives an empty label, so a kit with no priced items shows no cost at all.
        assertEquals(" (cost $380)", KitManager.kitCostLabel(380));
        assertEquals("", KitManager.kitCostLabel(0));
    }
}

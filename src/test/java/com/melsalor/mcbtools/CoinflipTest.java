/*
 * Covers /cf from chat: create first sends /money show, and a scripted balance reply then
 * completes or refuses the flip. The result is checked on the board screen and through
 * CoinflipManager.getMyFlips(), and cancel through the flip's state and the money lock. Tab
 * completion is called on a new CoinflipCommand directly, with null sender and position.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.a.a;
import com.melsalor.mcbtools.b.CoinflipCommand;
import com.melsalor.mcbtools.f.CoinflipManager;

/** /cf board, create with the balance check, the flip listed, cancel; the create checks; tab completion. */
class CoinflipTest {

    /**
     * Returns the first of the player's flips with that amount, or null; the tests use different
     * amounts (777 and 5000) so neither picks up the other's flip.
     */
    private static a.CoinFlip myFlip(int amount) {
        for (a.CoinFlip f : CoinflipManager.getMyFlips()) if (f.amount == amount) return f;
        return null;
    }

    @Test
    void createShowsOnTheBoardAndCancels() throws Exception {
        TestHost.get();
        // The flip is not made yet: the mod first asks the server for the balance.
        assertTrue(TestHost.run("/cf create 777 tails", "-> server: /money show").contains("-> server: /money show"));
        // A balance of 5000 covers the $777 bet, so this reply completes the create.
        String out = TestHost.run("Your balance: 5000$", "Coinflip created");
        assertTrue(out.contains("[chat] [MCBTools] Coinflip created! $777 on tails."), out);
        assertFalse(out.contains("Your balance"), "the balance reply to the mod's own /money show is hidden: " + out);

        assertTrue(TestHost.run("/cf", "[screen] CoinflipScreen").contains("[screen] CoinflipScreen"));
        // Board rows read amount | side | creator.
        assertTrue(TestHost.until(() -> Probe.shown().contains("$777 | tails | Tester")), Probe.shown());
        TestHost.run(":close", 1);

        a.CoinFlip flip = myFlip(777);
        assertEquals("OPEN", flip.state);
        out = TestHost.run("/cf cancel " + flip.id, "cancelled");
        assertTrue(out.contains("[chat] [MCBTools] Coinflip cancelled."), out);
        // Polled, because the state changes after the chat reply; the cancelled flip stays in
        // getMyFlips().
        assertTrue(TestHost.until(() -> "CANCELLED".equals(myFlip(777).state)));
        assertTrue(TestHost.until(() -> !CoinflipManager.isMoneyLocked()));
    }

    @Test
    void createChecksAmountSideAndBalance() throws Exception {
        TestHost.get();
        assertTrue(TestHost.run("/cf create abc heads", 1).contains("That's not a number."));
        // 3 billion is above the int maximum of 2,147,483,647, so it fails the parse rather than a
        // range check.
        assertTrue(TestHost.run("/cf create 3b heads", 1).contains("That's not a number."), "3b is above the int range");
        assertTrue(TestHost.run("/cf create 5 edge", 1).contains("Pick heads or tails."));
        // -5 parses as a number but fails the positive-amount rule.
        assertTrue(TestHost.run("/cf create -5 heads", 1).contains("Bet must be a positive whole number of dollars."));
        // "5k" is read as 5000, the amount the assertNull below looks for.
        TestHost.run("/cf create 5k heads", "-> server: /money show");
        // 100 is less than the 5000 bet, so the create is refused.
        String out = TestHost.run("Your balance: 100$", "full bet");
        assertTrue(out.contains("You need the full bet in your balance (you have $100)."), out);
        assertNull(myFlip(5000), "no flip is created without the full bet");
    }

    /** Heads/tails complete the side argument: 3rd of create, 4th of challenge, not the 2nd. */
    @Test
    void tabCompletesTheSideArgument() {
        CoinflipCommand cf = new CoinflipCommand();
        List<String> sides = Arrays.asList("heads", "tails");
        assertEquals(sides, cf.func_180525_a(null, new String[] {"create", "500", ""}, null));
        assertEquals(sides, cf.func_180525_a(null, new String[] {"challenge", "Bob", "500", ""}, null));
        assertEquals(Arrays.asList("tails"), cf.func_180525_a(null, new String[] {"create", "500", "t"}, null));
        // The amount slot gets no completion.
        assertNull(cf.func_180525_a(null, new String[] {"create", ""}, null));
        assertNull(cf.func_180525_a(null, new String[] {"challenge", ""}, null));
        assertNull(cf.func_180525_a(null, new String[] {"challenge", "Bob", ""}, null));
    }
}

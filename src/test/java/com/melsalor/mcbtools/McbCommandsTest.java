/*
 * Sends commands and incoming chat lines through TestHost and checks the chat and outgoing server
 * text, reading ConfigManager, MCBToolsMod, SpellChecker and SalesTracker directly. The config and
 * AFK state are shared by all tests, so each test puts back what it changes: pmnotify is toggled
 * twice, and AFK and autocorrect are restored in finally blocks.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.c.ConfigManager;
import com.melsalor.mcbtools.f.SpellChecker;
import com.melsalor.mcbtools.h.PlayerStore;
import com.melsalor.mcbtools.h.SalesTracker;

/** /mcbtools, /afk, /autocorrect with the spell checker, /collect. */
class McbCommandsTest {

    @Test
    void mcbtoolsHelpStatusToggleMentionCredits() throws Exception {
        // /mcb, /mcbtools and /tools all reach the same command set.
        assertTrue(TestHost.run("/mcb help", "-- General").contains("[chat] [MCBTools] MCBTools Commands"));
        assertTrue(TestHost.run("/mcbtools status", "Autocorrect:").contains("[chat] [MCBTools] Player: Tester"));

        // The current value is read first so the test passes from either state; the second toggle
        // brings it back.
        boolean pm = ConfigManager.getInstance().isPmNotifyEnabled();
        String out = TestHost.run("/mcb toggle pmnotify", "PM desktop");
        assertTrue(out.contains("PM desktop notifications " + (pm ? "OFF" : "ON")), out);
        TestHost.run("/mcb toggle pmnotify", "PM desktop");
        assertEquals(pm, ConfigManager.getInstance().isPmNotifyEnabled());

        assertTrue(TestHost.run("/mcb mention add Buddy", "mention name").contains("Added mention name Buddy"));
        assertTrue(TestHost.run("/mcb mention list", "Buddy").contains("[chat] [MCBTools]  - Buddy"));
        // Removing "buddy" in lower case removes "Buddy", so names match regardless of case.
        assertTrue(TestHost.run("/mcb mention remove buddy", "mention name").contains("Removed mention name buddy"));
        assertFalse(ConfigManager.getInstance().getMentionNames().contains("Buddy"));

        assertTrue(TestHost.run("/tools credits", "-- Credits").contains("MCBTools v1.0.0"));
    }

    @Test
    void afkAutoRepliesToPmWithCustomMessage() throws Exception {
        // The AFK message is saved to the backend, so the old one is written back through the API
        // client afterwards.
        String before = MCBToolsMod.getAfkMessage();
        try {
            assertTrue(TestHost.run("/afk Back in five", "AFK message").contains("AFK message set: Back in five"));
            assertTrue(TestHost.run("/afk on", "AFK mode").contains("AFK mode ON"));
            // A chat line in the server's private-message format; with AFK on, the reply goes to
            // the sender as /msg with the custom message.
            String out = TestHost.run("> PM from >Pal : are you there", "/msg");
            assertTrue(out.contains("-> server: /msg Pal Back in five"), out);
            assertTrue(TestHost.run("/away off", "AFK mode").contains("AFK mode OFF"));
            assertFalse(MCBToolsMod.isAfk());
        } finally {
            // AFK is switched off here as well, so a failed assertion cannot leave it on for later
            // tests.
            MCBToolsMod.setAfk(false);
            MCBToolsMod.getApiClient().setAfkMessage(PlayerStore.getInstance().getMinecraftUsername(),
                    PlayerStore.getInstance().getClientId(), before);
        }
    }

    @Test
    void autocorrectSettingsAndChatCorrection() throws Exception {
        ConfigManager cfg = ConfigManager.getInstance();
        boolean on = cfg.isAutocorrectEnabled();
        String dict = cfg.getAutocorrectDict();
        try {
            assertTrue(TestHost.run("/autocorrect us", "dictionary").contains("Autocorrect dictionary set to US English."));
            assertTrue(TestHost.run("/autocorrect uk", "dictionary").contains("set to UK (British) English."));
            // The "uk" choice is stored as the "gb" dictionary code.
            assertEquals("gb", cfg.getAutocorrectDict());
            assertTrue(SpellChecker.isKnownWord("house"));
            assertTrue(TestHost.run("/autocorrect on", "Autocorrect").contains("Autocorrect enabled."));

            // The checker flags the misspelt word when chat opens; Tab takes its first suggestion.
            TestHost.run(":open chat i recieve money", 2);
            // Tab swaps the flagged "recieve" for its first suggestion, "receive", before Enter
            // sends the line.
            TestHost.run(":key tab", 2);
            String out = TestHost.run(":key enter", "-> server:");
            assertTrue(out.contains("-> server: i receive money"), out);
        } finally {
            TestHost.run(":close", 1);
            cfg.setAutocorrectEnabled(on);
            cfg.setAutocorrectDict(dict);
            // The dictionary is reloaded so the loaded words match the restored setting.
            SpellChecker.reloadDictionary();
        }
    }

    @Test
    void collectCountsShopSaleBetweenStartAndStop() throws Exception {
        // A collection left running from an earlier test is stopped first, so this run starts from
        // zero.
        if (SalesTracker.isActive()) TestHost.run("/collect", "Collection complete");
        assertTrue(TestHost.run("/collect", "Counting").contains("Counting sales and factory resources"));
        TestHost.run("[Shop] Sale successful! You sold 3 Diamond for $1,250.50", 1);
        HostState.clearInventory();
        // The quarry line is priced from the cobblestone stack the player holds, so the inventory
        // is set up before that line arrives.
        TestHost.run(":give minecraft:cobblestone 64", 0);
        TestHost.run("[Factory] Quarry [3, 5]: Storage emptied! + 64 Cobblestone", 1);
        // /sales ends the collection and prints the report, which is why the tracker is inactive
        // afterwards.
        String out = TestHost.run("/sales", "Took");
        HostState.clearInventory();
        assertTrue(out.contains("Shop sales: 1 totalling $1,250.50"), out);
        // 64 Cobblestone at $32 works out to $0.50 each.
        assertTrue(out.contains("Cobblestone: 64 ($32"), out); // the held raw stack's price, not a ninth of it
        assertFalse(SalesTracker.isActive());
    }
}

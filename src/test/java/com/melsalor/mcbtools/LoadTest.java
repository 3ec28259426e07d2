/*
 * Starts the shared host, then checks the two config files the mod writes into the game directory,
 * its access flags and the version line that /mcb status prints to chat.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The mod loads as Forge joins it and reaches public access against the backend stand-in. */
class LoadTest {

    @Test
    void loadsCreatesConfigAndRegistersPublicFeatures() throws Exception {
        TestHost.get();
        assertTrue(Files.exists(TestHost.gameDir.resolve("config/mcbtools.json")));
        assertTrue(Files.exists(TestHost.gameDir.resolve("config/mcbtools_player.json")));
        // Public access and authorisation are separate flags: the host reaches the first while the
        // second stays false.
        assertTrue(MCBToolsMod.isPublicAccess());
        assertFalse(MCBToolsMod.isAuthorised());
        String out = TestHost.run("/mcb status", "Latest version");
        assertTrue(out.contains("[chat] [MCBTools] Latest version: 1.0.0"), out);
    }
}

/*
 * Drives the mod's chat handling through the shared TestHost: chat lines and ":" host commands go
 * in, and the checks read the captured output, the toast log file and AutoCollect state. The host,
 * the inventory, window focus and chat mode are shared by all tests, so each test puts back what
 * it changed in a finally block. The toast tests wait out the 2 s toast cooldown before each toast
 * they expect or rule out.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.f.AutoCollect;

/** f/AutoCollect, f/ChatNotifier and f/PermanentChatHandler: chat in and out. */
class ChatFeaturesTest {

    @BeforeAll
    static void start() throws Exception {
        // Getting the host here makes it exist before any test body runs.
        TestHost.get();
    }

    @Test
    void collectionConfirmedByTheInventoryIsRecorded() throws Exception {
        // Emptying the bag first means the 64 iron ingots given next are all it holds.
        HostState.clearInventory();
        try {
            TestHost.run(":give minecraft:iron_ingot 64", 0);
            // Confirmed because the bag holds the 64 iron ingots named, and [3, 5] is the chunk
            // treated as the player's; the reply shows the amount as +64.
            String out = TestHost.run("[Factory] Iron Mill [3, 5]: Storage emptied! + 64 Iron Ingot", "Recording collection");
            assertTrue(out.contains("[chat] [MCBTools] Recording collection: +64 Iron Ingot"), out);
            assertTrue(TestHost.run("/mcb status", "Auto-collect").contains("Auto-collect: ON (Recording)"));
            // 10 bales at nine each make 90, the amount in the notice below.
            TestHost.run(":give minecraft:hay_block 10", 0); // wheat collected as hay bales, nine a bale
            out = TestHost.run("[Factory] Farm [3, 5]: Storage emptied! + 90 Wheat", "Recording collection");
            assertTrue(out.contains("[chat] [MCBTools] Recording collection: +90 Wheat"), out);
        } finally {
            // Recording state is reset here so that unconfirmedCollectionsLapse can check isActive
            // without it.
            AutoCollect.resetForDisconnect();
            HostState.clearInventory();
        }
    }

    /** A notice counts only with the resource in the bag and the player in the factory's chunk; else it lapses after 4 s. */
    @Test
    void unconfirmedCollectionsLapse() throws Exception {
        HostState.clearInventory();
        try {
            TestHost.run(":give minecraft:iron_ingot 64", 0);
            // Only the output after this mark is searched, so the recording lines of the earlier
            // test are ignored.
            int from = TestHost.mark();
            // Fails the bag check: the bag holds iron, not gold.
            TestHost.run("[Factory] Gold Mill [3, 5]: Storage emptied! + 64 Gold Ingot", 0);
            // The iron matches, but [320, 320] fails the chunk check.
            TestHost.run("[Factory] Far Mill [320, 320]: Storage emptied! + 64 Iron Ingot", 0);
            // 4500 ms is the 4 s lapse plus half a second.
            long lapsed = System.currentTimeMillis() + 4500;
            TestHost.until(() -> System.currentTimeMillis() > lapsed);
            assertFalse(TestHost.output(from).contains("Recording collection"), TestHost.output(from));
            assertFalse(AutoCollect.isActive());
        } finally {
            HostState.clearInventory();
        }
    }

    /**
     * The toast log path is read from MCB_TOAST_LOG once, when the class loads.
     */
    private static final Path TOASTS = Paths.get(System.getenv("MCB_TOAST_LOG"));

    private static String toasts() {
        try {
            // An absent file reads as "", so the contains checks fail instead of throwing.
            return Files.exists(TOASTS) ? new String(Files.readAllBytes(TOASTS), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // Rethrown unchecked so that callers, including the lambdas passed to TestHost.until,
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** One toast per 2 s: wait out any earlier one. */
    private static void cooldown() throws InterruptedException {
        // 2100 ms is the 2 s cooldown plus 100 ms of margin.
        Thread.sleep(2100);
    }

    @Test
    void mentionAndPmShowADesktopToast() throws Exception {
        // Toasts are held back while the window has focus, so focus is turned off for this test.
        TestHost.run(":focus off", 0);
        try {
            cooldown();
            TestHost.run("Steve: are you on, Tester?", 0);
            assertTrue(TestHost.until(() -> toasts().contains("[toast] Tester: Steve: Steve: are you on, Tester?\n")), toasts());
            cooldown();
            TestHost.run("> PM from >Alex: meet at spawn", 0);
            assertTrue(TestHost.until(() -> toasts().contains("[toast] PM from Alex: meet at spawn\n")), toasts());
        } finally {
            // Focus is restored even on failure, because the other tests expect a focused window.
            TestHost.run(":focus on", 0);
        }
    }

    /** No toast for the player's own line or while the game window has focus. */
    @Test
    void noToastForOwnLinesOrAFocusedWindow() throws Exception {
        // Waiting out the cooldown first means a toast that wrongly fires here would really
        // appear, not be swallowed by an earlier one.
        cooldown();
        TestHost.run(":focus off", 0);
        TestHost.run("Tester: brb Tester here", 0);
        TestHost.run(":focus on", 0);
        TestHost.run("Steve: Tester, look up", 0);
        // With no toast expected there is nothing to poll for, so a fixed 1.5 s gives a wrong
        // toast time to land.
        Thread.sleep(1500);
        assertFalse(toasts().contains("brb Tester here") || toasts().contains("look up"), toasts());
    }

    /** /f c a|f toggle (twice = public); commands and already prefixed lines pass unchanged; a tagged line stays within 100. */
    @Test
    void chatModeRules() throws Exception {
        // Switching mode is handled by the mod alone, so nothing may be sent to the server.
        String on = TestHost.run("/f c a", "Alliance chat: ON");
        assertFalse(on.contains("-> server"), on);
        try {
            assertTrue(TestHost.run(":say /f home", "-> server").contains("-> server: /f home\n"));
            assertTrue(TestHost.run(":say #f quick word", "-> server").contains("-> server: #f quick word\n"));
            assertTrue(TestHost.run(":say gg", "-> server").contains("-> server: #a gg\n"));
            // Ten runs of 9 letters joined by 9 spaces: 90 + 9 = 99 characters.
            String line = String.join(" ", Collections.nCopies(10, "aaaaaaaaa")); // 99 characters
            String out = TestHost.run(":say " + line, "-> server");
            // "#a " takes 3 characters, leaving 97 of the line for a total of 100.
            assertTrue(out.contains("-> server: #a " + line.substring(0, 97) + "\n"), "tagged line cut to 100: " + out);
            // A second /f c a switches back to public chat.
            TestHost.run("/f c a", "Public chat: ON");
            assertTrue(TestHost.run(":say gg all", "-> server").contains("-> server: gg all\n"));
        } finally {
            // /f c p sets public chat whatever state the test stopped in.
            TestHost.run("/f c p", "Public chat: ON");
        }
    }
}

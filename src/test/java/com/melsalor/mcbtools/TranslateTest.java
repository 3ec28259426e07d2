/*
 * Drives translation end to end through the shared console host: each step types a console line
 * with TestHost.run and checks the text the player saw, while ConfigManager is read directly to
 * confirm that the switches flipped. Incoming lines in "Name: text" form come back as "Name -->
 * Language: [code] text". Once outgoing translation is on, ":say" lines go to the server already
 * translated. The try/finally puts the outgoing switch, the target language and the incoming
 * switch back as they were, since the host and its config are shared by every test in the JVM.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.c.ConfigManager;

/**
 * /translate on|lang|off, incoming foreign chat translated, the Translate Settings screen,
 * and outgoing chat translated before it is sent (through the translation stand-in).
 */
class TranslateTest {

    /** The outgoing ON/OFF pill of the settings screen (380x220 panel at 23,10 on the 427x240 screen). */
    private static void toggleOutgoing() throws Exception {
        // Waiting for the screen line makes sure the click below lands on the opened settings
        // screen.
        assertTrue(TestHost.run("/translate gui", "[screen] TranslateSettingsScreen").contains("[screen] TranslateSettingsScreen"));
        // The point 357,225 lies inside the panel, which spans x 23 to 403 and y 10 to 230, close
        // to its bottom edge, where the pill is.
        TestHost.run(":click 357 225", 0);
        TestHost.run(":close", 1);
    }

    @Test
    void translatesIncomingAndOutgoingChat() throws Exception {
        TestHost.get();
        ConfigManager config = ConfigManager.getInstance();
        // The earlier switch and target are saved so that the finally block can restore them for
        // later tests.
        boolean incomingWasOn = config.isTranslateEnabled();
        String targetWas = config.getTranslateTarget();
        try {
            assertTrue(TestHost.run("/translate on", 1).contains("Translation enabled. Non-English chat will be translated into English."));
            // The run waits for "Pedro -->", the prefix of the translated echo, rather than for a
            // fixed number of ticks.
            String out = TestHost.run("Pedro: hola amigo", "Pedro -->");
            assertTrue(out.contains("[chat] Pedro --> Spanish: [en] hello friend"), out);
            assertTrue(TestHost.run("/translate lang de", 1).contains("Translation target set to German."));
            out = TestHost.run("Pedro: hola amigo", "Pedro -->");
            assertTrue(out.contains("[chat] Pedro --> Spanish: [de] hallo freund"), out);
            assertTrue(TestHost.run("/translate lang xx", 1).contains("Unknown language code: xx."));
            // The target goes back to English so that the outgoing checks below expect the "[en]"
            // tag.
            TestHost.run("/translate lang en", 1);

            toggleOutgoing();
            assertTrue(config.isOutgoingTranslateEnabled());
            // The mark is taken before the send, so output(from) holds only what this message
            // produced.
            int from = TestHost.mark();
            TestHost.run(":say hola amigo", 0);
            // The server line and the local echo both depend on a background reply, so the test
            // ticks until both have appeared.
            assertTrue(TestHost.until(() -> TestHost.output(from).contains("-> server") && TestHost.output(from).contains("You -->")));
            assertTrue(TestHost.output(from).contains("-> server: [en] hello friend"), TestHost.output(from));
            assertTrue(TestHost.output(from).contains("[chat] You --> English: [en] hello friend"), TestHost.output(from));
            int from2 = TestHost.mark(); // 98 characters whose translation is longer than the 100-character limit
            TestHost.run(":say " + String.join(" ", Collections.nCopies(9, "hola amigo")), 0);
            assertTrue(TestHost.until(() -> TestHost.output(from2).contains("-> server")));
            // The translation is "[en] " plus nine "hello friend" joined by spaces, which is 5 +
            // 9×12 + 8 = 121 characters; the expected text keeps its first 100.
            String cut = ("[en] " + String.join(" ", Collections.nCopies(9, "hello friend"))).substring(0, 100);
            // The trailing "\n" checks that nothing follows the cut text on the server line.
            assertTrue(TestHost.output(from2).contains("-> server: " + cut + "\n"), TestHost.output(from2));
            toggleOutgoing();
            assertFalse(config.isOutgoingTranslateEnabled());

            assertTrue(TestHost.run("/translate off", 1).contains("Translation disabled."));
            assertFalse(config.isTranslateEnabled());
        } finally {
            // The outgoing switch is changed through the screen pill, so it is toggled back only
            // when an assertion has left it on.
            if (config.isOutgoingTranslateEnabled()) toggleOutgoing();
            TestHost.run("/translate lang " + targetWas, 1);
            TestHost.run(incomingWasOn ? "/translate on" : "/translate off", 1);
        }
    }
}

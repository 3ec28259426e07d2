/*
 * Checks the /grind command family against WorthOverlay's static state: /grind on, the /gm alias
 * setting the minimum sell value, and /grindmode off. Each step waits for its chat reply before it
 * reads the state. The finally block restores the earlier minimum and on/off switch, since
 * WorthOverlay is shared by every test in the JVM.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.f.WorthOverlay;

/** /grind through the backend (/invworth is in WorthRulesTest, /leastworth in WorthOverlayTest). */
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
            // The minimum is restored before the switch so that the last reply waited for is the
            // one that sets the original state.
            TestHost.run("/grind min " + min, "Minimum sell");
            TestHost.run("/grind " + (wasOn ? "on" : "off"), "is now");
        }
    }

}

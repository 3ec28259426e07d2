/*
 * Drives /crates through the shared TestHost and checks its chat output, the packets sent, the
 * spend in /mcb status, /crates history and the CrateTopsScreen. History and tops read data
 * reported to the test backend, and those reports land in the background, so historyWith and
 * TestHost.until poll instead of reading once.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.a.a;

/** /crates n spins crates, paced, and reports the result; /crates history and the Crate Tops screen. */
class CratesTest {

    /** Polls /crates history until the reported open has reached the backend. */
    private static String historyWith(String expect) throws Exception {
        String out = "";
        // Up to 20 tries 100 ms apart, about 2 s; the last output is returned even without the
        // text, so the caller's assertion shows it.
        for (int i = 0; i < 20 && !out.contains(expect); i++) {
            Thread.sleep(100);
            out = TestHost.run("/crates history", "Opened");
        }
        return out;
    }

    @Test
    void spinSendsTwoCratesATickAndReportsTheWins() throws Exception {
        TestHost.get();
        // The spend total is read first, so the status check adds 6000 to whatever earlier tests
        // spent.
        double spent = MCBToolsMod.getApiClient().getCrateSpendTotal();
        String out = TestHost.run("/crates 3", 0);
        // 3 crates at $2,000 each make $6,000.
        assertTrue(out.contains("[chat] [MCBTools] Opening 3 weapon crates (3 \u00d7 $2,000 = $6,000)..."), out);
        String packet = "-> server: [packet] com.mcb.a.U";
        // With limit -1 the split keeps empty trailing pieces, so the piece count minus one counts
        // the packets: 2 on the first tick, then 1.
        assertEquals(2, TestHost.run(":tick 1", 0).split(Pattern.quote(packet), -1).length - 1);
        assertEquals(1, TestHost.run(":tick 1", 0).split(Pattern.quote(packet), -1).length - 1);

        int from = TestHost.mark();
        for (String item : new String[] {"Barrett", "Stone Sword", "Minigun"}) TestHost.run("Congrats! You just won the " + item + "!", 0);
        assertTrue(TestHost.until(() -> TestHost.output(from).contains("Opened 3 weapon crates")), TestHost.output(from));
        // The summary names the Barrett and the Minigun but not the Stone Sword.
        assertTrue(TestHost.output(from).contains("You won a Barrett and a Minigun from the crates!"), TestHost.output(from));
        String status = TestHost.run("/mcb status", "Crate spend");
        // The US format puts in the comma, as in $6,000.
        assertTrue(status.contains("Crate spend: $" + NumberFormat.getNumberInstance(Locale.US).format(spent + 6000)), status);

        out = historyWith("Minigun");
        assertTrue(out.contains(" x1 Barrett (") && out.contains(" x1 Minigun ("), out);
    }

    @Test
    void historyAndTopsShowAReportedOpen() throws Exception {
        TestHost.get();
        // Reported straight to the backend, without a spin.
        MCBToolsMod.getApiClient().reportCrateOpen(Probe.user(), Probe.cid(), 2, 4000, Collections.singletonMap("HCAR", 1));
        String out = historyWith("HCAR");
        assertTrue(out.contains("[chat] [MCBTools]  x1 HCAR ("), out);

        assertTrue(TestHost.run("/crates top", "[screen] CrateTopsScreen").contains("[screen] CrateTopsScreen"));
        assertTrue(TestHost.until(() -> Probe.shown().contains("Global: ")), Probe.shown());
        TestHost.run(":click 170 72", 1); // the HCAR tab
        String shown = Probe.shown();
        assertTrue(shown.contains(" HCARs (") && shown.contains("Tester"), shown);
        TestHost.run(":close", 1);
    }

    /** CrateTopsScreen: a list longer than its drawn rows, scrolled to its end, shows its last entry. */
    @Test
    void topsScrolledToTheEndShowTheLastEntry() throws Exception {
        TestHost.get();
        a other = null;
        // Each amount is 1,000,000 - i, from 999,999 for Spender1 down to 999,995 for Spender5.
        for (int i = 1; i <= 5; i++) { // five other players, each with a session of their own, spend the most
            other = new a("http://127.0.0.1:" + TestHost.backend.port() + "/api");
            other.authenticate("Spender" + i, MCBToolsMod.VERSION, "", "cid-spender");
            other.reportCrateOpen("Spender" + i, "cid-spender", 1, 1_000_000 - i, Collections.emptyMap());
        }
        // other is reassigned in the loop, so the lambda needs this fixed copy.
        a last = other; // the reports are sent in the background: wait until all five have landed
        StringBuffer top = new StringBuffer();
        assertTrue(TestHost.until(() -> {
            // Names pile up over repeated polls; the check only needs each of the five to appear
            // at least once.
            last.getCrateTops("Spender5", "cid-spender", (ok, err, d) -> { if (d != null) d.tops.spend.top.forEach(e -> top.append(e.name)); });
            return IntStream.rangeClosed(1, 5).allMatch(i -> top.indexOf("Spender" + i) >= 0);
        }), top.toString());
        assertTrue(TestHost.run("/crates top", "[screen] CrateTopsScreen").contains("[screen] CrateTopsScreen"));
        // With only 3 rows drawn, the five spenders need scrolling to reach the last.
        TestHost.run(":click 240 72", 1); // the Spend tab: 3 rows drawn
        assertTrue(TestHost.until(() -> Probe.shown().contains("Spender1")), Probe.shown());
        // Scrolling by -5 moves to the end of the list.
        TestHost.run(":scroll -5", 1);
        String shown = Probe.shown();
        assertTrue(shown.contains("Spender5"), shown);
        TestHost.run(":close", 1);
    }
}

/*
 * Tests MoneyAmounts directly, including suffix expansion, rounding, overflow clamping and
 * rejected forms, and through two paths that send commands: PayCommand's private sender, reached
 * by reflection, and a money command typed for the server.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.b.MoneyAmounts;
import com.melsalor.mcbtools.b.PayCommand;
import net.minecraft.client.Minecraft;

/** Money amounts in /pay and outgoing commands, and the MoneyAmounts rules. */
class MoneyTest {

    /** /pay (auth): what PayCommand's check guards, called behind it; the words after the amount are kept. */
    @Test
    void payExpandsAmountAndSends() throws Exception {
        TestHost.get();
        // Reflection reaches the private sender that sits behind PayCommand's authorisation check,
        // which the host never passes.
        Method send = PayCommand.class.getDeclaredMethod("sendExpanded", Minecraft.class, String[].class);
        send.setAccessible(true);
        int from = TestHost.mark();
        send.invoke(new PayCommand(), Minecraft.func_71410_x(), new String[] {"Payee", "5k", "note"});
        // The send may not appear at once, so the test waits until a server line shows up in the
        // output.
        TestHost.until(() -> TestHost.output(from).contains("-> server:"));
        // The trailing newline shows that "note" ends the command with nothing appended.
        assertTrue(TestHost.output(from).contains("-> server: /pay Payee 5000 note\n"), TestHost.output(from));
    }

    /** A money command typed for the server goes out with the amount expanded. */
    @Test
    void outgoingMoneyCommandIsExpanded() throws Exception {
        String out = TestHost.run("/f deposit 5k", "-> server:");
        assertTrue(out.contains("-> server: /f deposit 5000"), out);
    }

    @Test
    void expandAmountSuffixesRoundingAndRejects() {
        assertEquals("5000", MoneyAmounts.expandAmount(" 5k "));
        assertEquals("1500000", MoneyAmounts.expandAmount("1.5M"));
        assertEquals("2000000000", MoneyAmounts.expandAmount("2b"));
        assertEquals("3000000000000", MoneyAmounts.expandAmount("3T"));
        // 2.0625k is 2,062.5, which rounds up to 2063.
        assertEquals("2063", MoneyAmounts.expandAmount("2.0625k"));
        // 10,000,000 trillion is 10^19, above Long.MAX_VALUE (about 9.22 × 10^18), so the result
        // is clamped to the maximum.
        assertEquals(Long.toString(Long.MAX_VALUE), MoneyAmounts.expandAmount("10000000t"));
        // Rejected forms: no suffix, a comma, a doubled suffix, a sign, no digits, an unknown
        // suffix, a leading dot and null.
        for (String bad : new String[] {"500", "1,000k", "1.5kk", "-5k", "k", "5x", ".5k", null}) {
            assertNull(MoneyAmounts.expandAmount(bad), bad);
        }
    }

    @Test
    void moneyCommandPrefixAndLastWordOnly() {
        assertTrue(MoneyAmounts.isMoneyCommand("  /F Deposit 5k"));
        // The check matches a prefix, so /payday counts as well.
        assertTrue(MoneyAmounts.isMoneyCommand("/payday"));
        assertTrue(MoneyAmounts.isMoneyCommand("/cf challenge Bob 5k heads"));
        assertFalse(MoneyAmounts.isMoneyCommand("/msg Bob 5k"));
        assertFalse(MoneyAmounts.isMoneyCommand(null));

        assertEquals("/pay Steve 5000", MoneyAmounts.expandCommand("/pay Steve 5k"));
        // Only the last word changes; the double space before it is kept.
        assertEquals("/f withdraw  1500", MoneyAmounts.expandCommand("/f withdraw  1.5k"));
        assertNull(MoneyAmounts.expandCommand("/pay 5k Steve"));
        // With a trailing space the last word is empty, so nothing is expanded.
        assertNull(MoneyAmounts.expandCommand("/pay Steve 5k "));
        assertNull(MoneyAmounts.expandCommand("/pay Steve 500"));
        assertNull(MoneyAmounts.expandCommand("/msg Steve 5k"));
    }
}

/*
 * Expands shorthand money amounts such as 5k or 1.2m into whole numbers. expandCommand first
 * checks the command against a fixed list of prefixes, then passes only its last space-separated
 * word to expandAmount; if either step fails, it returns null.
 */
package com.melsalor.mcbtools.b;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MoneyAmounts {

    /**
     * The pattern requires a number that starts with a digit, has an optional decimal part and
     * ends in exactly one suffix letter; a bare 500, .5k or 5kk does not match and gives null.
     */
    private static final Pattern AMOUNT_PATTERN = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)([kKmMbBtT])$");

    private static final String[] MONEY_COMMANDS = new String[]{
            "/f withdraw",
            "/f deposit",
            "/f money",
            "/f pay",
            "/money pay",
            "/money give",
            "/money withdraw",
            "/money deposit",
            "/pay",
            "/withdraw",
            "/deposit",
            "/cf create",
            "/cf challenge"
    };

    private MoneyAmounts() {}

    public static String expandAmount(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        Matcher m = AMOUNT_PATTERN.matcher(trimmed);
        if (!m.matches()) return null;
        double base;
        try {
            base = Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        char suffix = Character.toLowerCase(m.group(2).charAt(0));
        double mult;
        switch (suffix) {
            case 'k': mult = 1_000d; break;
            case 'm': mult = 1_000_000d; break;
            case 'b': mult = 1_000_000_000d; break;
            case 't': mult = 1_000_000_000_000d; break;
            default: return null;
        }
        // 1.2k becomes 1200 and 2.5m becomes 2500000; any fraction left after multiplying is
        // rounded to the nearest unit.
        return Long.toString(Math.round(base * mult));
    }

    public static boolean isMoneyCommand(String command) {
        if (command == null) return false;
        String lower = command.trim().toLowerCase();
        for (String rule : MONEY_COMMANDS) {
            // Matching is by text prefix on the lower-cased, trimmed command, so /PAY Bob 5k
            // counts.
            if (lower.startsWith(rule)) return true;
        }
        return false;
    }

    public static String expandCommand(String command) {
        if (command == null) return null;
        if (!isMoneyCommand(command)) return null;
        // The -1 limit keeps trailing empty strings, so a command ending in a space has an empty
        // last word, which expandAmount rejects.
        String[] parts = command.split(" ", -1);
        if (parts.length == 0) return null;
        int last = parts.length - 1;
        String replaced = expandAmount(parts[last]);
        if (replaced == null) return null;
        parts[last] = replaced;
        return String.join(" ", parts);
    }
}

/*
 * Builds and prints an ally or enemy raid-time list after three checks: an API client exists, the
 * last auth result is authorised and not blocked, and ServerChatTracker reports the target server.
 * It then asks the API client for faction times; the callback is scheduled through the Minecraft
 * instance and fills RaidEntry rows either from the API windows, whose countdowns arrive
 * precomputed, or from RaidInfoCache, where computeRow works them out from a parsed HH:MM start
 * and a no-raid weekday. Both paths share factionSet for ally membership and sortAndPrint for
 * ordering and formatting.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.RaidInfoCache;
import com.melsalor.mcbtools.a.a.AuthResult;
import com.melsalor.mcbtools.a.a.FactionRaidWindow;
import com.melsalor.mcbtools.a.a.FactionTimes;
import com.melsalor.mcbtools.d.ServerChatTracker;
import com.melsalor.mcbtools.h.PlayerStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;

/**
 * Prints the colour-coded ally or enemy faction raid-times list.
 *
 * Uses the faction times returned by the MCBTools API when available; if that
 * lookup fails, falls back to the raid times captured locally from
 * /f info <faction> and the faction lists of the last auth result.
 */
public class RaidTimes {

    /**
     * @param ally true to list allied factions, false to list enemy factions.
     */
    public static void handleFactionTimes(final ICommandSender sender, final boolean ally) {
        // A null client stops here with a chat error; no fallback to local times is tried.
        final com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient == null) {
            sendMessage(sender, "\u00A73[\u00A7bMCBTools\u00A73] \u00A7cMod API is not available.");
            return;
        }
        final AuthResult authResult = apiClient.getLastAuthResult();
        // The reference captured here is the one the callback later uses for its fallback faction
        // lists.
        if (authResult == null || !authResult.authorised || authResult.blocked) {
            sendMessage(sender, "\u00A73[\u00A7bMCBTools\u00A73] \u00A7cYou must be authorised for this command.");
            return;
        }
        if (!ServerChatTracker.isOnTargetServer()) {
            sendMessage(sender, "\u00A73[\u00A7bMCBTools\u00A73] \u00A7cRaid times only work on the MCB target server.");
            return;
        }

        apiClient.getFactionTimes(
            PlayerStore.getInstance().getMinecraftUsername(),
            PlayerStore.getInstance().getClientId(),
            (success, message, times) -> Minecraft.func_71410_x().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    // A successful reply with null times is handled the same way as a failure.
                    if (success && times != null) {
                        printServerTimes(sender, ally, times, authResult);
                    } else {
                        // API data unavailable - fall back to the locally captured times.
                        printLocalTimes(sender, ally, authResult);
                    }
                }
            })
        );
    }

    /** Lists raid times from the API response. */
    private static void printServerTimes(ICommandSender sender, boolean allyMode, FactionTimes times,
            AuthResult authResult) {
        // API ally and enemy names win; the auth result's lists are used only when the API set is
        // null or holds no usable names.
        Set<String> allySet = factionSet(times.allyFactions, authResult != null ? authResult.allyFactions : null);
        Set<String> enemySet = factionSet(times.enemyFactions, authResult != null ? authResult.enemyFactions : null);
        String myFaction = PlayerStore.getInstance().getFactionName();
        // Adding the player's own faction to the ally set puts it in the ally list and keeps it
        // out of the enemy list.
        if (myFaction != null && !myFaction.trim().isEmpty()) allySet.add(myFaction.trim().toLowerCase());

        List<RaidEntry> entries = new ArrayList<RaidEntry>();
        List<FactionRaidWindow> list = times.factions != null
            ? times.factions : Collections.<FactionRaidWindow>emptyList();
        for (FactionRaidWindow window : list) {
            if (window == null || window.faction == null || window.faction.isEmpty()) continue;
            String name = window.faction.trim();
            boolean isAlly = allySet.contains(name.toLowerCase());
            // Enemy mode keeps every faction that is not an ally, not only those in enemySet;
            // isEnemy only picks the line colour.
            if (allyMode != isAlly) continue;
            boolean isEnemy = enemySet.contains(name.toLowerCase());
            // No-raid rows take their countdown from the API and keep inWindow false, so
            // category() sorts them into the no-raid group.
            if (window.noRaidToday) {
                RaidEntry e = new RaidEntry(name, window.raidTime == null ? "" : window.raidTime.trim(),
                    window.noRaidDay == null ? "" : window.noRaidDay.trim(), true, isEnemy);
                e.minutesToNext = window.minutesUntil;
                e.nextRaidDay = window.nextRaidDay == null ? "" : window.nextRaidDay;
                e.rolled = true;
                entries.add(e);
            } else {
                // Outside the no-raid case, a window without a raid time is dropped.
                if (window.raidTime == null || window.raidTime.trim().isEmpty()) continue;
                RaidEntry e = new RaidEntry(name, window.raidTime.trim(),
                    window.noRaidDay == null ? "" : window.noRaidDay.trim(), false, isEnemy);
                // These rows never go through computeRow, so invalid stays false and the window
                // state is exactly what the API sent.
                e.inWindow = window.inWindow;
                e.minutesLeft = window.minutesLeft;
                e.minutesToNext = window.minutesUntil;
                e.rolled = window.rolled;
                e.nextRaidDay = window.nextRaidDay == null ? "" : window.nextRaidDay;
                entries.add(e);
            }
        }
        sortAndPrint(sender, entries, allyMode);
    }

    /** Lists raid times from the locally captured /f info data. */
    private static void printLocalTimes(ICommandSender sender, boolean allyMode, AuthResult authResult) {
        // Passing null as the explicit set means the local path always uses the auth result's
        // faction lists.
        Set<String> allySet = factionSet(null, authResult != null ? authResult.allyFactions : null);
        Set<String> enemySet = factionSet(null, authResult != null ? authResult.enemyFactions : null);
        String myFaction = PlayerStore.getInstance().getFactionName();
        if (myFaction != null && !myFaction.trim().isEmpty()) allySet.add(myFaction.trim().toLowerCase());

        // One shared "now" for every row, so all countdowns are measured from the same instant.
        Calendar today = Calendar.getInstance();
        List<RaidEntry> entries = new ArrayList<RaidEntry>();
        for (RaidInfoCache.RaidInfo e : RaidInfoCache.getAll()) {
            if (e == null || e.faction == null || e.faction.isEmpty()) continue;
            String name = e.faction.trim();
            boolean isAlly = allySet.contains(name.toLowerCase());
            if (allyMode != isAlly) continue; // only show the list matching this command
            boolean isEnemy = enemySet.contains(name.toLowerCase());
            String rt = e.raidTime == null ? "" : e.raidTime.trim();
            String nrd = e.noRaidDayName == null ? "" : e.noRaidDayName;
            // A day name that weekdayIndex cannot read gives -1, which never matches DAY_OF_WEEK,
            // so that faction is never marked no-raid today.
            boolean noRaidToday = !nrd.isEmpty() && weekdayIndex(nrd) == today.get(Calendar.DAY_OF_WEEK);
            // A row with only a no-raid day is kept; its empty raid time then fails parseRaidStart
            // and computeRow marks it invalid.
            if (rt.isEmpty() && nrd.isEmpty()) continue;
            entries.add(new RaidEntry(name, rt, nrd, noRaidToday, isEnemy));
        }
        for (RaidEntry entry : entries) {
            computeRow(entry, today);
        }
        sortAndPrint(sender, entries, allyMode);
    }

    /** Builds a lowercase faction-name lookup set, using the fallback set
     *  only when the explicit one yields no names. */
    private static Set<String> factionSet(Set<String> explicit, Set<String> fallback) {
        Set<String> out = new HashSet<String>();
        if (explicit != null) {
            for (String s : explicit) if (s != null && !s.trim().isEmpty()) out.add(s.trim().toLowerCase());
        }
        // Example: an explicit set of {" ", null} yields no names, so the fallback names are used;
        // an explicit {"Foo"} ignores the fallback entirely.
        if (out.isEmpty() && fallback != null) {
            for (String s : fallback) if (s != null && !s.trim().isEmpty()) out.add(s.trim().toLowerCase());
        }
        return out;
    }

    /** Sorts (inside a raid window first, then soonest upcoming, then no-raid,
     *  then invalid times) and prints the list. When there is nothing to show,
     *  tells you how to fill the list. */
    private static void sortAndPrint(ICommandSender sender, List<RaidEntry> entries, boolean allyMode) {
        // An empty list prints a hint about /f info instead of a header.
        if (entries.isEmpty()) {
            String label = allyMode ? "ally" : "enemy";
            sendMessage(sender, "\u00A73[\u00A7bMCBTools\u00A73] \u00A7eNo " + label
                + " raid-time data available yet.");
            sendMessage(sender, "\u00A73[\u00A7bMCBTools\u00A73] \u00A77Use \u00A7f/f info <faction> \u00A77to capture raid time for a faction.");
            return;
        }

        Collections.sort(entries, new Comparator<RaidEntry>() {
            public int compare(RaidEntry a, RaidEntry b) {
                int ca = category(a);
                int cb = category(b);
                if (ca != cb) return Integer.compare(ca, cb);
                if (ca == 3) return a.faction.compareToIgnoreCase(b.faction); // invalid: alphabetical
                if (ca == 0) return Integer.compare(a.minutesLeft, b.minutesLeft); // live: soonest first
                // Categories 1 and 2 both land here; a minutesToNext of -1 (no occurrence found)
                // sorts ahead of positive counts.
                return Integer.compare(a.minutesToNext, b.minutesToNext); // upcoming: soonest raid first
            }
        });

        String header = allyMode ? "Ally raid times" : "Enemy raid times";
        sendMessage(sender, "\u00A73[\u00A7bMCBTools\u00A73] \u00A7b\u00A7l" + header);
        for (RaidEntry e : entries) {
            String line = formatLine(e, allyMode);
            if (line != null) sendMessage(sender, line);
        }
    }

    /** 0 = currently in raid, 1 = upcoming, 2 = no-raid, 3 = invalid time. */
    private static int category(RaidEntry e) {
        // noRaid is tested before invalid, so a no-raid row with an unparsable time still sorts as
        // no-raid, and rows from the API never reach 3.
        if (e.noRaid) return 2;
        if (e.invalid) return 3;
        if (e.inWindow) return 0;
        return 1;
    }

    /** Works out the state at "now": inside a raid window, upcoming today, or
     *  the next later occurrence that doesn't fall on the no-raid day. */
    private static void computeRow(RaidEntry e, Calendar today) {
        // parseRaidStart puts the clock time on today's date, so start, end and the day-shifted
        // copies are all relative to today.
        Calendar start = parseRaidStart(e.raidTime);
        if (start == null) {
            e.invalid = true;
            return;
        }
        if (e.noRaid) {
            // Offset 0 is allowed, but today is the no-raid day and is skipped. Example: raid
            // 20:00, no-raid Monday, now Monday 15:00: Tuesday 20:00 comes first, 29 hours away,
            // so 1740 minutes.
            e.minutesToNext = minutesUntilOccurrence(start, weekdayIndex(e.noRaidDay), today, 0);
            return;
        }
        // The raid window lasts two hours from the start. A 23:00 start ends at 01:00 on the next
        // calendar day, so shortly after midnight yesterday's window may still be running, unless
        // yesterday was the no-raid day.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 2);
        Calendar yesterdayStart = (Calendar) start.clone();
        yesterdayStart.add(Calendar.DAY_OF_MONTH, -1);
        Calendar yesterdayEnd = (Calendar) end.clone();
        yesterdayEnd.add(Calendar.DAY_OF_MONTH, -1);

        // Example: raid 23:00, now Tuesday 00:30: yesterdayEnd is Tuesday 01:00, so if Monday is
        // not the no-raid day the row is live with 30 minutes left. For a 09:00 start,
        // yesterdayEnd is yesterday 11:00, already past, so this branch cannot fire.
        if (today.before(yesterdayEnd) && yesterdayStart.get(Calendar.DAY_OF_WEEK) != weekdayIndex(e.noRaidDay)) {
            e.inWindow = true;
            e.minutesLeft = minutesBetween(today, yesterdayEnd);
        } else if (today.before(start)) {
            e.minutesToNext = minutesBetween(today, start);
        } else if (today.before(end)) {
            e.inWindow = true;
            e.minutesLeft = minutesBetween(today, end);
        } else {
            // Today's window is over, so the search starts tomorrow. Example: raid 18:00, now
            // Friday 21:00, no-raid Saturday: Saturday is skipped and Sunday 18:00 gives 45 hours,
            // 2700 minutes.
            e.minutesToNext = minutesUntilOccurrence(start, weekdayIndex(e.noRaidDay), today, 1);
        }
    }

    /**
     * Minutes from now until the next occurrence of base's clock-time that
     * doesn't fall on noRaidDayIndex (Calendar.DAY_OF_WEEK), checking day
     * offsets from daysFromToday up to daysFromToday + 8. Returns -1 if none
     * is found.
     */
    private static int minutesUntilOccurrence(Calendar base, int noRaidDayIndex, Calendar today, int daysFromToday) {
        // Nine consecutive offsets include every weekday, and at most two of them fall on the
        // no-raid day.
        for (int dayOffset = daysFromToday; dayOffset <= daysFromToday + 8; dayOffset++) {
            Calendar candidate = (Calendar) base.clone();
            candidate.add(Calendar.DAY_OF_MONTH, dayOffset);
            if (noRaidDayIndex < 0 || candidate.get(Calendar.DAY_OF_WEEK) != noRaidDayIndex) {
                long diffMs = candidate.getTimeInMillis() - today.getTimeInMillis();
                // Rounds up to whole minutes: 90,001 ms gives (90,001 + 59,999) / 60,000 = 2. A
                // candidate at or before now is skipped.
                if (diffMs > 0L) return (int) ((diffMs + 59999L) / 60000L);
            }
        }
        return -1;
    }

    private static int weekdayIndex(String dayName) {
        if (dayName == null) return -1;
        // Only full English day names match, ignoring case and surrounding spaces; "Mon" gives -1,
        // which elsewhere means no no-raid day.
        switch (dayName.trim().toLowerCase(Locale.ROOT)) {
            case "sunday": return Calendar.SUNDAY;
            case "monday": return Calendar.MONDAY;
            case "tuesday": return Calendar.TUESDAY;
            case "wednesday": return Calendar.WEDNESDAY;
            case "thursday": return Calendar.THURSDAY;
            case "friday": return Calendar.FRIDAY;
            case "saturday": return Calendar.SATURDAY;
            default: return -1;
        }
    }

    private static Calendar parseRaidStart(String raidTime) {
        if (raidTime == null) return null;
        // Examples: "9:5" parses to 09:05, "21:30:00" splits into three parts and fails, and
        // "24:00" fails the range check.
        String[] parts = raidTime.trim().split(":");
        if (parts.length != 2) return null;
        try {
            int hour = Integer.parseInt(parts[0].trim());
            int minute = Integer.parseInt(parts[1].trim());
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return null;
            // getInstance uses the default time zone and the current date, so the result is today
            // at that clock time.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, hour);
            start.set(Calendar.MINUTE, minute);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            return start;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Minutes from one time to a later one, rounded up; 0 if it isn't later. */
    private static int minutesBetween(Calendar from, Calendar to) {
        long diffMs = to.getTimeInMillis() - from.getTimeInMillis();
        // Times not later than from give 0 rather than a negative count.
        if (diffMs <= 0) return 0;
        return (int) ((diffMs + 59999L) / 60000L);
    }

    private static String formatLine(RaidEntry e, boolean ally) {
        String prefix;
        // The enemy colour takes precedence, so in ally mode a faction also present in enemySet is
        // shown with the enemy prefix.
        if (e.enemy) {
            prefix = "\u00A73[\u00A7bMCBTools\u00A73]  \u00A74" + e.faction;
        } else if (ally) {
            prefix = "\u00A73[\u00A7bMCBTools\u00A73]  \u00A7a" + e.faction;
        } else {
            prefix = "\u00A73[\u00A7bMCBTools\u00A73]  \u00A7f" + e.faction;
        }

        String nrdPart = "";
        if (e.noRaidDay != null && !e.noRaidDay.isEmpty()) {
            // For a no-raid row the day name is replaced by "Today".
            nrdPart = e.noRaid
                ? " \u00A77- \u00A76NRD: \u00A76Today"
                : " \u00A77- \u00A7dNRD: \u00A7d" + e.noRaidDay;
        }

        if (e.invalid) {
            // Show the unparsable raid time as it was captured.
            String t = e.raidTime.isEmpty() ? "" : " \u00A77- \u00A78" + e.raidTime;
            return prefix + t + nrdPart;
        }

        String timeRange = formatRange(e.raidTime);
        if (e.inWindow) {
            return prefix + " \u00A77- \u00A78" + timeRange + nrdPart + " \u00A77- \u00A7eNOW \u00A77(\u00A7f"
                + e.minutesLeft + "\u00A77 min left)";
        }
        // A -1 from minutesUntilOccurrence prints the range without a countdown.
        if (e.minutesToNext < 0) {
            return prefix + " \u00A77- \u00A78" + timeRange + nrdPart;
        }
        return prefix + " \u00A77- \u00A78" + timeRange + nrdPart + " \u00A77- \u00A7eIn \u00A7f" + e.minutesToNext + "\u00A7e min";
    }

    /** "09:00-11:00": the two-hour window starting at the raid time. */
    private static String formatRange(String raidTime) {
        Calendar start = parseRaidStart(raidTime);
        // Unparsable times are shown as captured.
        if (start == null) return raidTime;
        Calendar end = (Calendar) start.clone();
        // Adding hours rolls past midnight, so "23:00" becomes "23:00-01:00".
        end.add(Calendar.HOUR_OF_DAY, 2);
        return formatTime(start) + "-" + formatTime(end);
    }

    private static String formatTime(Calendar c) {
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        return String.format("%02d:%02d", h, m);
    }

    private static void sendMessage(ICommandSender sender, String message) {
        sender.func_145747_a(new ChatComponentText(message));
    }

    /**
     * Final fields come from the constructor; the mutable ones start as not live, valid and zero
     * minutes, and are filled either by computeRow or from the API window.
     */
    private static class RaidEntry {
        final String faction;
        final String raidTime;
        final String noRaidDay;
        final boolean noRaid;
        final boolean enemy;
        boolean invalid = false;
        boolean inWindow = false;
        boolean rolled = false;
        int minutesToNext = 0;
        int minutesLeft = 0;
        String nextRaidDay = "";

        RaidEntry(String faction, String raidTime, String noRaidDay, boolean noRaid, boolean enemy) {
            this.faction = faction;
            this.raidTime = raidTime;
            this.noRaidDay = noRaidDay;
            this.noRaid = noRaid;
            this.enemy = enemy;
        }
    }
}

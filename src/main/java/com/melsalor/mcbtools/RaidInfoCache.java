/*
 * Keeps one RaidInfo per trimmed faction name in a static map shared by all callers. Every public
 * method is synchronized on the class, so updates, lookups, copies and removals never interleave.
 * updateRaidInfo creates or overwrites an entry, and once more than fifty factions are held it
 * drops the one updated longest ago.
 */
package com.melsalor.mcbtools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of the latest raid info per faction.
 */
public class RaidInfoCache {

    /**
     * Keys keep the case they were given, so "Foo" and "foo" are stored as separate entries.
     */
    private static final Map<String, RaidInfo> CACHE = new HashMap<>();
    private static final int MAX_ENTRIES = 50;

    public static synchronized void updateRaidInfo(String faction, String raidTime, String noRaidDayName) {
        if (faction == null) return;
        String key = faction.trim();
        if (key.isEmpty()) return;
        RaidInfo info = CACHE.get(key);
        if (info == null) {
            info = new RaidInfo();
            info.faction = key;
            CACHE.put(key, info);
            // The new entry's updatedAt is still 0 at this point and would look oldest, which is
            // why its key is passed to be skipped; adding the 51st faction evicts one and brings
            // the size back to 50.
            if (CACHE.size() > MAX_ENTRIES) pruneOldest(key);
        }
        info.raidTime = raidTime != null ? raidTime.trim() : "";
        // A blank or whitespace-only day name counts as no no-raid day.
        info.noRaidDay = noRaidDayName != null && !noRaidDayName.trim().isEmpty();
        info.noRaidDayName = noRaidDayName != null ? noRaidDayName.trim() : "";
        info.updatedAt = System.currentTimeMillis();
    }

    // Evicts the least recently updated entry, never the one just added.
    private static void pruneOldest(String keepKey) {
        String oldest = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<String, RaidInfo> entry : CACHE.entrySet()) {
            if (entry.getKey().equals(keepKey)) continue;
            if (entry.getValue().updatedAt < oldestTime) {
                oldestTime = entry.getValue().updatedAt;
                oldest = entry.getKey();
            }
        }
        if (oldest != null) CACHE.remove(oldest);
    }

    public static synchronized RaidInfo getRaidInfo(String faction) {
        if (faction == null) return null;
        return CACHE.get(faction.trim());
    }

    public static synchronized List<RaidInfo> getAll() {
        // The list is a copy, so callers can iterate it without holding the lock, but it holds the
        // same RaidInfo objects the map does.
        return new ArrayList<>(CACHE.values());
    }

    public static synchronized void remove(String faction) {
        if (faction == null) return;
        CACHE.remove(faction.trim());
    }

    public static synchronized void clear() {
        CACHE.clear();
    }

    public static class RaidInfo {
        public String faction = "";
        public String raidTime = "";
        public boolean noRaidDay = false;
        public String noRaidDayName = "";
        public long updatedAt = 0L;
    }
}

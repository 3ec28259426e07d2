package com.melsalor.mcbtools.d;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melsalor.mcbtools.f.FeatureFlags;
import com.melsalor.mcbtools.f.SortingConfig;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Detection strings and patterns used to read server chat replies.
 *
 * Every field has a built-in default and is volatile so it can be swapped at runtime.
 * applyBundle() decrypts a detection bundle and replaces each value the bundle contains,
 * then recompiles the npc, sale and factory patterns.
 */
public class DetectionBundle {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    public static volatile String fInfoHeaderPrefix = "[Faction] ";
    public static volatile String fInfoNameMarker = "Faction ";
    public static volatile String raidSessionPrefix = "Raid session:";
    public static volatile String noRaidDayPrefix = "No-raid day:";
    public static volatile String fInfoDoesNotExist = "This faction or player does not exist.";
    public static volatile String fInfoNoFactionMsg = "This player doesn't have a faction.";
    /**
     * Compiled lazily from fInfoNoFactionMsg by isNoFactionReply. applyBundle sets it back to null
     * whenever that message changes, so the next call recompiles it.
     */
    private static volatile Pattern fInfoNoFactionP = null;
    public static volatile String fInfoMembersHeader = "Members:";
    public static volatile String fInfoPlayersOnlineMarker = "Faction players online:";
    public static volatile boolean fInfoMappingEnabled = true;
    public static volatile String npcCallPattern = "\\[SUPPORT\\] (\\S+) has called a NPC combat unit to his base!";
    public static volatile String salePattern = "\\[Shop\\].*Sale successful!.*\\$([\\d,.]+)";
    public static volatile String factoryPattern = "Storage emptied!\\s*\\+\\s*([\\d,]+)\\s+(.+)";
    /**
     * Group 1 is the factory name, trimmed and without '['.
     * Groups 2 and 3 are the signed coordinates, so "[Factory] Iron Mill [-12, 40]: Storage
     * emptied" gives "Iron Mill", "-12" and "40". Unlike the patterns below, it is final and a
     * bundle never replaces it.
     */
    public static final Pattern FACTORY_IDENTITY_P = Pattern
            .compile("\\[Factory\\]\\s+([^\\[]+?)\\s*\\[(-?\\d+)\\s*,\\s*(-?\\d+)\\]\\s*:\\s*Storage emptied", Pattern.CASE_INSENSITIVE);
    public static volatile String missionPrefix = "[MISSION]";
    public static volatile String fListPrefix = "[Faction]";
    public static volatile String fListHeader = "Faction players online:";
    public static volatile String fListMemberMarker = "-";
    public static volatile String fListNoFactionPattern = "(?i).*without\\s+(a\\s+)?faction.*";
    /**
     * Cached compile of fListNoFactionPattern. Null means it is compiled on next use.
     */
    private static volatile Pattern fListNoFactionP = null;
    /**
     * A bundle replaces these prefixes only when it supplies at least one string entry.
     */
    public static volatile List<String> memberLinePrefixes = new ArrayList<>(Arrays.asList("- ", "  "));
    public static volatile boolean fCreateUsesQuotes = true;

    /**
     * Compiled forms of the three pattern strings above. Each is null when its string fails to
     * compile, so callers must check for null before matching.
     */
    public static volatile Pattern npcPattern = null;
    public static volatile Pattern saleP = null;
    public static volatile Pattern factoryP = null;

    /**
     * Checked after the configured message, so the usual wordings still match when the bundle
     * message is blank or worded differently.
     */
    private static final Pattern NO_FACTION_FALLBACK_P = Pattern
            .compile("(?i).*(doesn't have a faction|does not have a faction|has no faction|is not in a faction|not in a faction).*");

    static {
        // Compile the defaults at class load so the patterns work before any bundle arrives.
        compileNpcPattern();
        compileSalePattern();
        compileFactoryPattern();
    }

    // True when the trimmed /f list line matches the configured no-faction section
    // pattern. An invalid configured pattern yields false instead of throwing.
    public static boolean isNoFactionSection(String aLine) {
        if (aLine == null || aLine.trim().isEmpty()) {
            return false;
        }

        try {
            if (fListNoFactionP == null || !fListNoFactionP.pattern().equals(fListNoFactionPattern)) {
                // Reused until applyBundle supplies a new pattern and clears this cache; one
                // built from an older pattern (a bundle applied meanwhile) is compiled again.
                fListNoFactionP = Pattern.compile(fListNoFactionPattern);
            }

            return fListNoFactionP.matcher(aLine.trim()).matches();
        } catch (Exception e) {
            return false;
        }
    }

    // Sanity check for a faction name read from a /f reply: non-blank, at most 40
    // characters, and free of '/', '[' and ']'.
    public static boolean isPlausibleFactionName(String aName) {
        if (aName == null) {
            return false;
        }

        String trimmed = aName.trim();
        if (trimmed.isEmpty() || trimmed.length() > 40) {
            return false;
        }

        return trimmed.indexOf('/') < 0 && trimmed.indexOf('[') < 0 && trimmed.indexOf(']') < 0;
    }

    // True when a /f info reply means "this player has no faction". Two checks: the
    // configured fInfoNoFactionMsg as a case-insensitive substring, then a generic
    // fallback wording.
    public static boolean isNoFactionReply(String aFactionField) {
        if (aFactionField == null) {
            return false;
        }

        String trimmed = aFactionField.trim();
        // Faction replies are short; longer lines are never treated as a no-faction reply.
        if (trimmed.isEmpty() || trimmed.length() > 72) {
            return false;
        }

        try {
            // A null or blank configured message skips straight to the fallback wording.
            String message = fInfoNoFactionMsg == null ? "" : fInfoNoFactionMsg.trim();
            if (!message.isEmpty()) {
                // Quoting makes regex characters in the message match literally. The "(?i).*"
                // wrapper turns it into a case-insensitive substring test, so "THIS PLAYER
                // DOESN'T HAVE A FACTION." still matches. A cached pattern built from another
                // message (a bundle applied while it was compiled) is compiled again.
                String regex = "(?i).*" + Pattern.quote(message) + ".*";
                if (fInfoNoFactionP == null || !fInfoNoFactionP.pattern().equals(regex)) {
                    fInfoNoFactionP = Pattern.compile(regex);
                }

                if (fInfoNoFactionP.matcher(trimmed).matches()) {
                    return true;
                }
            }
        } catch (Exception e) {
        }

        try {
            return NO_FACTION_FALLBACK_P.matcher(trimmed).matches();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A pattern that fails to compile leaves saleP null; the
     * previous pattern is not kept.
     */
    private static void compileSalePattern() {
        try {
            saleP = Pattern.compile(salePattern, Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            saleP = null;
        }
    }

    /**
     * A pattern that fails to compile leaves factoryP null.
     */
    private static void compileFactoryPattern() {
        try {
            factoryP = Pattern.compile(factoryPattern, Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            factoryP = null;
        }
    }

    /**
     * A pattern that fails to compile leaves npcPattern null.
     */
    private static void compileNpcPattern() {
        try {
            npcPattern = Pattern.compile(npcCallPattern, Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            npcPattern = null;
        }
    }

    // The bundle is Base64 of JSON XORed with the SHA-256 of "mcbundle" + the given key.
    public static void applyBundle(String aEncryptedBundle, String aPlayerUuid) {
        if (aEncryptedBundle != null && !aEncryptedBundle.isEmpty() && aPlayerUuid != null && !aPlayerUuid.isEmpty()) {
            try {
                // Bad Base64, bad JSON or any later failure goes to the catch and logs a warning.
                // A failure after the first assignments leaves those values set, but the patterns
                // are not recompiled.
                byte[] encrypted = Base64.getDecoder().decode(aEncryptedBundle);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // SHA-256 always yields a 32-byte key.
                byte[] key = digest.digest(("mcbundle" + aPlayerUuid).getBytes(StandardCharsets.UTF_8));
                byte[] decrypted = new byte[encrypted.length];

                for (int i = 0; i < encrypted.length; ++i) {
                    // The key repeats every 32 bytes: byte 0 and byte 32 both use key[0], and byte
                    // 33 uses key[1]. XOR with the same key restores the input.
                    decrypted[i] = (byte) (encrypted[i] ^ key[i % key.length]);
                }

                String json = new String(decrypted, StandardCharsets.UTF_8);
                Type type = new TypeToken<Map<String, Object>>() {}.getType();
                // Gson reads JSON numbers in a Map<String, Object> as Double, so a numeric value
                // becomes text such as "1.0".
                Map<String, Object> map = new Gson().fromJson(json, type);
                if (map == null) {
                    return;
                }

                // Every key is optional, and a missing key keeps the current value. A key present
                // with JSON null sets the field to the text "null".
                if (map.containsKey("npc")) {
                    npcCallPattern = String.valueOf(map.get("npc"));
                }

                if (map.containsKey("sale")) {
                    salePattern = String.valueOf(map.get("sale"));
                }

                if (map.containsKey("factory")) {
                    factoryPattern = String.valueOf(map.get("factory"));
                }

                if (map.containsKey("mission")) {
                    missionPrefix = String.valueOf(map.get("mission"));
                }

                if (map.containsKey("fListPrefix")) {
                    fListPrefix = String.valueOf(map.get("fListPrefix"));
                }

                if (map.containsKey("fListHeader")) {
                    fListHeader = String.valueOf(map.get("fListHeader"));
                }

                if (map.containsKey("fListMember")) {
                    fListMemberMarker = String.valueOf(map.get("fListMember"));
                }

                if (map.containsKey("fListNoFaction")) {
                    fListNoFactionPattern = String.valueOf(map.get("fListNoFaction"));
                    // Clear the cache so the next isNoFactionSection call compiles the new
                    // pattern.
                    fListNoFactionP = null;
                }

                if (map.containsKey("fInfoPrefix")) {
                    fInfoHeaderPrefix = String.valueOf(map.get("fInfoPrefix"));
                }

                if (map.containsKey("fInfoMarker")) {
                    fInfoNameMarker = String.valueOf(map.get("fInfoMarker"));
                }

                if (map.containsKey("raidSession")) {
                    raidSessionPrefix = String.valueOf(map.get("raidSession"));
                }

                if (map.containsKey("noRaidDay")) {
                    noRaidDayPrefix = String.valueOf(map.get("noRaidDay"));
                }

                if (map.containsKey("fInfoNotExist")) {
                    fInfoDoesNotExist = String.valueOf(map.get("fInfoNotExist"));
                }

                if (map.containsKey("fInfoNoFaction")) {
                    fInfoNoFactionMsg = String.valueOf(map.get("fInfoNoFaction"));
                    // Clear the cache so the next isNoFactionReply call compiles the new message.
                    fInfoNoFactionP = null;
                }

                if (map.containsKey("fInfoMembers")) {
                    fInfoMembersHeader = String.valueOf(map.get("fInfoMembers"));
                }

                if (map.containsKey("fInfoPlayersOnline")) {
                    fInfoPlayersOnlineMarker = String.valueOf(map.get("fInfoPlayersOnline"));
                }

                if (map.containsKey("fInfoMapping")) {
                    Object mapping = map.get("fInfoMapping");
                    // Accepts a JSON boolean or its text form. Any text other than "true", in any
                    // case, gives false.
                    fInfoMappingEnabled = mapping instanceof Boolean ? ((Boolean) mapping).booleanValue()
                            : Boolean.parseBoolean(String.valueOf(mapping));
                }

                if (map.containsKey("fCreateQuotes")) {
                    // Parsed from text only, so true, "TRUE" and "true" all enable it and anything
                    // else disables it.
                    fCreateUsesQuotes = Boolean.parseBoolean(String.valueOf(map.get("fCreateQuotes")));
                }

                if (map.containsKey("memberPrefixes") && map.get("memberPrefixes") instanceof List) {
                    List<?> rawPrefixes = (List<?>) map.get("memberPrefixes");
                    List<String> prefixes = new ArrayList<>();
                    Iterator<?> iterator = rawPrefixes.iterator();

                    while (iterator.hasNext()) {
                        Object entry = iterator.next();
                        // Entries that are not strings are dropped.
                        if (entry instanceof String) {
                            prefixes.add((String) entry);
                        }
                    }

                    // An empty list, or one with no string entries, keeps the current prefixes.
                    if (!prefixes.isEmpty()) {
                        memberLinePrefixes = prefixes;
                    }
                }

                LOGGER.info("Detection bundle applied: hasFeatures={} hasSorting={}", map.containsKey("features"),
                        map.containsKey("sorting"));
                // FeatureFlags and SortingConfig receive the same decoded map before the patterns are recompiled.
                FeatureFlags.apply(map);
                SortingConfig.apply(map);
                // Recompile only after every string has been replaced, so the compiled patterns
                // reflect the new text.
                compileNpcPattern();
                compileSalePattern();
                compileFactoryPattern();
                LOGGER.debug("Detection bundle applied");
            } catch (Exception e) {
                LOGGER.warn("Failed to apply detection bundle");
            }

        }
    }
}

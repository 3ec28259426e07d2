package com.melsalor.mcbtools.d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the chat and title raid detection patterns, the target server IP and the
 * server display name mappings. The pattern lists are compiled once when they are set,
 * so matching only reuses the compiled Patterns.
 */
public class RaidDetection {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /**
     * Each source list is stored by reference next to its compiled list. Matching reads only the
     * compiled lists.
     */
    private static volatile List<String> chatPatterns = new ArrayList<>();
    private static volatile List<String> titlePatterns = new ArrayList<>();
    private static volatile List<Pattern> compiledChatPatterns = new ArrayList<>();
    private static volatile List<Pattern> compiledTitlePatterns = new ArrayList<>();
    private static volatile String targetServerIp = "";
    private static volatile Map<String, String> serverNameMappings = new HashMap<>();

    /**
     * Matches § followed by 0-9, a-f, k-o or r, so "§cRaid§r" becomes "Raid".
     */
    private static final Pattern COLOUR_CODE = Pattern.compile("§[0-9a-fk-or]");
    // Chat lines may be prefixed with an optional [HH:MM] timestamp.
    private static final Pattern CHAT_TIMESTAMP = Pattern.compile("^\\[\\d{1,2}:\\d{2}(?::\\d{2})?\\s*(?:[AP]\\.?M\\.?)?\\] ?");

    /**
     * Invalid patterns are logged and skipped, so the result
     * can be shorter than the source list. Null input gives an empty list.
     */
    private static List<Pattern> compileAll(List<String> aSrc) {
        List<Pattern> compiled = new ArrayList<>();
        if (aSrc == null) {
            return compiled;
        } else {
            Iterator<String> iterator = aSrc.iterator();

            while(iterator.hasNext()) {
                String source = iterator.next();

                try {
                    compiled.add(Pattern.compile(source, Pattern.CASE_INSENSITIVE));
                } catch (PatternSyntaxException e) {
                    LOGGER.error("Invalid detection pattern ignored");
                }
            }

            return compiled;
        }
    }

    public static void applyServerNames(Map<String, String> aMappings) {
        if (aMappings != null) {
            // Replaces the previous mappings with the given map, stored by reference. An empty map
            // clears them, and null is ignored.
            serverNameMappings = aMappings;
            LOGGER.info("Loaded {} server name mappings.", serverNameMappings.size());
        }
    }

    public static void applyServerConfig(List<String> aChatPatterns, List<String> aTitlePatterns, String aTargetIp) {
        // A null or empty list keeps the patterns already loaded. This applies to the title list
        // and the IP below as well.
        if (aChatPatterns != null && !aChatPatterns.isEmpty()) {
            chatPatterns = aChatPatterns;
            // Compile once here so matching reuses the Patterns.
            compiledChatPatterns = compileAll(aChatPatterns);
            LOGGER.info("Loaded {} chat detection patterns from server.", chatPatterns.size());
        }

        if (aTitlePatterns != null && !aTitlePatterns.isEmpty()) {
            titlePatterns = aTitlePatterns;
            // Compile once here so matching reuses the Patterns.
            compiledTitlePatterns = compileAll(aTitlePatterns);
            LOGGER.info("Loaded {} title detection patterns from server.", titlePatterns.size());
        }

        if (aTargetIp != null && !aTargetIp.isEmpty()) {
            targetServerIp = aTargetIp;
            LOGGER.debug("Target server IP set from server config");
        }

    }

    public static String getTargetServerIp() {
        return targetServerIp;
    }

    // Sets each pattern list only if none has been loaded yet.
    public static void setFallbackPatterns(List<String> aChatPatterns, List<String> aTitlePatterns) {
        // The test is on the source list, so a list whose patterns all failed to compile still
        // counts as loaded.
        if (chatPatterns.isEmpty() && aChatPatterns != null) {
            chatPatterns = aChatPatterns;
            // Compile once here so matching reuses the Patterns.
            compiledChatPatterns = compileAll(aChatPatterns);
        }

        if (titlePatterns.isEmpty() && aTitlePatterns != null) {
            titlePatterns = aTitlePatterns;
            // Compile once here so matching reuses the Patterns.
            compiledTitlePatterns = compileAll(aTitlePatterns);
        }

    }

    // True when a chat pattern matches at the very start of the colour-stripped message.
    public static boolean isChatRaidWarning(String aMsg) {
        if (aMsg != null && !aMsg.isEmpty()) {
            String clean = stripColourCodes(aMsg);
            Iterator<Pattern> iterator = compiledChatPatterns.iterator();

            Pattern pattern;
            Matcher matcher;
            // find() with start() == 0 requires the match to begin at the start, even when the
            // pattern has no '^'. A pattern "raid" matches "raid incoming" but not "the raid".
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                pattern = iterator.next();
                matcher = pattern.matcher(clean);
            } while(!matcher.find() || matcher.start() != 0);

            LOGGER.debug("Chat message matched raid pattern");
            return true;
        } else {
            return false;
        }
    }

    // Same as isChatRaidWarning for text that is already colour-stripped.
    public static boolean isChatRaidWarningClean(String aClean) {
        if (aClean != null && !aClean.isEmpty()) {
            Iterator<Pattern> iterator = compiledChatPatterns.iterator();

            Pattern pattern;
            Matcher matcher;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                pattern = iterator.next();
                matcher = pattern.matcher(aClean);
            } while(!matcher.find() || matcher.start() != 0);

            LOGGER.debug("Chat message matched raid pattern");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Titles are colour-stripped and, like chat, match only at position 0.
     */
    public static boolean isTitleRaidWarning(String aTitle) {
        if (aTitle != null && !aTitle.isEmpty()) {
            String clean = stripColourCodes(aTitle);
            Iterator<Pattern> iterator = compiledTitlePatterns.iterator();

            Pattern pattern;
            Matcher matcher;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                pattern = iterator.next();
                matcher = pattern.matcher(clean);
            } while(!matcher.find() || matcher.start() != 0);

            LOGGER.debug("Title matched raid pattern");
            return true;
        } else {
            return false;
        }
    }

    public static String stripColourCodes(String aMsg) {
        if (aMsg == null) {
            return "";
        }

        // Fast path: no section-sign colour code present, nothing to strip.
        if (aMsg.indexOf('\u00A7') < 0) {
            return aMsg;
        }

        return COLOUR_CODE.matcher(aMsg).replaceAll("");
    }

    public static String stripChatTimestamp(String aMsg) {
        if (aMsg != null && !aMsg.isEmpty()) {
            // Fast path: a timestamped line must begin with '['.
            if (aMsg.charAt(0) != '[') {
                return aMsg;
            }
            Matcher matcher = CHAT_TIMESTAMP.matcher(aMsg);
            // The pattern is anchored with '^', so find() only matches at the start. "[9:05:30 PM]
            // text" becomes "text", and a '[' line without a timestamp is returned unchanged.
            return matcher.find() ? aMsg.substring(matcher.end()) : aMsg;
        }
        return aMsg;
    }

    // Returns the display name of the first mapping whose key occurs in the server name.
    public static String formatServerName(String aServerName) {
        if (aServerName == null) {
            return "unknown";
        } else {
            // Entries are tried in the map's own iteration order. With several matching keys, the
            // first one met wins. Null gives "unknown", and no match returns the name unchanged.
            Iterator<Entry<String, String>> iterator = serverNameMappings.entrySet().iterator();

            Entry<String, String> entry;
            do {
                if (!iterator.hasNext()) {
                    return aServerName;
                }

                entry = iterator.next();
            } while(!aServerName.contains(entry.getKey()));

            return entry.getValue();
        }
    }
}

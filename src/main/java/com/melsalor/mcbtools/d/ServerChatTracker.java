/*
 * Tracks a factions server's chat on the client through Forge events. It first decides whether the
 * current connection is the configured target server, then parses target-server chat for /f info
 * replies, players-online lists, top-10 lists, task lines, missions and raid warnings.
 * onClientChat feeds lines into per-reply buffers. The roster and online-list buffers close when
 * an unrelated line arrives, after 200 lines, or when onClientTick sees more than 3 s without a
 * new line; the top-10 buffer closes on a non-entry line or its tenth entry. A raid alert sends a
 * /f info command, and a chat raid report waits in static fields until that reply names a faction
 * or 10 s pass. onServerDisconnect resets the connection and pending-raid state.
 */
package com.melsalor.mcbtools.d;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.RaidInfoCache;
import com.melsalor.mcbtools.c.ConfigManager;
import com.melsalor.mcbtools.f.AutoCollect;
import com.melsalor.mcbtools.f.CoinflipManager;
import com.melsalor.mcbtools.f.CrateSpinner;
import com.melsalor.mcbtools.f.ChatNotifier;
import com.melsalor.mcbtools.f.ChatState;
import com.melsalor.mcbtools.f.SpellChecker;
import com.melsalor.mcbtools.h.PlayerStore;
import com.melsalor.mcbtools.h.SalesTracker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.NetworkManager;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instance fields hold the reply buffers filled by the event handlers, and static fields hold
 * connection, query and pending-raid state so the static entry points can reach it.
 */
public class ServerChatTracker {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");
    /**
     * find() locates three signed integers anywhere in the line, e.g. "X: -120, Y: 64, Z: 300"
     * gives groups -120, 64 and 300.
     */
    private static final Pattern MISSION_LOCATION = Pattern.compile(
            "X:\\s*(-?\\d+),\\s*Y:\\s*(-?\\d+),\\s*Z:\\s*(-?\\d+)");
    /**
     * Whole-word weekday match, any case; cleanNoRaidDay uses the first one found.
     */
    private static final Pattern NO_RAID_DAY_PATTERN = Pattern.compile(
            "(?i)\\b(monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\b");

    // /task line, eg "[Tasks] Current task #15: Kill a zombie (0/1)"
    private static final Pattern TASK_LINE = Pattern.compile(
            "(?i)^\\[Tasks\\]\\s*Current\\s+task\\s*#(\\d+)\\s*:\\s*(.+)$");

    // trailing progress counter, eg "(0/1)", stripped from the stored task text.
    private static final Pattern TASK_PROGRESS = Pattern.compile("\\s*\\(\\d+\\s*/\\s*\\d+\\)\\s*$");

    /**
     * Matches a whole line such as "Top 10 factions:" or "top 10 players: (3)"; group 1 is the
     * list type, and any "(n)" suffix is accepted but not used.
     */
    private static final Pattern TOP_HEADER = Pattern.compile(
            "(?i)^\\s*top\\s+10\\s+(factions|players)\\s*:\\s*(\\(\\d+\\))?\\s*$");
    /**
     * Matches an entry such as "1: Alpha - 1,234.56$"; group 1 is the trimmed name "Alpha" and
     * group 2 is the raw amount "1,234.56".
     */
    private static final Pattern TOP_ENTRY = Pattern.compile(
            "^\\s*\\d+\\s*:\\s*(.+?)\\s*-\\s*([\\d.,]+)\\s*\\$\\s*$");
    /**
     * A null topListType means no top list is being collected; topList and topListCount are always
     * set or reset together with it.
     */
    private String topListType = null;
    private Map<String, Long> topList = null;
    private int topListCount = 0;

    /**
     * Volatile because it is written by the connect, disconnect and tick paths and read through
     * isOnTargetServer from static callers.
     */
    private static volatile boolean connectedToTargetServer = false;
    /**
     * An empty string means the remote address is unknown; onClientTick keeps trying to fill it
     * until it is non-empty.
     */
    private static volatile String lastRemoteIp = "";

    /**
     * A non-null lastInfoFaction means an /f info reply is being captured; the other lastInfo
     * fields and inMembersSection belong to that capture.
     */
    private String lastInfoFaction = null;
    private String lastRaidTime = null;
    private String lastNoRaidDay = null;
    private int lastInfoLines = 0;
    /**
     * Caps the lines counted per capture, so a reply that never goes idle is still closed after
     * 201 lines.
     */
    private static final int MAX_INFO_LINES = 200;

    private List<String> lastInfoMembers = new ArrayList<>();
    private long lastInfoAt = 0L;
    private long lastInfoLineAt = 0L;
    /**
     * Idle gap in milliseconds after the last captured line; onClientTick closes the roster or
     * online capture once it is exceeded.
     */
    private static final long ROSTER_IDLE_MS = 3000L;
    /**
     * Set by the members header line and cleared by the first non-empty line that does not start
     * with "- ".
     */
    private boolean inMembersSection = false;

    private boolean inOnlineList = false;
    private String onlineCurrentFaction = null;
    /**
     * Maps each group name from the online list to its members, which are kept free of
     * case-insensitive duplicates.
     */
    private Map<String, List<String>> onlineMembers = new HashMap<>();
    private int onlineLines = 0;
    private long onlineLastLineAt = 0L;

    // raid reports buffered until the post-alert /f info check attributes them to a faction.
    private static String pendingRaidMessage = null;
    private static String pendingRaidServerIp = null;
    private static String pendingRaidType = null;
    /**
     * Set by deferRaidReport; onClientTick reports the pending raid with no faction once it is
     * older than PENDING_RAID_TIMEOUT_MS.
     */
    private static long pendingRaidAt = 0L;
    private static final long PENDING_RAID_TIMEOUT_MS = 10_000L;

    // the faction of the most recent outgoing /f info query, so a "does not exist" reply
    // can purge it.
    private static volatile String lastQueriedInfoFaction = null;
    /**
     * Lets a "does not exist" reply tell a fresh query from a stale one.
     */
    private static volatile long lastQueriedInfoAt = 0L;
    /**
     * A captured query older than 30 s is dropped when a "does not exist" reply arrives, so the
     * reply is attributed to lastInfoFaction instead.
     */
    private static final long QUERY_TIMEOUT_MS = 30_000L;

    // cache of resolved IPs per host; a failed lookup caches an empty list.
    private static final Map<String, List<String>> targetHostResolved = new HashMap<>();

    /**
     * A null input gives "", and only a counter at the very end is removed: "Kill a zombie (0/1)"
     * becomes "Kill a zombie".
     */
    public static String stripTaskProgress(String text) {
        if (text == null) {
            return "";
        }
        return TASK_PROGRESS.matcher(text).replaceFirst("");
    }

    // holds a raid report until the post-alert faction check names its faction.
    public static void deferRaidReport(String messageContent, String serverIp, String detectedBy) {
        // Only chat-detected alerts are marked. A second deferral before a flush replaces the
        // earlier pending report, so at most one raid waits at a time.
        if ("chat".equals(detectedBy)) {
            MCBToolsMod.markChatRaidAlert();
        }
        pendingRaidMessage = messageContent;
        pendingRaidServerIp = serverIp;
        pendingRaidType = detectedBy;
        pendingRaidAt = System.currentTimeMillis();
    }

    // reports the buffered raid under the now-known faction.
    public static void flushPendingRaid(String faction) {
        // Nothing is pending, so there is nothing to report.
        if (pendingRaidMessage == null) {
            return;
        }
        String msg = pendingRaidMessage;
        String serverIp = pendingRaidServerIp;
        String detectedBy = pendingRaidType;
        // The values are copied to locals so the pending fields are empty before the report is
        // sent.
        pendingRaidMessage = null;
        pendingRaidServerIp = null;
        pendingRaidType = null;
        pendingRaidAt = 0L;
        // The timeout path passes null, so the raid is reported without changing the stored
        // faction.
        if (faction != null && !faction.isEmpty()) {
            MCBToolsMod.updateFaction(faction);
        }
        MCBToolsMod.reportRaid(msg, serverIp, detectedBy);
    }

    // remembers the faction of an outgoing /f info query, so a later "does not exist"
    // reply can be attributed to it.
    public static void captureOutgoingFInfo(String faction) {
        // Null or whitespace-only names are ignored, which leaves any earlier captured query in
        // place.
        if (faction == null) {
            return;
        }
        String trimmed = faction.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        lastQueriedInfoFaction = trimmed;
        // The timestamp lets the "does not exist" handler apply QUERY_TIMEOUT_MS.
        lastQueriedInfoAt = System.currentTimeMillis();
        LOGGER.debug("Captured outgoing /f info for faction: {}", trimmed);
    }

    /**
     * Clears the name and its timestamp together so a later reply cannot match a finished query.
     */
    private static void clearQueriedFInfo() {
        lastQueriedInfoFaction = null;
        lastQueriedInfoAt = 0;
    }

    /**
     * Closes the current /f info capture. It is called from the idle timeout, the line cap, a new
     * faction header and a players-online header. It adds the faction and its members to the spell
     * checker's ignore lists, reports members when mapping is enabled, attributes a waiting raid
     * if a verification was marked, sends the raid data, resets every capture field and finally
     * fires the after-capture callback.
     */
    private void finaliseFInfoCapture() {
        if (lastInfoFaction == null) {
            // no faction was captured: end any pending verification and re-reveal the chat.
            ChatState.clearRaidVerification();

            ChatState.clearRosterHide();
            ChatState.fireAfterCapture();
            return;
        }
        String faction = lastInfoFaction;
        SpellChecker.addIgnore(faction);
        // Members are added to the ignore list only when at least one was captured.
        if (!lastInfoMembers.isEmpty()) {
            SpellChecker.addIgnoreAll(lastInfoMembers);
        }
        // Membership is reported only when there are members and faction-info mapping is on.
        if (!lastInfoMembers.isEmpty() && DetectionBundle.fInfoMappingEnabled) {
            MCBToolsMod.reportFactionInfo(faction, lastInfoMembers, lastInfoAt);
        }

        // a raid alert forced this check - attribute the buffered raid to the faction just read.
        if (ChatState.takeRaidVerification()) {
            // The raid's faction is updated before flushPendingRaid sends the buffered report
            // under that same name.
            MCBToolsMod.updateRaidFaction(faction);
            flushPendingRaid(faction);
        }
        ChatState.clearRosterHide();
        // The raid data was already reported line by line during the capture; this sends the final
        // values once more and keeps the cache in step.
        if (lastRaidTime != null || lastNoRaidDay != null) {
            MCBToolsMod.reportFactionRaidData(faction, lastRaidTime, lastNoRaidDay);
            RaidInfoCache.updateRaidInfo(faction, lastRaidTime, lastNoRaidDay);
        }
        LOGGER.debug("/f info response finished for: {}", faction);
        // Resetting lastInfoLineAt to 0 as well stops onClientTick from closing the same capture a
        // second time.
        lastInfoFaction = null;
        lastRaidTime = null;
        lastNoRaidDay = null;
        lastInfoMembers = new ArrayList<>();
        lastInfoAt = 0L;
        lastInfoLineAt = 0L;
        lastInfoLines = 0;
        inMembersSection = false;

        // The callback runs after all fields are reset, so a callback that sends a new query
        // starts from an empty capture.
        ChatState.fireAfterCapture();
    }

    /**
     * Skips a name that matches an existing one in any case, keeping the first spelling, e.g.
     * "steve" after "Steve" is dropped.
     */
    private void addMember(String faction, String name) {
        for (String existing : lastInfoMembers) {
            if (existing.equalsIgnoreCase(name)) {
                return;
            }
        }
        lastInfoMembers.add(name);
        LOGGER.debug("Captured member of {}: {}", faction, name);
    }

    // rejects empty or over-long names and names with spaces or control characters.
    private static boolean isValidMemberName(String name) {
        if (name == null) {
            return false;
        }
        String trimmed = name.trim();
        // The 24-character limit is checked after trimming, so surrounding spaces do not count
        // against it.
        if (trimmed.isEmpty() || trimmed.length() > 24) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            // Rejects C0 control characters (0x00 to 0x1F) and DEL (0x7F).
            if (ch <= 0x1F || ch == 0x7F) {
                return false;
            }
            if (ch == ' ') {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares with the stored username in any case; false when either the name or the stored
     * username is null.
     */
    private static boolean isSelfUsername(String name) {
        if (name == null) {
            return false;
        }
        String self = PlayerStore.getInstance().getMinecraftUsername();
        return self != null && self.equalsIgnoreCase(name);
    }

    // strips a trailing " (12)" counter from a name.
    private static String stripChatCounter(String s) {
        // A null input is returned unchanged; "Steve (12)" becomes "Steve", while a counter that
        // is not at the end is kept.
        if (s == null) {
            return s;
        }
        return s.replaceFirst("\\s+\\(\\d+\\)\\s*$", "");
    }

    /**
     * Reports a finished players-online list and does nothing when no list is open. Each group
     * with a non-empty name and at least one member is added to the spell checker's ignore lists
     * and, when mapping is enabled, reported with one timestamp shared by all groups. The map and
     * counters are then cleared for the next list.
     */
    private void finaliseOnlineList() {
        if (!inOnlineList) {
            return;
        }
        // The flag is cleared first, so a second call returns early.
        inOnlineList = false;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, List<String>> entry : onlineMembers.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isEmpty()) {
                continue;
            }
            if (entry.getValue().isEmpty()) {
                continue;
            }
            SpellChecker.addIgnore(entry.getKey());
            SpellChecker.addIgnoreAll(entry.getValue());
            if (DetectionBundle.fInfoMappingEnabled) {
                MCBToolsMod.reportFactionInfo(entry.getKey(), entry.getValue(), now);
            }
            LOGGER.debug("Reported {} online players of {}", entry.getValue().size(), entry.getKey());
        }
        // The map is cleared only after the report calls, since they receive its member lists.
        onlineMembers.clear();
        onlineCurrentFaction = null;
        onlineLines = 0;
        onlineLastLineAt = 0L;
    }

    /**
     * Creates the group's list on first use, then adds the name unless it is already present in
     * any case.
     */
    private void addOnlineMember(String faction, String name) {
        List<String> names = onlineMembers.get(faction);
        if (names == null) {
            names = new ArrayList<>();
            onlineMembers.put(faction, names);
        }
        for (String existing : names) {
            if (existing.equalsIgnoreCase(name)) {
                return;
            }
        }
        names.add(name);
    }

    // extracts the weekday, capitalised; otherwise returns the trimmed text.
    private static String cleanNoRaidDay(String text) {
        // Null gives "". Text with a weekday gives that day capitalised, e.g. " - SATURDAY (all
        // day)" gives "Saturday"; text without one, such as " none ", gives "none".
        if (text == null) {
            return "";
        }
        Matcher m = NO_RAID_DAY_PATTERN.matcher(text);
        if (m.find()) {
            String day = m.group(1).toLowerCase();
            return Character.toUpperCase(day.charAt(0)) + day.substring(1);
        }
        return text.trim();
    }

    /**
     * Does its work only in the END phase, so once per client tick: it fills in the remote address
     * while it is unknown and closes buffers or pending raids that have timed out.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        long now = System.currentTimeMillis();

        // The address lookup runs only while lastRemoteIp is empty; once it is set it stays until
        // disconnect or the next connect event.
        if (lastRemoteIp.isEmpty()) {
            Minecraft client = Minecraft.func_71410_x();
            // The lookup also needs a client that passes the two further checks on field_71441_e
            // and func_71356_B.
            if (client != null && client.field_71441_e != null && !client.func_71356_B()) {
                // The live socket address comes first; if it is empty, the field_78845_b text of
                // the client's ServerData is used, and any Throwable from that fallback is
                // ignored.
                String ip = currentRemoteAddress();
                if (ip.isEmpty()) {
                    try {
                        ServerData data = client.func_147104_D();
                        if (data != null && data.field_78845_b != null) {
                            ip = data.field_78845_b;
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // The target check runs once, when a non-empty address is first found.
                if (ip != null && !ip.isEmpty()) {
                    lastRemoteIp = ip;
                    evaluateTargetServer(lastRemoteIp);
                }
            }
        }

        // lastInfoLineAt is non-zero only while a capture is running. For example, a last line at
        // 1000 ms and a tick at 4001 ms gives a 3001 ms gap, above 3000, so the capture closes.
        if (lastInfoFaction != null && lastInfoLineAt != 0 && (now - lastInfoLineAt) > ROSTER_IDLE_MS) {
            finaliseFInfoCapture();
        }
        if (inOnlineList && onlineLastLineAt != 0 && (now - onlineLastLineAt) > ROSTER_IDLE_MS) {
            finaliseOnlineList();
        }
        // A raid whose faction check never replied within 10 s is reported with no faction.
        if (pendingRaidMessage != null && (now - pendingRaidAt) > PENDING_RAID_TIMEOUT_MS) {
            flushPendingRaid(null);
        }
    }

    /**
     * Handles each received chat line. Step order matters: the roster hide, the a capture hook,
     * the no-faction reply, the online-list header, the faction header and the "does not exist"
     * reply each come before the general parsers, and several of them return early, so later
     * consumers never see those lines.
     */
    @SubscribeEvent
    public void onClientChat(ClientChatReceivedEvent event) {
        String message = event.message.func_150260_c();
        if (message == null || message.isEmpty()) {
            return;
        }

        // Colour codes are stripped before the timestamp. Leading whitespace is recorded before
        // trimming because indented lines count as roster lines for the hide.
        String stripped = RaidDetection.stripChatTimestamp(RaidDetection.stripColourCodes(message));
        boolean leadingWhitespace = stripped.startsWith(" ") || stripped.startsWith("\t");
        String trimmed = stripped.trim();

        // Without public access the line is left visible and nothing else runs.
        if (!MCBToolsMod.isPublicAccess()) {
            return;
        }

        // isTarget is read once for most branches; some later branches call isOnTargetServer
        // again.
        boolean isTarget = isOnTargetServer();
        // While the hide is active, header and indented lines are cancelled. The first other line
        // after at least one roster line ends the hide, and that line stays visible.
        if (ChatState.isRosterHideActive()) {
            boolean isRosterLine = trimmed.startsWith(DetectionBundle.fInfoHeaderPrefix) || leadingWhitespace;
            if (isRosterLine) {
                event.setCanceled(true);
                ChatState.noteRosterLineSeen();
            } else if (ChatState.hadRosterLine()) {
                // non-roster chat after roster lines means the reply has ended.
                ChatState.clearRosterHide();
            }
        }

        // an active capture consumes its lines; they stay hidden while the roster hide is active.
        if (com.melsalor.mcbtools.e.a.isCapturing() && com.melsalor.mcbtools.e.a.onChatLine(trimmed)) {
            if (ChatState.isRosterHideActive()) {
                event.setCanceled(true);
            }
            return;
        }

        // A no-faction reply to a hidden check ends the check. For the player's own check,
        // onPlayerFactionless gets a callback that passes fireAfterCapture to the client's
        // func_152344_a when a client exists and runs it directly otherwise.
        if (isTarget && ChatState.isRosterHideActive() && DetectionBundle.isNoFactionReply(trimmed)) {
            event.setCanceled(true);
            boolean ownFaction = ChatState.isOwnFactionVerificationActive();
            ChatState.clearRaidVerification();
            ChatState.clearRosterHide();
            clearQueriedFInfo();

            if (ownFaction) {
                LOGGER.debug("Own /f info check: player has no faction");
                MCBToolsMod.onPlayerFactionless(() -> {
                    Minecraft mc = Minecraft.func_71410_x();
                    if (mc != null) {
                        mc.func_152344_a(ChatState::fireAfterCapture);
                    } else {
                        ChatState.fireAfterCapture();
                    }
                });
            } else {
                ChatState.fireAfterCapture();
            }
            return;
        }

        // handleTopList sees every target line and never returns early, so the line continues to
        // the parsers below.
        if (isTarget) {
            handleTopList(trimmed);
        }

        if (isTarget) {
            Matcher taskLine = TASK_LINE.matcher(trimmed);
            if (taskLine.matches()) {
                try {
                    // "[Tasks] Current task #15: Kill a zombie (0/1)" stores task 15 as "Kill a
                    // zombie". A number too large for int throws and is skipped, as are task 0 and
                    // empty text.
                    int taskNum = Integer.parseInt(taskLine.group(1));
                    String taskDesc = stripTaskProgress(taskLine.group(2));
                    if (taskNum > 0 && !taskDesc.isEmpty()) {
                        MCBToolsMod.reportTask(taskNum, taskDesc);
                        LOGGER.debug("Stored task #{}: {}", taskNum, taskDesc);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        // The header prefix followed directly by the players-online marker, in any case, opens a
        // new online list. Any open info capture and the previous online list are closed first so
        // their data is reported.
        if (isTarget && trimmed.startsWith(DetectionBundle.fInfoHeaderPrefix)
                && trimmed.regionMatches(true, DetectionBundle.fInfoHeaderPrefix.length(), DetectionBundle.fInfoPlayersOnlineMarker, 0,
                        DetectionBundle.fInfoPlayersOnlineMarker.length())) {
            if (lastInfoFaction != null) {
                finaliseFInfoCapture();
            }
            // Called before inOnlineList is set to true, so the previous list is reported rather
            // than merged into the new one.
            finaliseOnlineList();
            inOnlineList = true;
            onlineCurrentFaction = null;
            onlineMembers.clear();
            onlineLines = 0;
            clearQueriedFInfo();
            LOGGER.debug("Capturing /f who players-online list");
            return;
        }

        // A header line that contains the name marker is either a /f create confirmation or the
        // start of an /f info reply.
        if (isTarget && trimmed.startsWith(DetectionBundle.fInfoHeaderPrefix) && trimmed.contains(DetectionBundle.fInfoNameMarker)) {
            // With quotes enabled, the text between the first and last single quote is taken as
            // the player's new faction, e.g. "...'Alpha'..." gives "Alpha", and no capture starts.
            if (DetectionBundle.fCreateUsesQuotes) {
                int firstQuote = trimmed.indexOf('\'');
                int lastQuote = trimmed.lastIndexOf('\'');
                if (firstQuote != -1 && lastQuote > firstQuote) {
                    String faction = trimmed.substring(firstQuote + 1, lastQuote).trim();
                    if (!faction.isEmpty()) {
                        MCBToolsMod.updateFaction(faction);
                        LOGGER.debug("Auto-detected faction from /f create");
                        return;
                    }
                }
            }

            // Otherwise the prefix and marker are removed and the text is cut at the first ':',
            // ';', '.' or '!', e.g. "Alpha. extra" gives "Alpha".
            String extracted = trimmed.substring(DetectionBundle.fInfoHeaderPrefix.length()).trim();
            if (extracted.startsWith(DetectionBundle.fInfoNameMarker)) {
                extracted = extracted.substring(DetectionBundle.fInfoNameMarker.length()).trim();
            }
            String faction = extracted.replaceFirst("[:;.!].*$", "").trim();
            if (!faction.isEmpty() && DetectionBundle.isPlausibleFactionName(faction)) {
                // The open online list and any previous capture are closed before the new
                // faction's capture begins.
                finaliseOnlineList();

                if (lastInfoFaction != null) {
                    finaliseFInfoCapture();
                }
                lastInfoFaction = faction;
                lastRaidTime = null;
                lastNoRaidDay = null;
                lastInfoMembers = new ArrayList<>();
                lastInfoAt = System.currentTimeMillis();
                lastInfoLineAt = System.currentTimeMillis();
                lastInfoLines = 0;
                inMembersSection = false;
                LOGGER.debug("Tracking /f info response for faction: {}", faction);
            }
            // a header reply means the queried faction exists.
            clearQueriedFInfo();
            return;
        }

        // The check is skipped when the configured "does not exist" text is empty, since every
        // line contains an empty string.
        if (isTarget && !DetectionBundle.fInfoDoesNotExist.isEmpty() && trimmed.contains(DetectionBundle.fInfoDoesNotExist)) {
            // A query older than 30 s is dropped, so the faction falls back to the one being
            // captured.
            if (lastQueriedInfoFaction != null && (System.currentTimeMillis() - lastQueriedInfoAt) > QUERY_TIMEOUT_MS) {
                clearQueriedFInfo();
            }
            String faction = lastQueriedInfoFaction != null ? lastQueriedInfoFaction : lastInfoFaction;
            if (faction != null && !faction.isEmpty()) {
                // During a hidden check the reply is cancelled and only the check state is reset;
                // the faction is kept rather than deleted.
                if (ChatState.isRosterHideActive()) {
                    LOGGER.debug("Forced /f info says '{}' does not exist - keeping reported faction", faction);
                    ChatState.clearRaidVerification();
                    ChatState.clearRosterHide();
                    ChatState.fireAfterCapture();
                    clearQueriedFInfo();
                    lastInfoFaction = null;
                    lastRaidTime = null;
                    lastNoRaidDay = null;
                    lastInfoMembers = new ArrayList<>();
                    lastInfoAt = 0L;
                    lastInfoLines = 0;
                    inMembersSection = false;
                    event.setCanceled(true);
                    return;
                }

                LOGGER.debug("/f info says faction '{}' does not exist - removing", faction);
                // For a visible reply the faction is removed from the local raid cache and a
                // delete request is sent through the API client.
                RaidInfoCache.remove(faction);
                String user = PlayerStore.getInstance().getMinecraftUsername();
                String clientId = PlayerStore.getInstance().getClientId();
                MCBToolsMod.getApiClient().deleteFaction(user, clientId, faction);
            }
            // The capture is reset even when no faction name was known.
            clearQueriedFInfo();
            lastInfoFaction = null;
            lastRaidTime = null;
            lastNoRaidDay = null;
            lastInfoMembers = new ArrayList<>();
            lastInfoAt = 0L;
            lastInfoLines = 0;
            inMembersSection = false;
            return;
        }

        // Every target line while a capture is open counts toward the line cap and restarts the
        // idle timer.
        if (isTarget && lastInfoFaction != null) {
            lastInfoLines++;
            lastInfoLineAt = System.currentTimeMillis();

            if (trimmed.startsWith(DetectionBundle.raidSessionPrefix)) {
                String afterColon = trimmed.substring(DetectionBundle.raidSessionPrefix.length()).trim();
                // Only the part before the first '/' is kept, e.g. "18:00 / 20:00" after the
                // prefix gives "18:00".
                String[] parts = afterColon.split("/");
                if (parts.length > 0) {
                    lastRaidTime = parts[0].trim();
                    LOGGER.debug("Extracted raid time for {}: {}", lastInfoFaction, lastRaidTime);
                }
            } else if (trimmed.startsWith(DetectionBundle.noRaidDayPrefix)) {
                lastNoRaidDay = cleanNoRaidDay(trimmed.substring(DetectionBundle.noRaidDayPrefix.length()));
                LOGGER.debug("Extracted no-raid day for {}: {}", lastInfoFaction, lastNoRaidDay);
            }
            // Once either value is known, raid data is reported and cached on every captured line,
            // not just the one that set it.
            if (lastRaidTime != null || lastNoRaidDay != null) {
                MCBToolsMod.reportFactionRaidData(lastInfoFaction, lastRaidTime, lastNoRaidDay);
                RaidInfoCache.updateRaidInfo(lastInfoFaction, lastRaidTime, lastNoRaidDay);
            }

            // The members header is matched as a prefix in any case.
            if (trimmed.regionMatches(true, 0, DetectionBundle.fInfoMembersHeader, 0, DetectionBundle.fInfoMembersHeader.length())) {
                inMembersSection = true;
            } else if (inMembersSection) {
                // "- Steve (3)" gives "Steve"; names that fail isValidMemberName are skipped.
                if (trimmed.startsWith("- ")) {
                    String memberName = stripChatCounter(trimmed.substring(2).trim());
                    if (isValidMemberName(memberName)) {
                        addMember(lastInfoFaction, memberName);
                        String playerUsername = PlayerStore.getInstance().getMinecraftUsername();
                        // When the player's own name is listed, the faction is updated only if the
                        // stored faction matches, is empty, or an own-faction check is running, so
                        // a different stored faction is otherwise kept.
                        if (playerUsername != null && memberName.equalsIgnoreCase(playerUsername)) {
                            String currentFaction = PlayerStore.getInstance().getFactionName();
                            boolean hasFaction = currentFaction != null && !currentFaction.isEmpty();
                            boolean isInThisFaction = hasFaction && currentFaction.equalsIgnoreCase(lastInfoFaction);
                            boolean needsLookup = !hasFaction;
                            boolean ownFactionCheck = ChatState.isOwnFactionVerificationActive();
                            if (isInThisFaction || needsLookup || ownFactionCheck) {
                                MCBToolsMod.updateFaction(lastInfoFaction);
                                LOGGER.debug("Auto-detected faction (username found in member list)");
                            }
                        }
                    }
                } else if (!trimmed.isEmpty()) {
                    // Blank lines keep the members section open; any other non-member line closes
                    // it.
                    inMembersSection = false;
                }
            }
            // More than MAX_INFO_LINES lines closes the capture even without an idle gap.
            if (lastInfoLines > MAX_INFO_LINES) {
                finaliseFInfoCapture();
            }
        }

        // Inside an online list, "- name" lines join the current group and other prefixed lines
        // name a new group. A group that is a no-faction section or an implausible name sets the
        // group to null, and a player's own name under a null group marks the player factionless.
        if (isTarget && inOnlineList) {
            onlineLines++;
            onlineLastLineAt = System.currentTimeMillis();
            if (trimmed.startsWith(DetectionBundle.fInfoHeaderPrefix)) {
                String rest = trimmed.substring(DetectionBundle.fInfoHeaderPrefix.length()).trim();
                if (rest.startsWith("- ")) {
                    String memberName = stripChatCounter(rest.substring(2).trim());
                    if (isValidMemberName(memberName)) {
                        if (onlineCurrentFaction != null) {
                            addOnlineMember(onlineCurrentFaction, memberName);
                        } else if (isSelfUsername(memberName)) {
                            MCBToolsMod.onPlayerFactionless();
                        }
                    }
                } else {
                    String group = rest.replaceFirst("[:;.!].*$", "").trim();
                    if (!group.isEmpty()) {
                        onlineCurrentFaction = (DetectionBundle.isNoFactionSection(group)
                                || !DetectionBundle.isPlausibleFactionName(group)) ? null : group;
                    }
                }
            } else if (!trimmed.isEmpty()) {
                // A non-empty line without the header prefix ends the list; blank lines keep it
                // open.
                finaliseOnlineList();
            }
            if (onlineLines > MAX_INFO_LINES) {
                finaliseOnlineList();
            }
        }

        // handleRaidDetected receives the original message, with colour codes and timestamp
        // intact.
        if (isOnTargetServer() && RaidDetection.isChatRaidWarningClean(trimmed)) {
            handleRaidDetected(message, "chat");
        }

        // The remaining consumers each see the trimmed line; only the coinflip balance reply can
        // be cancelled here.
        if (isTarget && SalesTracker.isActive()) {
            SalesTracker.recordLine(trimmed);
        }

        if (isTarget) {
            AutoCollect.onChatLine(trimmed);
        }

        if (isTarget) {
            CrateSpinner.onChatLine(trimmed);
        }

        if (isTarget) {
            CoinflipManager.onChatLine(trimmed);
            if (CoinflipManager.shouldHideBalanceReply(trimmed)) {
                event.setCanceled(true);
            }
        }

        if (isOnTargetServer()) {
            ChatNotifier.onChatLine(trimmed);
        }

        // Missions are read only from messages with event.type 1 that start with the mission
        // prefix.
        if (event.type == 1 && isOnTargetServer() && trimmed.startsWith(DetectionBundle.missionPrefix)) {
            handleMission(trimmed);
        }

        if (event.type == 1 && isOnTargetServer()) {
            // The NPC pattern is optional and must define at least one group, which
            // forceFactionVerification reads as the target name.
            Matcher m = DetectionBundle.npcPattern != null ? DetectionBundle.npcPattern.matcher(trimmed) : null;
            if (m != null && m.find() && m.groupCount() >= 1) {
                LOGGER.debug("NPC unit called - reporting as raid alert");
                handleRaidDetected(message, "npc");
            }
        }
    }

    // buffers a "top 10" list: the header sets the type, then up to 10 entries are
    // collected and flushed.
    private void handleTopList(String line) {
        // A header flushes any previous list and starts a new one. Once a list is active, a
        // non-entry line ends it, and entries are stored in arrival order.
        Matcher header = TOP_HEADER.matcher(line);
        if (header.matches()) {
            flushTopList();
            topListType = header.group(1);
            topList = new LinkedHashMap<>();
            topListCount = 0;
            return;
        }
        if (topListType == null) {
            return;
        }

        Matcher entry = TOP_ENTRY.matcher(line);
        if (!entry.matches() || topListCount >= 10) {
            flushTopList();
            topListType = null;
            topList = null;
            topListCount = 0;
            return;
        }

        String name = entry.group(1).trim();
        try {
            // Commas are removed and the value is truncated to a long, e.g. "1,234.56" becomes
            // 1234. Text such as "1.2.3" throws and is skipped, but still counts toward the ten
            // entries.
            long value = (long) Double.parseDouble(entry.group(2).replace(",", ""));
            topList.put(name, value);
        } catch (NumberFormatException ignored) {
        }
        topListCount++;

        // The tenth entry flushes at once, so the next line is not taken as an entry of this list.
        if (topListCount >= 10) {
            flushTopList();
            topListType = null;
            topList = null;
            topListCount = 0;
        }
    }

    /**
     * Sends nothing when the list is empty or there is no API client. "factions" in any case goes
     * to the faction report and every other type to the balance report; callers reset the list
     * state.
     */
    private void flushTopList() {
        if (topList == null || topList.isEmpty() || MCBToolsMod.getApiClient() == null) {
            return;
        }
        String user = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        if ("factions".equalsIgnoreCase(topListType)) {
            MCBToolsMod.getApiClient().reportTopFactions(user, clientId, topList);
        } else {
            MCBToolsMod.getApiClient().reportTopBalances(user, clientId, topList);
        }
        LOGGER.info("Reported top {} list: {} entries", topListType, topList.size());
    }

    // captures the remote IP from the connection event.
    @SubscribeEvent
    public void onServerConnect(FMLNetworkEvent.ClientConnectedToServerEvent event) {
        // A resolved socket address gives its literal IP text, while any other address uses
        // toString.
        SocketAddress addr = event.manager.func_74430_c();

        if (addr instanceof InetSocketAddress) {
            InetAddress inetAddr = ((InetSocketAddress) addr).getAddress();
            lastRemoteIp = (inetAddr != null) ? inetAddr.getHostAddress() : addr.toString();
        } else {
            lastRemoteIp = addr.toString();
        }

        evaluateTargetServer(lastRemoteIp);
    }

    // live remote IP straight from the network manager.
    private static String currentRemoteAddress() {
        // Each null link in the client, handler and manager chain gives "", and so does any
        // Throwable.
        try {
            Minecraft client = Minecraft.func_71410_x();
            if (client == null) {
                return "";
            }
            NetHandlerPlayClient netHandler = client.func_147114_u();
            if (netHandler == null) {
                return "";
            }
            NetworkManager networkManager = netHandler.func_147298_b();
            if (networkManager == null) {
                return "";
            }
            SocketAddress addr = networkManager.func_74430_c();
            if (addr == null) {
                return "";
            }
            if (addr instanceof InetSocketAddress) {
                InetAddress inetAddr = ((InetSocketAddress) addr).getAddress();
                return (inetAddr != null) ? inetAddr.getHostAddress() : addr.toString();
            }
            return addr.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    // re-evaluates the current connection against the target server; onServerConnect
    // only fires on fresh joins.
    public static void refreshTargetServerCheck() {
        // Uses the same fallback as onClientTick but without its client checks; lastRemoteIp may
        // stay "" when nothing is found.
        if (lastRemoteIp.isEmpty()) {
            String ip = currentRemoteAddress();
            if (ip.isEmpty()) {
                try {
                    ServerData data = Minecraft.func_71410_x().func_147104_D();
                    if (data != null && data.field_78845_b != null) {
                        ip = data.field_78845_b;
                    }
                } catch (Throwable ignored) {
                }
            }
            lastRemoteIp = ip;
        }
        if (lastRemoteIp != null && !lastRemoteIp.isEmpty()) {
            evaluateTargetServer(lastRemoteIp);
        }
    }

    /**
     * Keeps the text after the last '/', returns the contents of a bracketed IPv6 address, and
     * drops a single ":port", e.g. "play/host:25565" becomes "host".
     */
    private static String extractHost(String formattedServer) {
        if (formattedServer == null) return "";
        String h = formattedServer;
        int slash = h.lastIndexOf('/');
        if (slash >= 0) h = h.substring(slash + 1);
        if (h.startsWith("[")) {
            int close = h.indexOf(']');
            if (close > 0) return h.substring(1, close);
        }
        int firstColon = h.indexOf(':');
        int lastColon = h.lastIndexOf(':');
        // Exactly one colon is taken as a port separator; more than one means an unbracketed IPv6
        // address, which is kept whole.
        if (firstColon >= 0 && firstColon == lastColon) h = h.substring(0, firstColon);
        return h.trim();
    }

    // an unset/empty target server IP matches no server.
    private static void evaluateTargetServer(String serverStr) {
        // Both the current and the target address are reduced to a bare host before
        // hostMatchesTarget compares them.
        final String targetIp = RaidDetection.getTargetServerIp();
        if (targetIp == null || targetIp.isEmpty()) {
            connectedToTargetServer = false;
            LOGGER.info("No server IP configured; denying all servers.");
            return;
        }
        String currentHost = extractHost(serverStr);
        String targetHost = extractHost(targetIp);
        connectedToTargetServer = hostMatchesTarget(currentHost, targetHost);
        if (connectedToTargetServer) {
            LOGGER.info("Connected to target server: {}", serverStr);
        } else {
            LOGGER.info("Connected to non-target server: {}", serverStr);
        }
    }

    // resolves a host (IP or hostname) to its address list via InetAddress.getAllByName.
    // results are cached so repeat checks don't re-query DNS.
    private static List<String> resolveHostIps(String host) {
        // Keys are lower-cased so differently cased host names share an entry. The DNS lookup runs
        // outside the lock, so two threads may resolve the same host and the later put replaces
        // the earlier.
        if (host == null || host.isEmpty()) {
            return Collections.emptyList();
        }
        String key = host.toLowerCase();
        synchronized (targetHostResolved) {
            List<String> cached = targetHostResolved.get(key);
            if (cached != null) {
                return cached;
            }
        }
        List<String> ips = new ArrayList<>();
        try {
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                ips.add(addr.getHostAddress());
            }
        } catch (Throwable t) {
            LOGGER.warn("Could not resolve target server host {}: {}", host, t.getMessage());
        }
        synchronized (targetHostResolved) {
            targetHostResolved.put(key, ips);
        }
        return ips;
    }

    // true if connected host equals target by name or shares a resolved IP.
    private static boolean hostMatchesTarget(String currentHost, String targetHost) {
        // Equal names, in any case, match without DNS. A current host that resolves to nothing
        // never matches; otherwise any shared address is a match.
        if (currentHost == null || currentHost.isEmpty()
                || targetHost == null || targetHost.isEmpty()) {
            return false;
        }
        if (currentHost.equalsIgnoreCase(targetHost)) {
            return true;
        }
        List<String> currentIps = resolveHostIps(currentHost);
        if (currentIps.isEmpty()) {
            return false;
        }
        for (String targetIp : resolveHostIps(targetHost)) {
            for (String currentIp : currentIps) {
                if (targetIp != null && targetIp.equalsIgnoreCase(currentIp)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SubscribeEvent
    public void onServerDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // The connection is cleared so the next connect re-evaluates it and onClientTick looks the
        // address up again; the open capture, online-list flag and pending raid are dropped as
        // well.
        connectedToTargetServer = false;
        lastRemoteIp = "";
        lastInfoFaction = null;
        lastRaidTime = null;
        lastNoRaidDay = null;
        lastInfoLines = 0;
        lastInfoLineAt = 0;
        inOnlineList = false;
        onlineLastLineAt = 0L;
        pendingRaidMessage = null;
        pendingRaidServerIp = null;
        pendingRaidType = null;
        pendingRaidAt = 0L;
        LOGGER.debug("Disconnected from server.");
    }

    /**
     * Returns the cached flag without re-evaluating the connection.
     */
    public static boolean isOnTargetServer() {
        return connectedToTargetServer;
    }

    /**
     * The location is taken before the type. "crate dropping at" lines are ignored, the first
     * matching phrase picks the type, and anything else is reported as "other".
     */
    private void handleMission(String message) {
        String lower = message.toLowerCase();
        String missionType = "other";
        String location = extractMissionLocation(message);

        if (lower.contains("crate dropping at")) {
            return;
        }

        if (lower.contains("random mission will start")) {
            missionType = "announce";
        } else if (lower.contains("crate containing valuable items")) {
            missionType = "crate_announce";
        } else if (lower.contains("crate has been dropped")) {
            missionType = "crate_dropped";
        } else if (lower.contains("looted the crate")) {
            missionType = "crate_looted";
        }

        LOGGER.debug("Mission event: {}", missionType);
        MCBToolsMod.reportMission(missionType, location, message, getCurrentServerIp());
    }

    /**
     * Uses the first X/Y/Z triple as "x, y, z", or "" when there is none.
     */
    private String extractMissionLocation(String message) {
        Matcher locationMatcher = MISSION_LOCATION.matcher(message);
        if (locationMatcher.find()) {
            return locationMatcher.group(1) + ", " + locationMatcher.group(2) + ", " + locationMatcher.group(3);
        } else {
            return "";
        }
    }

    /**
     * Returns unless the player is authorised and raid alerts are enabled. NPC alerts are reported
     * at once and chat alerts wait for the faction check; both then play the sound and send the
     * check.
     */
    private void handleRaidDetected(String messageContent, String detectedBy) {
        if (!MCBToolsMod.isAuthorised()) {
            return;
        }
        if (!ConfigManager.getInstance().isRaidAlertsEnabled()) {
            return;
        }

        String playerUsername = PlayerStore.getInstance().getMinecraftUsername();
        String factionName = PlayerStore.getInstance().getFactionName();
        String serverIp = getCurrentServerIp();
        String moduleVersion = MCBToolsMod.VERSION;

        LOGGER.debug("[RAID DETECTED via {}]", detectedBy);
        LOGGER.debug("  Player: {}", playerUsername);
        LOGGER.debug("  Faction: {}", factionName.isEmpty() ? "(not set)" : factionName);
        LOGGER.debug("  Message: {}", messageContent);
        LOGGER.debug("  Server: {}", serverIp);
        LOGGER.debug("  Version: {}", moduleVersion);

        // NPC alerts are reported right away.
        if ("npc".equals(detectedBy)) {
            MCBToolsMod.reportRaid(messageContent, serverIp, detectedBy);
        } else {
            // buffer the report until the faction check names its faction.
            deferRaidReport(messageContent, serverIp, detectedBy);
        }
        playAlertSound();
        forceFactionVerification(detectedBy, messageContent);
    }

    // forces a faction check after an alert. NPC alerts query the named target's faction
    // when one is found; otherwise the player's own faction is checked.
    private void forceFactionVerification(String detectedBy, String messageContent) {
        // a hide already in flight captures this alert too.
        if (ChatState.isRosterHideActive()) {
            return;
        }
        // The self command is the default. For an NPC alert, group 1 of the NPC pattern on the
        // colour-stripped message names the target, e.g. "Alpha" gives "/f info Alpha".
        String selfCmd = selfFactionCheckCommand();
        String command = selfCmd;
        boolean npcAlert = "npc".equals(detectedBy) && messageContent != null;
        if (npcAlert) {
            String target = "";
            try {
                Matcher m = DetectionBundle.npcPattern != null
                        ? DetectionBundle.npcPattern.matcher(RaidDetection.stripColourCodes(messageContent))
                        : null;
                if (m != null && m.find() && m.groupCount() >= 1) {
                    target = m.group(1).trim();
                }
            } catch (Exception ignored) {
            }
            if (!target.isEmpty()) {
                command = "/f info " + target;
            }
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Without a player nothing is sent and no check flags are set.
        if (mc.field_71439_g == null) {
            return;
        }
        // Flags are set before the command is sent so the reply lines are already hidden when they
        // arrive.
        ChatState.markRosterCommandSent();
        ChatState.markRaidVerification();
        // The own-faction flag is set for chat alerts and for NPC alerts whose command equals the
        // self command.
        if (!npcAlert || command.equals(selfCmd)) {
            ChatState.markOwnFactionVerification();
        }
        // Recording the command lets onOutgoingCommand recognise it and keep the hide in place.
        ChatState.noteForcedCommand(command);
        mc.field_71439_g.func_71165_d(command);
        LOGGER.debug("Forced {} after {} raid alert to verify faction", command, detectedBy);
    }

    // queries the own faction by username when it is a plain Minecraft name.
    private static String selfFactionCheckCommand() {
        // A name of 1 to 16 letters, digits or underscores gives "/f info Steve_1"; any other or
        // missing name gives a bare "/f info".
        String username = PlayerStore.getInstance().getMinecraftUsername();
        if (username != null && !username.isEmpty() && username.matches("[A-Za-z0-9_]{1,16}")) {
            return "/f info " + username;
        }
        return "/f info";
    }

    /**
     * Only slash commands sent while a hide is active matter. A command noted as forced is let
     * through; any other ends the hide and fires the after-capture callback.
     */
    public static void onOutgoingCommand(String commandText) {
        if (commandText == null) {
            return;
        }
        String trimmed = commandText.trim();
        if (!trimmed.startsWith("/")) {
            return;
        }
        if (!ChatState.isRosterHideActive()) {
            return;
        }

        if (ChatState.isForcedCommand(trimmed)) {
            return;
        }

        ChatState.clearRosterHide();
        ChatState.clearRaidVerification();
        ChatState.fireAfterCapture();
        LOGGER.debug("Outgoing command while a forced /f hide was pending - stopped hiding so the player's response shows");
    }

    // sends a hidden /f info for the player's own faction; onCapture runs once it is captured.
    public static void forceOwnFactionInfo(Runnable onCapture) {
        // If a hide is already running, the callback runs at once instead of waiting for that
        // reply.
        if (ChatState.isRosterHideActive()) {
            if (onCapture != null) {
                onCapture.run();
            }
            return;
        }

        // The callback is armed before sending so the reply's capture can fire it.
        ChatState.markRosterCommandSent();
        ChatState.armAfterCapture(onCapture);
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            ChatState.markOwnFactionVerification();
            String command = selfFactionCheckCommand();
            ChatState.noteForcedCommand(command);
            mc.field_71439_g.func_71165_d(command);
        } else {
            // Without a player the hide is cleared and the callback fires right away.
            ChatState.clearRosterHide();
            ChatState.fireAfterCapture();
        }
    }

    /**
     * Plays the configured sound type on the player with two 1.0f arguments; any exception is
     * ignored.
     */
    private void playAlertSound() {
        if (!ConfigManager.getInstance().isSoundEnabled()) {
            return;
        }
        try {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_85030_a(
                        ConfigManager.getInstance().getSoundType(),
                        1.0f, 1.0f
                );
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * No ServerData, or any exception, gives "localhost"; otherwise the field_78845_b text is
     * passed through RaidDetection.formatServerName.
     */
    private String getCurrentServerIp() {
        try {
            if (Minecraft.func_71410_x().func_147104_D() == null) {
                return "localhost";
            }
            return RaidDetection.formatServerName(
                    Minecraft.func_71410_x().func_147104_D().field_78845_b
            );
        } catch (Exception e) {
            return "localhost";
        }
    }
}

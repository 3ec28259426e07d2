package com.melsalor.mcbtools;

import com.melsalor.mcbtools.b.AfkCommand;
import com.melsalor.mcbtools.b.AutocorrectCommand;
import com.melsalor.mcbtools.b.CoinflipCommand;
import com.melsalor.mcbtools.b.CollectCommand;
import com.melsalor.mcbtools.b.CratesCommand;
import com.melsalor.mcbtools.b.FactoryPartsCommand;
import com.melsalor.mcbtools.b.FactoryProfitCommand;
import com.melsalor.mcbtools.b.GrindCommand;
import com.melsalor.mcbtools.b.GuardedCommand;
import com.melsalor.mcbtools.b.InvWorthCommand;
import com.melsalor.mcbtools.b.KitCommand;
import com.melsalor.mcbtools.b.KitsCommand;
import com.melsalor.mcbtools.b.LeastWorthCommand;
import com.melsalor.mcbtools.b.McbToolsCommand;
import com.melsalor.mcbtools.b.PayCommand;
import com.melsalor.mcbtools.b.TranslateCommand;
import com.melsalor.mcbtools.d.RaidDetection;
import com.melsalor.mcbtools.d.ServerChatTracker;
import com.melsalor.mcbtools.d.TitleRaidListener;
import com.melsalor.mcbtools.f.AfkManager;
import com.melsalor.mcbtools.f.BlockCrafter;
import com.melsalor.mcbtools.f.ChestSortGui;
import com.melsalor.mcbtools.f.SpellChecker;
import com.melsalor.mcbtools.f.WorthOverlay;
import com.melsalor.mcbtools.f.AutoCollect;
import com.melsalor.mcbtools.f.ChatAmountExpander;
import com.melsalor.mcbtools.f.ChatTranslator;
import com.melsalor.mcbtools.f.ChestSorter;
import com.melsalor.mcbtools.f.ChunkEdgeIndicator;
import com.melsalor.mcbtools.f.CoinflipManager;
import com.melsalor.mcbtools.f.CraftButtonOverlay;
import com.melsalor.mcbtools.f.CrateSpinner;
import com.melsalor.mcbtools.f.CrateTopsScreen;
import com.melsalor.mcbtools.f.FactoryPartsScreen;
import com.melsalor.mcbtools.f.FactoryProfitScreen;
import com.melsalor.mcbtools.f.OutgoingChatTranslator;
import com.melsalor.mcbtools.f.PermanentChatHandler;
import com.melsalor.mcbtools.f.RaidAlertReminder;
import com.melsalor.mcbtools.g.KitManager;
import com.melsalor.mcbtools.h.PlayerStore;
import com.melsalor.mcbtools.j.f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main mod entry point.
 */
@Mod(modid = MCBToolsMod.MODID, name = MCBToolsMod.NAME, version = MCBToolsMod.VERSION, acceptedMinecraftVersions = "[1.8.9]")
public class MCBToolsMod {

    public static final String MODID = "mcbtools1";
    public static final String NAME = "MCBTools Public";
    public static final String VERSION = "1.0.0";

    public static final String BUILD_ID = "Release-11";

    public static final String NOTICE = "MCBTools is a public mod, free for everyone to use. "
            + "Don't copy, rebuild or redistribute it, and don't help anyone else to. "
            + "The owner doesn't want AI used to help steal or plagiarise it.";

    private static final Logger LOGGER = LogManager.getLogger(NAME);
    private static com.melsalor.mcbtools.a.a apiClient;

    // ---- runtime-adjustable parameters (server sends these) ----
    private static volatile int pingIntervalSeconds = 60;
    private static volatile int reauthIntervalSeconds = 3600;
    private static volatile int unauthReauthIntervalSeconds = 10;
    private static volatile boolean remindersEnabled = true;

    // Background daemon threads for network calls so the render thread never blocks.
    private static final ExecutorService bgExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "MCBTools-BG");
        t.setDaemon(true);
        return t;
    });

    public static ExecutorService getBgExecutor() {
        return bgExecutor;
    }

    // Drop overlapping auth requests; the check and set below happen under one lock, so two
    // threads calling at once start only one.
    private static volatile boolean authRunning = false;

    private static synchronized void requestAuth() {
        if (authRunning)
            return;
        authRunning = true;
        bgExecutor.submit(() -> {
            try {
                authenticate();
            } finally {
                authRunning = false;
            }
        });
    }

    // Tracks which features have been registered
    private static final List<Object> publicListeners = new ArrayList<>();
    private static final List<Object> authListeners = new ArrayList<>();
    private static boolean publicFeaturesRegistered = false;
    private static boolean authFeaturesRegistered = false;

    /** Set once an update notice has been queued, so it is only shown once. */
    private static volatile boolean updateNoticeShown = false;

    /** Update notice lines, delivered to chat on the next client tick. */
    private static volatile net.minecraft.util.IChatComponent[] pendingUpdateNotice = null;

    /** Last real game-chat raid alert; title receiver may apply within a short window. */
    private static volatile long lastChatRaidAtMillis = 0L;
    private static final long TITLE_BURST_WINDOW_MS = 5000L;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        LOGGER.info("{} v{} initialising...", NAME, VERSION);
        LOGGER.info("Build: {}", BUILD_ID);

        // Exclude our classes from class transformers.
        try {
            if (Launch.classLoader instanceof LaunchClassLoader) {
                Launch.classLoader.addTransformerExclusion("com.melsalor.mcbtools.");
                LOGGER.info("Excluded com.melsalor.mcbtools.* from class transformers");
            }
        } catch (Throwable e) {
            LOGGER.warn("Could not register transformer exclusion", e);
        }

        com.melsalor.mcbtools.c.ConfigManager.getInstance().load();
        com.melsalor.mcbtools.h.PlayerStore.getInstance().load();

        apiClient = new com.melsalor.mcbtools.a.a(com.melsalor.mcbtools.c.ConfigManager.getInstance().getApiUrl());

        RaidDetection.setFallbackPatterns(
                Arrays.asList("\\[Faction\\] WARNING:.*"),
                Arrays.asList("(?i).*(raid|flag|steal|stolen|detonat|c4|explosive|base|siege|invad).*"));

        requestAuth();

        LOGGER.info("{} v{} pre-initialisation complete.", NAME, VERSION);
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        LOGGER.info("{} v{} registering background refresh...", NAME, VERSION);

        MinecraftForge.EVENT_BUS.register(new ClientTickHandler());
        MinecraftForge.EVENT_BUS.register(new FactoryPartsScreen());
        MinecraftForge.EVENT_BUS.register(new FactoryProfitScreen());

        ChunkEdgeIndicator.registerKey();

        // Register features now if access is already known; the tick handler catches up later
        registerPublicFeaturesIfNeeded();
        registerAuthFeaturesIfNeeded();

        LOGGER.info("{} v{} initialisation complete.", NAME, VERSION);
    }

    /** Update prompt with a clickable download link. */
    private static net.minecraft.util.IChatComponent[] updateNotice(String body, String tail) {
        net.minecraft.util.ChatComponentText head = new net.minecraft.util.ChatComponentText(body);
        net.minecraft.util.ChatComponentText link = new net.minecraft.util.ChatComponentText(
                "\u00A7b\u00A7n" + f.b + "\u00A7r");
        link.func_150256_b().func_150241_a(
                new net.minecraft.event.ClickEvent(net.minecraft.event.ClickEvent.Action.OPEN_URL,
                        f.b));
        link.func_150256_b()
                .func_150209_a(
                        new net.minecraft.event.HoverEvent(
                                net.minecraft.event.HoverEvent.Action.SHOW_TEXT,
                                new net.minecraft.util.ChatComponentText("Click to open the MCBTools download page")));
        if (tail == null)
            return new net.minecraft.util.IChatComponent[] { head, link };
        return new net.minecraft.util.IChatComponent[] { head, link,
                new net.minecraft.util.ChatComponentText(tail) };
    }

    /**
     * Register public-access features.
     * Runs once. Safe to call repeatedly.
     */
    private static void registerPublicFeaturesIfNeeded() {
        if (publicFeaturesRegistered)
            return;
        if (!isPublicAccess())
            return;

        LOGGER.info("{} v{} features enabled.", NAME, VERSION);

        // Public event listeners
        publicListeners.clear();
        publicListeners.add(new ServerChatTracker());
        publicListeners.add(new TitleRaidListener());
        publicListeners.add(new ChestSorter());
        publicListeners.add(new ChestSortGui());
        publicListeners.add(new BlockCrafter());
        publicListeners.add(new CraftButtonOverlay());
        publicListeners.add(new AfkManager());
        publicListeners.add(new AutoCollect());
        publicListeners.add(new WorthOverlay());
        publicListeners.add(new CoinflipManager());
        publicListeners.add(new PermanentChatHandler());
        publicListeners.add(new OutgoingChatTranslator());
        publicListeners.add(new KitManager());
        publicListeners.add(new ChatAmountExpander());
        publicListeners.add(new ChunkEdgeIndicator());
        publicListeners.add(new SpellChecker());
        publicListeners.add(new ChatTranslator());
        publicListeners.add(new CrateSpinner());
        publicListeners.add(new CrateTopsScreen());

        for (Object listener : publicListeners) {
            MinecraftForge.EVENT_BUS.register(listener);
        }

        SpellChecker.preloadDictionary();

        // Public commands
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new McbToolsCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new CoinflipCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new InvWorthCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new LeastWorthCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new GrindCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new AfkCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new CollectCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new FactoryPartsCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new FactoryProfitCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new TranslateCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new AutocorrectCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new KitCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new KitsCommand()));
        ClientCommandHandler.instance.func_71560_a(new GuardedCommand(new CratesCommand()));

        publicFeaturesRegistered = true;
    }

    /**
     * Register auth-required features.
     * Runs once. Safe to call repeatedly.
     */
    private static void registerAuthFeaturesIfNeeded() {
        if (authFeaturesRegistered)
            return;
        if (!isAuthorised())
            return;

        LOGGER.info("{} v{} full features initialised.", NAME, VERSION);

        // Auth-required event listeners
        authListeners.clear();
        authListeners.add(new com.melsalor.mcbtools.e.a());
        authListeners.add(new com.melsalor.mcbtools.i.a());
        authListeners.add(new RaidAlertReminder());

        for (Object listener : authListeners) {
            MinecraftForge.EVENT_BUS.register(listener);
        }

        // Auth-required commands
        ClientCommandHandler.instance.func_71560_a(new com.melsalor.mcbtools.b.GuardedCommand(new com.melsalor.mcbtools.b.AllyTimesCommand()));
        ClientCommandHandler.instance.func_71560_a(new com.melsalor.mcbtools.b.GuardedCommand(new com.melsalor.mcbtools.b.EnemyTimesCommand()));
        ClientCommandHandler.instance.func_71560_a(new com.melsalor.mcbtools.b.GuardedCommand(new PayCommand()));

        authFeaturesRegistered = true;
    }

    /**
     * Unregister all features. Called when access is blocked.
     */
    private static void unregisterBlockedFeatures() {
        // Unregister public listeners
        if (publicFeaturesRegistered) {
            for (Object listener : publicListeners) {
                try {
                    MinecraftForge.EVENT_BUS.unregister(listener);
                } catch (Exception ignored) {
                }
            }
            publicListeners.clear();
            publicFeaturesRegistered = false;
        }

        // Unregister auth listeners
        if (authFeaturesRegistered) {
            for (Object listener : authListeners) {
                try {
                    MinecraftForge.EVENT_BUS.unregister(listener);
                } catch (Exception ignored) {
                }
            }
            authListeners.clear();
            authFeaturesRegistered = false;
        }
    }

    private static void authenticate() {
        if (apiClient == null || !apiClient.isConfigured()) {
            LOGGER.info("API not configured. Mod disabled.");
            return;
        }

        String uuid = com.melsalor.mcbtools.h.PlayerStore.getInstance().getMinecraftUsername();
        String mcUuid = com.melsalor.mcbtools.h.PlayerStore.getInstance().getMinecraftUuid();
        String clientId = com.melsalor.mcbtools.h.PlayerStore.getInstance().getClientId();
        com.melsalor.mcbtools.a.a.AuthResult result = apiClient.authenticate(uuid, VERSION, mcUuid, clientId);

        if (result == null) {
            LOGGER.warn("Could not reach backend. Mod disabled.");
            return;
        }

        // Unauth recheck interval (server-driven, available even when blocked/unauthorised)
        if (result.unauthReauthInterval > 0) {
            unauthReauthIntervalSeconds = result.unauthReauthInterval;
        }

        // Blocked: on an integrity failure, tell the player once to update.
        if (result.blocked) {
            if (result.integrityFail && !updateNoticeShown) {
                updateNoticeShown = true;
                String tag = (result.latestVersion != null && !result.latestVersion.isEmpty())
                        ? result.latestVersion
                        : "the latest version";
                String detail = (result.reason != null && !result.reason.isEmpty()) ? result.reason
                        : "This build is not the latest version.";
                pendingUpdateNotice = updateNotice(
                        "\u00A7c[MCBTools] \u00A7fYour mod is out of date and won't work. "
                                + "Download version \u00A7e" + tag + "\u00A7f from the MCBTools page:",
                        "\u00A78" + detail);
            }
            return;
        }

        // Outdated: mod keeps working, nudge once.
        if (result.outdated && !updateNoticeShown) {
            updateNoticeShown = true;
            String tag = (result.latestVersion != null && !result.latestVersion.isEmpty())
                    ? result.latestVersion
                    : "a newer version";
            pendingUpdateNotice = updateNotice(
                    "\u00A7e[MCBTools] \u00A7fA newer version of MCBTools is available (\u00A7e" + tag
                            + "\u00A7f). Download the new version here:", null);
        }

        // Apply server config
        if (result.hasServerConfig()) {
            RaidDetection.applyServerConfig(
                    result.chatPatterns,
                    result.titlePatterns,
                    result.serverIp);
            LOGGER.info("Server-side configuration applied.");
            // Config changed - re-check the target server.
            com.melsalor.mcbtools.d.ServerChatTracker.refreshTargetServerCheck();
        }

        // Remote item prices first, then the worth overrides.
        if (result.itemPrices != null) {
            WorthOverlay.loadPrices(result.itemPrices);
        }
        if (result.worth != null) {
            WorthOverlay.applyConfig(result.worth);
        }

        // Apply server names
        if (result.serverNames != null && !result.serverNames.isEmpty()) {
            RaidDetection.applyServerNames(result.serverNames);
            LOGGER.info("Server name mappings applied.");
        }

        // Apply server-managed slang words.
        if (result.slangWords != null && !result.slangWords.isEmpty()) {
            com.melsalor.mcbtools.f.SpellChecker.addSlangAll(result.slangWords);
        }

        // Apply server-managed slang glossary for translation.
        if (result.translationSlang != null && !result.translationSlang.isEmpty()) {
            ChatTranslator.setServerSlang(result.translationSlang);
        }

        // Apply runtime parameters
        if (result.pingInterval > 0) {
            pingIntervalSeconds = result.pingInterval;
        }
        if (result.reauthInterval > 0) {
            reauthIntervalSeconds = result.reauthInterval;
        }

        if (result.authorised) {
            // Reminders on/off
            remindersEnabled = result.raidRemindersEnabled;

            // Faction: the server's value wins when it has one; otherwise push the local one back.
            if (!result.factionName.isEmpty()) {
                com.melsalor.mcbtools.h.PlayerStore.getInstance().setFactionName(result.factionName);
                LOGGER.debug("Server-side faction applied");
            } else {
                String f = com.melsalor.mcbtools.h.PlayerStore.getInstance().getFactionName();
                if (!f.isEmpty()) {
                    LOGGER.debug("Server had no faction - pushing local faction '{}' back", f);
                    updateFaction(f);
                }
            }

            // Install default kits sent by the server
            if (result.defaultKits != null) {
                com.melsalor.mcbtools.g.KitCatalog.installServerKits(result.defaultKits);
            }

            if (!result.versionAllowed) {
                LOGGER.warn("This version ({}) is outdated. Latest: {}", VERSION, result.latestVersion);
            }
        }
    }

    // ---- public API for other classes ----

    /**
     * Mark that a chat raid alert just fired. recentChatRaidAlert() reports
     * true for a short window afterwards.
     */
    public static void markChatRaidAlert() {
        lastChatRaidAtMillis = System.currentTimeMillis();
    }

    public static boolean recentChatRaidAlert() {
        return (System.currentTimeMillis() - lastChatRaidAtMillis) <= TITLE_BURST_WINDOW_MS;
    }

    /**
     * Report a detected raid to the backend.
     */
    public static void reportRaid(String targetName, String discoveredLocation, String raidType) {
        if (apiClient == null || !isPublicAccess())
            return;
        String username = PlayerStore.getInstance().getMinecraftUsername();
        String faction = PlayerStore.getInstance().getFactionName();
        String clientId = PlayerStore.getInstance().getClientId();
        if ("chat".equals(raidType))
            markChatRaidAlert();
        apiClient.reportRaid(username, faction, targetName, discoveredLocation, VERSION, raidType, clientId);
    }

    /**
     * Update the faction name locally and on the backend.
     */
    public static void updateFaction(String factionName) {
        updateFaction(factionName, null);
    }

    public static void updateFaction(String factionName, Runnable onPosted) {
        if (!isPublicAccess()) {
            if (onPosted != null)
                onPosted.run();
            return;
        }
        PlayerStore.getInstance().setFactionName(factionName);
        if (apiClient != null) {
            String username = PlayerStore.getInstance().getMinecraftUsername();
            String clientId = PlayerStore.getInstance().getClientId();
            apiClient.updateFaction(username, factionName, clientId, onPosted);
        } else if (onPosted != null) {
            onPosted.run();
        }
    }

    /**
     * Clear a stale faction because the player is no longer in a faction.
     */
    public static void onPlayerFactionless(Runnable onPosted) {
        if (!isPublicAccess()) {
            if (onPosted != null)
                onPosted.run();
            return;
        }
        String old = PlayerStore.getInstance().getFactionName();
        if (old != null && !old.isEmpty()) {
            LOGGER.info("Cleared stale faction '{}' - player is not in a faction", old);
        }
        updateFaction("", onPosted);
    }

    public static void onPlayerFactionless() {
        onPlayerFactionless(null);
    }

    /**
     * Report mission start/end to backend.
     */
    public static void reportMission(String type, String target, String status, String discoveredLocation) {
        if (apiClient == null || !isPublicAccess())
            return;
        String username = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        apiClient.reportMission(username, clientId, type, target, status, discoveredLocation);
    }

    private static String lastFactionRaidKey = "";

    private static String lastFactionInfoKey = "";
    private static long lastFactionInfoAt = 0L;
    private static final long FACTION_INFO_NAG_MS = 60L * 1000L;

    /**
     * Report the faction's raid time and no-raid day. Only submitted when the
     * faction name is set and the data differs from the last submitted state.
     */
    public static void reportFactionRaidData(String factionName, String raidTime, String noRaidDay) {
        if (apiClient == null || !isPublicAccess())
            return;
        String faction = factionName == null ? "" : factionName.trim();
        String time = raidTime == null ? "" : raidTime.trim();
        String day = noRaidDay == null ? "" : noRaidDay.trim();
        String key = faction + "\u0000" + time + "\u0000" + day;
        if (faction.isEmpty() || key.equals(lastFactionRaidKey))
            return;
        lastFactionRaidKey = key;
        String username = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        apiClient.updateFactionRaidData(username, clientId, faction, time, day);
    }

    /**
     * Report the faction's member list.
     * Change-only on (faction + member set), with a 1 min cooldown before the
     * same set is sent again.
     */
    public static void reportFactionInfo(String factionName, List<String> members, long capturedAt) {
        if (apiClient == null || !isPublicAccess())
            return;
        String faction = factionName == null ? "" : factionName.trim();
        if (faction.isEmpty() || members == null || members.isEmpty())
            return;

        // Keep only name-shaped entries, de-duplicated case-insensitively.
        ArrayList<String> clean = new ArrayList<String>();
        for (String m : members) {
            if (m == null)
                continue;
            String t = m.trim();
            if (t.isEmpty() || t.length() > 24 || t.indexOf(' ') >= 0)
                continue;
            boolean dup = false;
            for (String existing : clean) {
                if (existing.equalsIgnoreCase(t)) {
                    dup = true;
                    break;
                }
            }
            if (!dup)
                clean.add(t);
        }
        if (clean.isEmpty())
            return;

        Collections.sort(clean, String.CASE_INSENSITIVE_ORDER);
        StringBuilder key = new StringBuilder(faction.toLowerCase());
        for (String m : clean)
            key.append('\u0000').append(m.toLowerCase());

        long now = System.currentTimeMillis();
        if (key.toString().equals(lastFactionInfoKey) && (now - lastFactionInfoAt) < FACTION_INFO_NAG_MS)
            return;
        lastFactionInfoKey = key.toString();
        lastFactionInfoAt = now;

        String username = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        LOGGER.info("Faction roster report: {} ({} members)", faction, clean.size());
        apiClient.reportFactionInfo(username, clientId, faction, clean, capturedAt);
    }

    /**
     * Report the player's raid faction to the backend.
     */
    public static void updateRaidFaction(String factionName) {
        if (apiClient == null || !isAuthorised())
            return;
        String faction = factionName == null ? "" : factionName.trim();
        if (faction.isEmpty())
            return;
        String username = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        apiClient.updateRaidFaction(username, clientId, faction);
    }

    private static int lastTaskNumber = -1;
    private static String lastTaskText = "";

    /**
     * Report task panel state (change-only).
     */
    public static void reportTask(int taskNumber, String text) {
        if (apiClient == null || !isPublicAccess())
            return;
        String t = text != null ? text : "";
        if (taskNumber == lastTaskNumber && t.equals(lastTaskText))
            return;
        lastTaskNumber = taskNumber;
        lastTaskText = t;
        String username = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        apiClient.updateTask(username, clientId, taskNumber, t);
    }

    public static boolean isAuthorised() {
        if (apiClient == null || !apiClient.isConfigured()) {
            return false;
        }
        com.melsalor.mcbtools.a.a.AuthResult result = apiClient.getLastAuthResult();
        return result != null && result.authorised && !result.blocked;
    }

    public static boolean isPublicAccess() {
        if (apiClient == null || !apiClient.isConfigured()) {
            return false;
        }
        com.melsalor.mcbtools.a.a.AuthResult result = apiClient.getLastAuthResult();
        return result != null && !result.blocked;
    }

    public static boolean isBlocked() {
        if (apiClient == null || !apiClient.isConfigured()) {
            return false;
        }
        com.melsalor.mcbtools.a.a.AuthResult result = apiClient.getLastAuthResult();
        return result != null && result.blocked;
    }

    // ---- delegates ----

    /** Client-managed AFK flag. */
    public static boolean isAfk() {
        return AfkManager.isAfk();
    }

    public static void setAfk(boolean on) {
        AfkManager.setAfk(on);
    }

    public static String getAfkMessage() {
        return apiClient != null ? apiClient.getAfkMessage() : "";
    }

    public static String getClientId() {
        return com.melsalor.mcbtools.h.PlayerStore.getInstance().getClientId();
    }

    /** Build id of this jar. */
    public static String getBuildId() {
        return BUILD_ID;
    }

    public static boolean remindersEnabled() {
        return remindersEnabled;
    }

    public static void toggleReminders() {
        remindersEnabled = !remindersEnabled;
        if (apiClient != null) {
            String username = PlayerStore.getInstance().getMinecraftUsername();
            String clientId = PlayerStore.getInstance().getClientId();
            apiClient.setReminderPref(username, clientId, remindersEnabled, null);
        }
        LOGGER.debug("Raid reminders toggled: {}", remindersEnabled);
    }

    public static void setRemindersEnabled(boolean enabled) {
        remindersEnabled = enabled;
    }

    public static com.melsalor.mcbtools.a.a getApiClient() {
        return apiClient;
    }

    /**
     * Tick handler that handles periodic refresh.
     * Also detects access revocation and disables features immediately.
     */
    public static class ClientTickHandler {
        private int tickCounter = 0;
        private int pingCounter = 0;

        private int integrityCounter = 0;

        private static final int INTEGRITY_CHECK_TICKS = 12000;

        private static final int BLOCKED_REAUTH_TICKS = 1200;

        @SubscribeEvent
        public void onClientTick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END)
                return;

            // Deliver a queued update notice once the player exists.
            if (pendingUpdateNotice != null) {
                net.minecraft.entity.player.EntityPlayer player = net.minecraft.client.Minecraft.func_71410_x().field_71439_g;
                if (player != null) {
                    for (net.minecraft.util.IChatComponent line : pendingUpdateNotice) {
                        player.func_145747_a(line);
                    }
                    pendingUpdateNotice = null;
                }
            }

            // Check blocked status BEFORE anything else - stop features immediately
            if (isBlocked()) {
                unregisterBlockedFeatures();
                // Don't return - we still need to run the re-auth below
                // so the user gets unblocked automatically if their status changes.
            } else {
                // Re-register public features if they were unregistered (access restored)
                if (!publicFeaturesRegistered) {
                    registerPublicFeaturesIfNeeded();
                }

                // Re-sync auth listeners with current access state
                if (authFeaturesRegistered && !isAuthorised()) {
                    // Account lost authorisation - remove auth-only listeners
                    for (Object listener : authListeners) {
                        try {
                            MinecraftForge.EVENT_BUS.unregister(listener);
                        } catch (Exception ignored) {
                        }
                    }
                    authListeners.clear();
                    authFeaturesRegistered = false;
                } else if (!authFeaturesRegistered && isAuthorised()) {
                    // Account gained authorisation - add auth-only listeners
                    registerAuthFeaturesIfNeeded();
                }
            }

            // Heartbeat ping
            int currentPingTicks = Math.max(200, pingIntervalSeconds * 20); // min 10 seconds
            pingCounter++;
            if (pingCounter >= currentPingTicks) {
                pingCounter = 0;
                if (apiClient != null && apiClient.isConfigured() && isPublicAccess()) {
                    String username = PlayerStore.getInstance().getMinecraftUsername();
                    String clientId = PlayerStore.getInstance().getClientId();
                    apiClient.ping(username, clientId);
                }
            }

            // Server configuration changed - re-authenticate to apply it.
            if (apiClient != null && apiClient.isConfigured() && isPublicAccess()
                    && apiClient.isConfigChanged()) {
                apiClient.clearConfigChanged();
                LOGGER.info("Server configuration changed - refreshing to apply.");
                requestAuth();
            }

            // Session expired: re-authenticate.
            if (apiClient != null && apiClient.isConfigured() && !isBlocked()
                    && apiClient.isSessionExpired()) {
                apiClient.clearSessionExpired();
                requestAuth();
            }

            // Periodic integrity check in the background; re-authenticate on failure.
            if (isAuthorised()) {
                integrityCounter++;
                if (integrityCounter >= INTEGRITY_CHECK_TICKS) {
                    integrityCounter = 0;
                    bgExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (com.melsalor.mcbtools.j.d.c()) {
                                    LOGGER.warn(f.de);
                                    requestAuth();
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                }
            }

            // Blocked: re-check on a slow fixed interval.
            // Unauthorised but allowed: re-check on the fast unauthReauthInterval.
            // Fully authorised: use the standard reauthInterval.
            int reauthThreshold;
            if (isBlocked()) {
                reauthThreshold = BLOCKED_REAUTH_TICKS;
            } else if (!isAuthorised()) {
                reauthThreshold = Math.max(100, unauthReauthIntervalSeconds * 20);
            } else {
                reauthThreshold = Math.max(600, reauthIntervalSeconds * 20);
            }

            tickCounter++;
            if (tickCounter >= reauthThreshold) {
                tickCounter = 0;
                if (apiClient != null && apiClient.isConfigured()) {
                    requestAuth();
                }
            }
        }
    }
}

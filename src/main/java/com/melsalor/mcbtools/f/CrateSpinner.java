package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.h.PlayerStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bulk opens of the Weapon Crate. Sends the crate packet {@code U} once per
 * crate through the MCB client's network wrapper, closes the crate GUI while
 * running, and collects the results from chat.
 *
 * The crate result chat messages are matched in this form:
 *   {@code Congrats! You just won the <item>!}
 */
@SideOnly(Side.CLIENT)
public class CrateSpinner {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    // ---- reflection targets
    private static final String CRATE_GUI_CLASS   = "com.mcb.client.d.E";
    private static final String MCB_CLIENT_CLASS  = "com.mcb.client.MCBreakdownClient";
    private static final String MCB_WRAPPER_FIELD = "o";
    private static final String MCB_CRATE_PACKET_CLASS = "com.mcb.a.U";

    /**
     * This is case-insensitive, with leading non-word characters allowed and the final "!"
     * optional.
     */
    private static final Pattern WON_PATTERN = Pattern.compile(
            "(?i)^\\W*congrats!?\\s+you\\s+just\\s+won\\s+the\\s+(.+?)\\s*!?\\s*$");

    // Highlighted guns - lowercase substring matched against the won item's name, and the group's display name.
    private static final String[][] GOOD_GUNS = {
            {"hcar",    "HCAR"},
            {"minigun", "Minigun"},
            {"barrett", "Barrett"}
    };

    /** Packets sent per tick. */
    private static final int MAX_PER_TICK = 2;

    /**
     * At 20 ticks per second this is 1200 ticks.
     */
    private static final int TIMEOUT_TICKS    = 20 * 60; // bail entirely after a minute
    /** Give up on any results that still haven't arrived after this long with
     *  no new result (ticks). */
    private static final int INACTIVITY_TICKS = 240; // ~12s
    private static final int SETTLE_TICKS     = 10;  // short tail to catch straggler results
    private static final int MAX_CRATES       = 36;  // safety valve

    // ---- run state (client thread only)
    private static boolean active = false;
    /**
     * While sending, pending + sent always equals the requested count.
     */
    private static int pending = 0;      // requests still to send
    private static int sent = 0;         // requests sent so far
    private static int waitTicks = 0;
    private static int lastWonSize = 0;
    private static int noResultTicks = 0;
    private static List<String> won = new ArrayList<String>();

    // ---- reflection cache
    private static boolean packetAvailable = true;
    private static Object cachedWrapper = null;
    private static Method cachedSend = null;
    private static Constructor<?> cachedPacketCtor = null;

    /** True if this won item name matches a highlighted gun. */
    private static boolean isGoodGun(String name) {
        // Locale.ROOT keeps the lowercase match the same regardless of the user's locale.
        String low = name.toLowerCase(Locale.ROOT);
        for (String[] g : GOOD_GUNS) {
            if (low.contains(g[0])) return true;
        }
        return false;
    }

    /** Counts highlighted guns in the won list by group. */
    private static Map<String, Integer> countGoodGuns() {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (String name : won) {
            String low = name.toLowerCase(Locale.ROOT);
            for (String[] g : GOOD_GUNS) {
                if (low.contains(g[0])) {
                    counts.put(g[1], counts.getOrDefault(g[1], 0) + 1);
                    // An item counts once, for the first group in GOOD_GUNS order whose substring
                    // it contains.
                    break;
                }
            }
        }
        return counts;
    }

    public static boolean isActive() { return active; }

    /**
     * Starts opening {@code count} weapon crates. A count of one is fine too - the total
     * result is still announced at the end.
     */
    public static void startSpin(int count) {
        // Only runs with public access and on the target server.
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) return;
        if (!FeatureFlags.crateSpinner()) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cWeapon crate spinning is disabled\u00a78.");
            return;
        }
        com.melsalor.mcbtools.a.a client = MCBToolsMod.getApiClient();
        if (client != null && client.isCratesDisabled()) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cBulk crate spinning is disabled for your account\u00a78.");
            return;
        }
        if (count < 1) return;
        // This check comes before the state reset so a running spin is never wiped by a second
        // start.
        if (active) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cA crate spin is already running\u00a78.");
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71439_g == null) return;
        if (!packetAvailable) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cThe crate packet isn't available - are you running the full pack?");
            return;
        }
        // All refusals happen before any run state is touched.
        if (count > MAX_CRATES) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cMaximum " + MAX_CRATES + " crates at once\u00a78.");
            return;
        }

        // Start a fresh run.
        active = true;
        pending = count;
        sent = 0;
        waitTicks = 0;
        lastWonSize = 0;
        noResultTicks = 0;
        won.clear();

        int unit = FeatureFlags.crateCost();
        // For example, 3 crates at a unit cost of 500 give 1500. Since count is at most 36, the
        // product stays small.
        int total = count * unit;
        LOGGER.info("Crate spinner: opening {} weapon crate(s)", count);
        sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eOpening \u00a7f" + count
                + (count == 1 ? "\u00a77 weapon crate " : "\u00a77 weapon crates ")
                + "\u00a78(\u00a7f" + count + " \u00d7 " + WorthOverlay.money(unit)
                + "\u00a78 = \u00a7f" + WorthOverlay.money(total) + "\u00a78)...");
    }

    /**
     * Watches chat messages; any "Congrats! You just won the <item>!"
     * line counts as a crate result for the active spin.
     */
    public static void onChatLine(String rawText) {
        if (!active || rawText == null) return;
        Matcher m = WON_PATTERN.matcher(rawText);
        if (m.find()) {
            // The lazy group leaves out the trailing "!" and spaces. trim removes any that remain.
            String item = m.group(1).trim();
            // A match with an empty item name is not counted as a result.
            if (!item.isEmpty()) {
                won.add(item);
                LOGGER.info("Crate spinner: won {}", item);
            }
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so this runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!active) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71439_g == null) {
            // Lost the player (server left / world unloaded) - abort quietly.
            stop();
            return;
        }

        // Close the crate GUI whenever it is open during a run.
        if (mc.field_71462_r != null
                && CRATE_GUI_CLASS.equals(mc.field_71462_r.getClass().getName())) {
            // This is checked every tick, so the crate GUI is closed again if it reopens mid-run.
            mc.func_147108_a(null);
        }

        if (pending > 0) {
            for (int i = 0; i < MAX_PER_TICK && pending > 0; i++) {
                if (!sendCrateRequest()) {
                    sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cCould not send the crate request\u00a78.");
                    stop();
                    return;
                }
                pending--;
                sent++;
            }
            // Waiting starts only on the tick after the last send. At 2 per tick, 36 crates take
            // 18 ticks to send.
            return;
        }

        // All sent - wait for their results. Done as soon as every sent
        // crate's result has shown up; give up on a short inactivity
        // window or the overall timeout.
        waitTicks++;
        // Inactivity counts from the last new result, not from the last send, so a steady trickle
        // of results keeps the run alive up to the overall timeout.
        if (won.size() > lastWonSize) {
            lastWonSize = won.size();
            noResultTicks = 0;
        } else {
            noResultTicks++;
        }
        // Both conditions must hold: with 3 sent and all 3 results in by wait tick 4, the run
        // still waits until tick 10 so late results are caught.
        if (won.size() >= sent && waitTicks >= SETTLE_TICKS) {
            finish();
            return;
        }
        if (noResultTicks >= INACTIVITY_TICKS) {
            finish();
            return;
        }
        // Strictly greater, so the run ends on wait tick 1201.
        if (waitTicks > TIMEOUT_TICKS) {
            finish();
        }
    }

    /**
     * Sends one crate packet {@code U} through the MCB client's network
     * wrapper via reflection. On failure the packet is marked unavailable.
     */
    private static boolean sendCrateRequest() {
        try {
            // The lookup happens once. Later sends reuse the cached wrapper, method and
            // constructor.
            if (cachedSend == null) {
                Class<?> client = Class.forName(MCB_CLIENT_CLASS);
                Field f = client.getDeclaredField(MCB_WRAPPER_FIELD);
                // The wrapper field is read as a static field (get with null) and may not be
                // public.
                f.setAccessible(true);
                cachedWrapper = f.get(null);
                Class<?> wrapperCls = Class.forName(
                        "net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper");
                Class<?> msgIface = Class.forName(
                        "net.minecraftforge.fml.common.network.simpleimpl.IMessage");
                cachedSend = wrapperCls.getMethod("sendToServer", msgIface);
                Class<?> packetCls = Class.forName(MCB_CRATE_PACKET_CLASS);
                cachedPacketCtor = packetCls.getConstructor();
            }
            Object packet = cachedPacketCtor.newInstance();
            cachedSend.invoke(cachedWrapper, packet);
            return true;
        } catch (Throwable t) {
            packetAvailable = false;
            cachedWrapper = null;
            cachedSend = null;
            cachedPacketCtor = null;
            LOGGER.warn("Crate spinner: could not send crate packet: {}", String.valueOf(t));
            return false;
        }
    }

    private static void finish() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71439_g != null) {
            if (won.isEmpty()) {
                sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cNo crate results received"
                        + (pending > 0 ? " (not all requests could be sent)" : "") + "\u00a78 - are you at the weapon crate NPC?");
            } else {
                // A compact one-liner for the common case.
                String missing = (won.size() < sent)
                        ? " \u00a77(" + (sent - won.size()) + " result" + ((sent - won.size()) == 1 ? "" : "s") + " not received)"
                        : "";
                sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eOpened \u00a7f" + won.size()
                        + "\u00a77 weapon crate" + (won.size() == 1 ? "" : "s") + missing);

                // Highlight any good gun prizes.
                Map<String, Integer> good = new LinkedHashMap<String, Integer>();
                for (String name : won) {
                    if (isGoodGun(name)) {
                        // Keyed by the full item name, so two differently named items of one group
                        // show separately here but merge in the reported counts.
                        good.put(name, good.getOrDefault(name, 0) + 1);
                    }
                }
                if (!good.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    int i = 0;
                    int n = good.size();
                    for (Map.Entry<String, Integer> e : good.entrySet()) {
                        // ", " goes between entries and " and " before the last one, for example
                        // "a X, a Y and 2 Zs".
                        if (i > 0) sb.append(i == n - 1 ? "\u00a77 and " : "\u00a77, ");
                        int c = e.getValue();
                        if (c == 1) {
                            sb.append("\u00a77a \u00a7d").append(e.getKey());
                        } else {
                            sb.append("\u00a77").append(c).append("\u00a7d ").append(e.getKey()).append("s");
                        }
                        i++;
                    }
                    sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a75\u00a7l\u00bb \u00a76You won \u00a7d"
                            + sb + "\u00a76 from the crates! \u00a75\u00a7l\u00ab\u00a7r");
                } else {
                    sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a78Nothing rare this time - the rest were common drops.");
                }
            }
        }

        // Report crate stats; any failure is ignored.
        int count = won.size();
        if (count > 0) {
            try {
                String username = PlayerStore.getInstance().getMinecraftUsername();
                String clientId = PlayerStore.getInstance().getClientId();
                int costPer = FeatureFlags.crateCost();
                // countGoodGuns reads the won list, so this must run before stop.
                MCBToolsMod.getApiClient().reportCrateOpen(username, clientId, count, (double) count * costPer, countGoodGuns());
            } catch (Exception e) { /* stats are non-critical */ }
        }

        // Runs even when no player is present, so the state is always reset.
        stop();
    }

    /**
     * Clears only the run state. The reflection cache and packetAvailable are kept.
     */
    private static void stop() {
        active = false;
        pending = 0;
        sent = 0;
        waitTicks = 0;
        lastWonSize = 0;
        noResultTicks = 0;
        won.clear();
    }

    private static void sendChat(String text) {
        Minecraft mc = Minecraft.func_71410_x();
        // With no player, the message is dropped.
        if (mc == null || mc.field_71439_g == null) return;
        mc.field_71439_g.func_145747_a(new net.minecraft.util.ChatComponentText(text));
    }
}

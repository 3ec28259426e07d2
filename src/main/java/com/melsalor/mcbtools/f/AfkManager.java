package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.h.PlayerStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

public class AfkManager {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /** Inactivity (ms) before the player is automatically treated as AFK. */
    private static final long AFK_THRESHOLD_MS = 120_000L;
    /** Minimum gap (ms) between auto-replies to the same sender. */
    private static final long REPLY_COOLDOWN_MS = 300_000L;

    /**
     * The pattern is case-insensitive. For "> PM from >Steve : hi", group 1 is "Steve" and group 2
     * is "hi". The lazy sender group stops at the first colon.
     */
    private static final Pattern PM_PATTERN =
            Pattern.compile("(?i)^>\\s*PM from\\s*>(.+?)\\s*:\\s*(.+)$");

    private static boolean afk = false;
    private static long lastActivity = System.currentTimeMillis();
    // Synchronized: the disconnect event clears it on the network thread while the client tick prunes it.
    private static final Map<String, Long> lastReplied = Collections.synchronizedMap(new HashMap<>());

    /** After AFK is switched on manually, activity is ignored for this long. */
    private static final long MANUAL_AFK_GRACE_MS = 3_000L;
    private static long manualAfkUntil = 0L;

    /** Previous-tick position and rotation, used to detect movement. */
    private static double prevX = Double.NaN;
    private static double prevY = Double.NaN;
    private static double prevZ = Double.NaN;
    private static float prevYaw = Float.NaN;
    private static float prevPitch = Float.NaN;

    /** Whether the tracked player has been seen while access was granted.
     *  Cleared when access is lost or on disconnect. */
    private static boolean wasAuthorised = false;
    /** The EntityPlayer we saw on the previous tick, used for identity caching. */
    private static EntityPlayer trackedPlayer = null;

    /** Throttle for the heavy 256-key keyboard poll. */
    private static int keyScanTicks = 0;
    private static boolean lastAnyKey = false;

    public static boolean isAfk() {
        return afk;
    }

    public static void toggle() {
        setAfk(!afk);
    }

    public static void setAfk(boolean value) {
        // An unchanged state returns early, so the server report and chat message are never
        // repeated.
        if (afk == value) {
            return;
        }
        afk = value;
        // Restarting the idle timer means that after AFK is switched off, the automatic switch
        // needs another full 120 s.
        lastActivity = System.currentTimeMillis();
        if (afk) {
            // This grace window stops the key press or click that switched AFK on from ending it
            // at once through markActive. Automatic AFK never sets it.
            manualAfkUntil = System.currentTimeMillis() + MANUAL_AFK_GRACE_MS;
        }
        reportToServer();
        if (afk) {
            sendChat(EnumChatFormatting.DARK_AQUA + "[" + EnumChatFormatting.AQUA + "MCBTools"
                    + EnumChatFormatting.DARK_AQUA + "] " + EnumChatFormatting.GRAY + "AFK mode " + EnumChatFormatting.GREEN + "ON");
        } else {
            sendChat(EnumChatFormatting.DARK_AQUA + "[" + EnumChatFormatting.AQUA + "MCBTools"
                    + EnumChatFormatting.DARK_AQUA + "] " + EnumChatFormatting.GRAY + "AFK mode " + EnumChatFormatting.RED + "OFF");
        }
    }

    private static void reportToServer() {
        // Without an API client or public access, the change stays local.
        if (MCBToolsMod.getApiClient() == null || !MCBToolsMod.isPublicAccess()) {
            return;
        }
        String mcUsername = PlayerStore.getInstance().getMinecraftUsername();
        String clientUuid = PlayerStore.getInstance().getClientId();
        MCBToolsMod.getApiClient().reportAfk(mcUsername, clientUuid, afk);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }

        // Only run with public access on the target server; losing access
        // clears the cached authorisation state.
        if (!MCBToolsMod.isPublicAccess()) {
            wasAuthorised = false;
            return;
        }
        // Off the target server the state is left untouched, including the cached player.
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) {
            return;
        }

        long now = System.currentTimeMillis();

        // Re-cache identity whenever the player entity instance changes.
        if (mc.field_71439_g != trackedPlayer || !wasAuthorised) {
            trackedPlayer = mc.field_71439_g;
            wasAuthorised = true;
            // Reset activity baseline on identity change.
            if (afk) {
                afk = false;
                reportToServer();
            }
            lastActivity = now;
            return;
        }

        // Movement, rotation or held input counts as activity.
        if (isPlayerActive(mc)) {
            markActive(now);
        } else if (!afk && (now - lastActivity) >= AFK_THRESHOLD_MS) {
            afk = true;
            reportToServer();
            sendChat(EnumChatFormatting.DARK_AQUA + "[" + EnumChatFormatting.AQUA + "MCBTools"
                    + EnumChatFormatting.DARK_AQUA + "] " + EnumChatFormatting.GRAY + "You are now "
                    + EnumChatFormatting.YELLOW + "AFK" + EnumChatFormatting.GRAY + ".");
        }

        // Prune any stale auto-reply cooldown entries so the map doesn't grow
        // forever on long-lived sessions.
        if (!lastReplied.isEmpty()) {
            // Only entries older than the cooldown are removed. Those could no longer block a
            // reply, so pruning does not change who gets answered.
            lastReplied.entrySet().removeIf(e -> now - e.getValue() > REPLY_COOLDOWN_MS);
        }
    }

    /**
     * Returns true if the player moved or turned since the last tick, or, while
     * the window is focused, a mouse button or key is held. Keyboard polling is
     * throttled to once every 4 calls instead of scanning all 256 keys each tick.
     */
    private static boolean isPlayerActive(Minecraft mc) {
        // Position / look delta from last tick
        double x = mc.field_71439_g.field_70165_t;
        double y = mc.field_71439_g.field_70163_u;
        double z = mc.field_71439_g.field_70161_v;
        float yaw = mc.field_71439_g.field_70177_z;
        float pitch = mc.field_71439_g.field_70125_A;

        // The prev fields start as NaN, which compares unequal to everything, so the first call
        // always counts as movement.
        boolean moved = (x != prevX) || (y != prevY) || (z != prevZ)
                || (yaw != prevYaw) || (pitch != prevPitch);
        prevX = x;
        prevY = y;
        prevZ = z;
        prevYaw = yaw;
        prevPitch = pitch;
        if (moved) {
            return true;
        }

        // Mouse buttons. Cheap: only three LWJGL calls.
        if (Display.isActive()) {
            // Buttons and keys count only while the window has focus.
            if (Mouse.isButtonDown(0) || Mouse.isButtonDown(1) || Mouse.isButtonDown(2)) {
                return true;
            }
            if (Keyboard.isCreated() && anyKeyHeld()) {
                return true;
            }
        }
        return false;
    }

    /** Polls all 256 keys only on every fourth call; otherwise returns the last result. */
    private static boolean anyKeyHeld() {
        keyScanTicks++;
        // Keys are scanned on calls 4, 8, 12 and so on. The three calls before the first scan
        // report no key held.
        if ((keyScanTicks % 4) != 0) {
            return lastAnyKey;
        }
        for (int k = 0; k < 256; k++) {
            if (Keyboard.isKeyDown(k)) {
                lastAnyKey = true;
                return true;
            }
        }
        lastAnyKey = false;
        return false;
    }

    private static void markActive(long now) {
        // Within the grace window, activity neither ends AFK nor refreshes lastActivity.
        if (afk) {
            // Ignore activity until the manual-AFK grace window has elapsed.
            if (now < manualAfkUntil) {
                return;
            }
            afk = false;
            reportToServer();
            sendChat(EnumChatFormatting.DARK_AQUA + "[" + EnumChatFormatting.AQUA + "MCBTools"
                    + EnumChatFormatting.DARK_AQUA + "] " + EnumChatFormatting.GRAY + "AFK mode " + EnumChatFormatting.RED + "OFF");
        }
        lastActivity = now;
    }

    @SubscribeEvent
    public void onKeyInput(InputEvent.KeyInputEvent event) {
        if (Minecraft.func_71410_x().field_71439_g == null) {
            return;
        }
        if (!MCBToolsMod.isPublicAccess()) {
            return;
        }
        markActive(System.currentTimeMillis());
    }

    @SubscribeEvent
    public void onMouseInput(InputEvent.MouseInputEvent event) {
        if (Minecraft.func_71410_x().field_71439_g == null) {
            return;
        }
        if (!MCBToolsMod.isPublicAccess()) {
            return;
        }
        markActive(System.currentTimeMillis());
    }

    @SubscribeEvent
    public void onChatReceived(ClientChatReceivedEvent event) {
        if (!afk) {
            return;
        }
        if (!MCBToolsMod.isPublicAccess()) {
            return;
        }
        if (event.type != 1) {
            return;
        }

        String raw = event.message.func_150260_c();
        if (raw == null) {
            return;
        }
        // Colour codes are stripped and the text trimmed so the anchored pattern sees only visible
        // text.
        String plain = com.melsalor.mcbtools.d.RaidDetection.stripColourCodes(raw).trim();
        Matcher m = PM_PATTERN.matcher(plain);
        if (!m.matches()) {
            return;
        }

        String sender = m.group(1).trim();
        // The sender goes straight into a /msg command, so only 1 to 16 letters, digits or
        // underscores are accepted. "Steve" passes and "a b" does not.
        if (!sender.matches("^[A-Za-z0-9_]{1,16}$")) {
            return;
        }

        String self = PlayerStore.getInstance().getMinecraftUsername();
        // A null username skips this check.
        if (self != null && self.equalsIgnoreCase(sender)) {
            return;
        }

        // The key is lower-cased so one cooldown covers a sender whatever the case of the name.
        String key = sender.toLowerCase();
        long now = System.currentTimeMillis();
        Long last = lastReplied.get(key);
        if (last != null && (now - last) < REPLY_COOLDOWN_MS) {
            return;
        }
        // The time is stored before sending, so a reply counts towards the cooldown even if no
        // player is present to send it.
        lastReplied.put(key, now);

        String message = MCBToolsMod.getAfkMessage();
        if (message == null || message.isEmpty()) {
            message = "I am currently AFK and will reply when I'm back.";
        }

        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_71165_d("/msg " + sender + " " + message);
            LOGGER.debug("Auto-replied to AFK PM from {}", sender);
        }
    }

    private static void sendChat(String message) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(message));
        }
    }

    /** Reset AFK state on disconnect so the next server starts fresh. */
    @SubscribeEvent
    public void onServerDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // Only these fields are reset. Because wasAuthorised is false, the first tick on the next
        // server rebuilds the baseline. No report is sent here.
        afk = false;
        wasAuthorised = false;
        trackedPlayer = null;
        lastReplied.clear();
    }
}

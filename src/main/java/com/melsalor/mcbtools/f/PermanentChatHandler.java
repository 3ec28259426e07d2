package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.c.ConfigManager;
import com.melsalor.mcbtools.d.ServerChatTracker;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Permanent faction / alliance chat. Chat stays in the chosen mode until changed again.
 *
 * {@code /f c f}, {@code /f c a} and {@code /f c p} are intercepted on the client and flip the
 * local mode. While faction or alliance mode is active, outgoing plain chat messages get the
 * {@code #f } / {@code #a } prefix added before they reach the server.
 */
public class PermanentChatHandler {
    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /**
     * Pipeline name of the outbound handler. The install task looks it up so the same channel
     * never gets a second copy.
     */
    private static final String HANDLER = "mcb_perm_chat";

    /** Set once the pipeline handler is in place; cleared on disconnect. */
    private static volatile boolean installed = false;

    /** @see #mode() */
    private static volatile String mode = null;

    /** {@code /f c f} / {@code /f c a} / {@code /f c p} (and reasonable spacing variants). */
    private static final Pattern FC_CMD = Pattern.compile("(?i)^/f\\s+c\\s+(f|a|p)$");

    /**
     * Retried at the END phase of every tick until the handler is in place. Each early return only
     * puts the install off to a later tick, and ensureInstalled does nothing once installed is
     * true.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!ServerChatTracker.isOnTargetServer()) return;

        ensureInstalled();
    }

    /**
     * The mode resets to public only when the server address differs from the stored one.
     * Reconnecting to the same server keeps faction or alliance mode.
     */
    @SubscribeEvent
    public void onServerConnect(FMLNetworkEvent.ClientConnectedToServerEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null) return;
        // Run on the client thread so the server-list entry can be read safely.
        mc.func_152344_a(() -> {
            String key = currentServerKey();
            // With no server-list entry (empty key), both the mode and the stored server stay as
            // they are.
            if (key.isEmpty()) return;
            String last = ConfigManager.getInstance().getPermanentChatLastServer();
            if (key.equals(last)) return;
            // New server - reset to public and remember.
            if (!mode().isEmpty()) {
                setMode("");
                showMessage("\u00a73[\u00a7bMCBTools\u00a73] \u00a77Chat reset to \u00a7fpublic\u00a77 (new server).");
            }
            // Stored even when the mode was already public, so the next connect to this server
            // does not count as new.
            ConfigManager.getInstance().setPermanentChatLastServer(key);
        });
    }

    @SubscribeEvent
    public void onServerDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent e) {
        // Each new connection gets a fresh netty pipeline, so the handler must be installed again.
        installed = false;
    }

    /**
     * Called on the client thread, but the pipeline change is queued to the netty event loop.
     * installed stays false until that task runs, so several ticks may each submit one. The
     * pipeline.get check inside the task keeps the handler single.
     */
    private static void ensureInstalled() {
        if (installed) return;

        mode(); // warm the volatile cache from config upfront

        NetHandlerPlayClient net = Minecraft.func_71410_x().func_147114_u();
        // A missing link (no play handler yet, no channel found) returns without setting
        // installed, and the next tick tries again.
        if (net == null) return;
        NetworkManager nm = net.func_147298_b();
        if (nm == null) return;
        Channel channel = nettyChannel(nm);
        if (channel == null) return;

        // Modify the pipeline on the channel's own event loop.
        channel.eventLoop().submit(() -> {
            try {
                ChannelPipeline pipeline = channel.pipeline();
                // A task from an earlier tick already added the handler, so only the flag needs
                // setting.
                if (pipeline.get(HANDLER) != null) { installed = true; return; }
                // The handler acts only on C01PacketChatMessage objects, so it must sit where
                // outbound writes are still packets rather than encoded bytes.
                pipeline.addBefore("packet_handler", HANDLER, new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                        if (msg instanceof C01PacketChatMessage) {
                            try {
                                String text = chatMessageText((C01PacketChatMessage) msg);
                                // A consumed packet still gets its promise completed so the writer
                                // is not left waiting. Nothing is sent to the server.
                                if (text != null && rewriteOrIntercept((C01PacketChatMessage) msg, text)) {
                                    promise.setSuccess();
                                    return; // swallow - packet consumed
                                }
                            } catch (Throwable t) {
                                // Any failure while reading or rewriting falls through and
                                // forwards the original packet.
                                LOGGER.debug("Permanent chat rewrite failed; forwarding unchanged: {}",
                                        t.getMessage());
                            }
                        }
                        super.write(ctx, msg, promise);
                    }
                });
                installed = true;
            } catch (Exception ex) {
                // ChannelPipeline internals may differ; skip quietly.
            }
        });
    }

    /**
     * The outbound rewriter. Cases:
     *
     *   • {@code /f c f|a|p} - intercept and flip the local mode.
     *   • Plain text in faction/alliance mode without a {@code #f} / {@code #a} prefix - rewrite it
     *     to start with {@code #f } / {@code #a }; if the rewrite fails the packet is dropped.
     *   • Anything else - leave as is.
     *
     * @return true to consume the packet (caller completes the promise with success first)
     */
    private static boolean rewriteOrIntercept(C01PacketChatMessage msg, String text) {
        // Without public access every packet is forwarded as typed, including the /f c commands.
        if (!MCBToolsMod.isPublicAccess()) return false;

        String typed = text == null ? "" : text.trim();
        // Every outgoing line is reported here before the mode checks, including lines that are
        // then consumed.
        ServerChatTracker.onOutgoingCommand(typed);
        // Record the target of an outgoing /f info.
        if (typed.toLowerCase().startsWith("/f info ") && typed.length() > "/f info ".length()) {
            String target = typed.substring("/f info ".length()).trim();
            if (!target.isEmpty()) ServerChatTracker.captureOutgoingFInfo(target);
        }

        // Matched on the trimmed text with (?i), so " /F C a " also switches mode.
        Matcher m = FC_CMD.matcher(typed);
        if (m.matches()) {
            handleFcCommand(m.group(1).charAt(0));
            return true;
        }

        // Only "f" and "a" trigger rewriting. Public ("") or any other stored value forwards the
        // text unchanged.
        String cur = mode();
        if (!cur.equals("f") && !cur.equals("a")) return false;

        // Slash commands always pass unchanged.
        if (text.trim().startsWith("/")) return false;

        // Only leading whitespace is dropped. Example in faction mode: "  hi " is sent as "#f hi
        // ".
        String stripped = stripLeadingWhitespace(text);
        if (stripped.isEmpty()) return false;
        String lower = stripped.toLowerCase();
        if (lower.startsWith("#f ") || lower.startsWith("#a ")) return false; // already a prefix - leave as is

        // Prepend `#f ` / `#a ` to the message.
        String prefix = cur.equals("f") ? "#f " : "#a ";
        // Cut to the 100-character chat limit, as the packet's own constructor does; the server
        // rejects a longer line.
        String tagged = prefix + stripped;
        if (tagged.length() > 100) tagged = tagged.substring(0, 100);
        // A successful in-place rewrite returns false, so the prefixed packet is forwarded. A
        // failed rewrite returns true, so the packet is dropped instead of reaching public chat
        // untagged.
        if (setMessageText(msg, tagged)) {
            return false;
        }
        return true;
    }

    /** Toggle for {@code /f c X}. Flips local mode immediately. */
    private static void handleFcCommand(char modeChar) {
        // p always goes public, while f and a toggle. Example: in faction mode, /f c a switches to
        // alliance and /f c f goes back to public.
        char m = Character.toLowerCase(modeChar);
        String cur = mode();
        String newMode;
        if (m == 'p') {
            newMode = "";
        } else if (m == 'f') {
            newMode = cur.equals("f") ? "" : "f";     // toggle: same mode -> back to public
        } else { // 'a'
            newMode = cur.equals("a") ? "" : "a";
        }
        setMode(newMode);
        String label;
        String hint;
        if (newMode.equals("f")) {
            label = "\u00a7aFaction chat: ON";
            hint = "\u00a77- your messages now go to faction chat (#f ).";
        } else if (newMode.equals("a")) {
            label = "\u00a7aAlliance chat: ON";
            hint = "\u00a77- your messages now go to alliance chat (#a ).";
        } else {
            label = "\u00a7fPublic chat: ON";
            hint = "\u00a77- your messages go to main chat.";
        }
        showMessage("\u00a73[\u00a7bMCBTools\u00a73] " + label + " " + hint);
    }

    // ---- Public read-only helpers -------------------

    /** "Faction" / "Alliance" / "Public". */
    public static String modeLabel() {
        String v = mode();
        if (v.equals("f")) return "Faction";
        if (v.equals("a")) return "Alliance";
        return "Public";
    }

    /**
     * Unlike trim, this keeps trailing spaces in the message.
     */
    private static String stripLeadingWhitespace(String s) {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return s.substring(i);
    }

    /**
     * Empty when there is no server-list entry or it has no address. onServerConnect then changes
     * nothing.
     */
    private static String currentServerKey() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.func_147104_D() != null && mc.func_147104_D().field_78845_b != null) {
            return mc.func_147104_D().field_78845_b;
        }
        return "";
    }

    /**
     * The volatile field changes at once, so the netty write handler sees the new mode on the next
     * packet. The config write is queued to the client thread when there is one.
     */
    private static void setMode(String m) {
        mode = m;
        final String v = m == null ? "" : m;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null) mc.func_152344_a(() -> ConfigManager.getInstance().setPermanentChat(v));
        else ConfigManager.getInstance().setPermanentChat(v);
    }

    /**
     * null means not yet loaded, so the first caller reads config and caches the result. The netty
     * thread calls this as well as the client thread.
     */
    private static String mode() {
        String v = mode;
        if (v == null) {
            v = ConfigManager.getInstance().getPermanentChat();
            mode = v;
        }
        return v;
    }

    private static void showMessage(String text) {
        Minecraft mc = Minecraft.func_71410_x();
        // Queued to the client thread. The message is dropped if no player exists when the task
        // runs.
        mc.func_152344_a(() -> {
            Minecraft inner = Minecraft.func_71410_x();
            if (inner.field_71439_g != null) {
                inner.field_71439_g.func_145747_a(new ChatComponentText(text));
            }
        });
    }

    // ---- Reflection helpers -------------

    private static Channel nettyChannel(NetworkManager nm) {
        try {
            // Takes the first declared Channel-typed field holding a non-null value. Any
            // reflection failure gives null, which ensureInstalled treats as not ready yet.
            for (Field f : NetworkManager.class.getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object ch = f.get(nm);
                    if (ch instanceof Channel) return (Channel) ch;
                }
            }
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * The message text of a {@code C01PacketChatMessage}: the {@code getMessage} getter first,
     * then the field by name.
     */
    private static String chatMessageText(C01PacketChatMessage msg) {
        // Returns null when neither the getter nor either field name yields a String. The caller
        // then forwards the packet unchanged.
        try {
            Method m = getMessageMethod;
            if (m == null) {
                m = msg.getClass().getMethod("getMessage");
                getMessageMethod = m;
            }
            Object r = m.invoke(msg);
            if (r instanceof String) return (String) r;
        } catch (Throwable ignored) { }
        for (String name : new String[]{"message", "field_149440_a"}) {
            try {
                Field f = msg.getClass().getDeclaredField(name);
                f.setAccessible(true);
                Object r = f.get(msg);
                if (r instanceof String) return (String) r;
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /** Cached so the reflection lookup only runs once. */
    private static volatile Method getMessageMethod;

    /**
     * Holds the first field name that exists. Later rewrites reuse it without another lookup.
     */
    private static volatile Field messageWriteField;

    /** Rewrite the C01PacketChatMessage's message text in place. */
    private static boolean setMessageText(C01PacketChatMessage msg, String newText) {
        try {
            Field f = messageWriteField;
            if (f == null) {
                for (String name : new String[]{"message", "field_149440_a"}) {
                    try {
                        Field candidate = msg.getClass().getDeclaredField(name);
                        candidate.setAccessible(true);
                        messageWriteField = candidate;
                        f = candidate;
                        break;
                    } catch (Throwable ignored) { }
                }
            }
            // No matching field reports failure, and the caller then drops the packet.
            if (f == null) return false;
            f.set(msg, newText);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

}

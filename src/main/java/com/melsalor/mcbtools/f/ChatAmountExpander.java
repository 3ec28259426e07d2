package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Expands amounts in outgoing chat commands. A Netty outbound handler is added to the client
 * pipeline just before {@code packet_handler}; it rewrites the text of each
 * {@link C01PacketChatMessage} with the expanded command before the packet is serialized.
 *
 * <p>Installation is attempted on each client tick while on the target server and happens once
 * per connection; a disconnect resets the flag so the next session installs it again.
 *
 * Network code (Netty + reflection) must never crash the game.
 */
public class ChatAmountExpander {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    private static final String HANDLER = "mcb_amount_expand";

    /** Per-connection guard so the handler is added once per session. Written from the Netty
     *  event loop and read on the client thread, hence volatile. */
    private static volatile boolean installed = false;

    /** Lazily-resolved accessor for the packet's chat text (getMessage()); null until resolved. */
    private static volatile Method getMessageMethod;
    /** Lazily-resolved message field used to write the rewritten text; null until resolved. */
    private static volatile Field messageWriteField;

    // -- connection lifecycle ----------------------------------------------------------------

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at the end phase only, so the install attempt isn't made twice per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) return;
        // The flag is only set later, on the event loop, so several ticks can submit an install
        // before it turns true. The pipeline check inside absorbs the extra submissions.
        ensureInstalled();                                       // idempotent: add handler once
    }

    @SubscribeEvent
    public void onServerDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // A new connection brings a new channel and pipeline, so the flag must drop. If it stayed
        // true, the next session's pipeline would never get the handler.
        installed = false; // re-install cleanly on next connect
    }

    /** Idempotently add the outbound handler to the live client pipeline. Submitted to the Netty event
     *  loop so the pipeline mutation is thread-safe. */
    private static void ensureInstalled() {
        if (installed) return;
        Minecraft mc = Minecraft.func_71410_x();
        NetHandlerPlayClient handler = mc.func_147114_u();
        if (handler == null) return; // not in a world yet
        NetworkManager manager = handler.func_147298_b();
        if (manager == null) return;
        // Resolved again on every tick until installation succeeds.
        Channel channel = nettyChannel(manager);
        if (channel == null) return;
        // Add on the Netty event loop (thread-safe pipeline mutation).
        channel.eventLoop().submit(() -> {
            try {
                ChannelPipeline pipeline = channel.pipeline();
                // Netty rejects a second handler with the same name, so an existing one only marks
                // the session as done.
                if (pipeline.get(HANDLER) != null) {
                    installed = true; // already present
                    return;
                }
                // addBefore throws if "packet_handler" is not in the pipeline yet. The catch below
                // then leaves the flag false, so a later tick retries.
                pipeline.addBefore("packet_handler", HANDLER, new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                        // Only rewrite with public access; re-checked for every outbound packet.
                        if (msg instanceof C01PacketChatMessage && MCBToolsMod.isPublicAccess()) {
                            try {
                                String text = chatMessageText((C01PacketChatMessage) msg);
                                if (text != null) {
                                    String expanded = com.melsalor.mcbtools.b.MoneyAmounts.expandCommand(text);
                                    // A null or unchanged result means there is nothing to expand,
                                    // and the packet is left as it was.
                                    if (expanded != null && !expanded.equals(text)) {
                                        // Rewrite this packet's text in place; the later outbound stages
                                        // serialize the mutated packet, so the server gets the expanded command.
                                        if (!setMessageText((C01PacketChatMessage) msg, expanded)) {
                                            LOGGER.warn("Amount expansion failed to write packet text (mapping mismatch?)");
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                // Never break outbound chat: forward the packet untouched.
                                LOGGER.debug("Amount expansion failed; forwarding unchanged: {}", t.getMessage());
                            }
                        }
                        // Always reached, so every outbound message is forwarded exactly once,
                        // whether or not the rewrite happened or failed.
                        super.write(ctx, msg, promise);
                    }
                });
                installed = true;
            } catch (Exception ignored) {
                // not installed; retried on a later tick
            }
        });
    }

    // -- packet text access ------------------------------------------------------------------

    /** Reflect the Netty {@code Channel} off the NetworkManager: scan its declared fields for one whose
     *  type is a {@code Channel} and return its value. Returns null if none can be found or read. */
    private static Channel nettyChannel(NetworkManager networkManager) {
        try {
            // The first Channel-typed field holding a non-null Channel wins. A field that is null
            // is skipped rather than returned.
            for (Field f : NetworkManager.class.getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object value = f.get(networkManager);
                    if (value instanceof Channel) return (Channel) value;
                }
            }
        } catch (Throwable ignored) { /* leave null */ }
        return null;
    }

    /** Read the packet's chat text via {@code getMessage()}, falling back to the {@code message} field.
     *  Returns null on any failure (caller forwards the packet unchanged). */
    private static String chatMessageText(C01PacketChatMessage packet) {
        try {
            Method m = getMessageMethod;
            if (m == null) {
                // Cached only after a successful lookup. If getMessage doesn't exist, every call
                // repeats the lookup and falls through to the fields.
                m = packet.getClass().getMethod("getMessage");
                getMessageMethod = m;
            }
            Object value = m.invoke(packet);
            if (value instanceof String) return (String) value;
        } catch (Throwable ignored) { /* fall through to field */ }
        // The dev name is tried first, then the SRG name, and the first readable String is
        // returned.
        for (String name : new String[]{"message", "field_149440_a"}) {
            try {
                Field f = packet.getClass().getDeclaredField(name);
                f.setAccessible(true);
                Object value = f.get(packet);
                if (value instanceof String) return (String) value;
            } catch (Throwable ignored) { /* try next name */ }
        }
        return null;
    }

    /** Write the rewritten text back into the packet's {@code message} field. Returns true on success.
     *  The field is located by its dev name or its SRG name, then forced accessible. */
    private static boolean setMessageText(C01PacketChatMessage packet, String text) {
        try {
            Field f = messageWriteField;
            if (f == null) {
                for (String name : new String[]{"message", "field_149440_a"}) {
                    try {
                        Field candidate = packet.getClass().getDeclaredField(name);
                        candidate.setAccessible(true);
                        // Cached once found, so later packets skip the name search. If neither
                        // name exists, every call searches again and returns false.
                        messageWriteField = candidate;
                        f = candidate;
                        break;
                    } catch (Throwable ignored) { /* try next name */ }
                }
            }
            if (f == null) return false;
            f.set(packet, text);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}

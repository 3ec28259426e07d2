package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.c.ConfigManager;
import com.melsalor.mcbtools.h.PlayerStore;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.event.HoverEvent;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rewrites your OUTGOING chat client-side: a message you write in slang, or in a
 * foreign language, is replaced with its translation into the outgoing translate
 * target *before* it reaches the server.
 *
 * Mechanism: a Netty OUTBOUND handler ("mcb_out_translate") is added before
 * "packet_handler" in the client connection pipeline and picks up every
 * C01PacketChatMessage. The translation runs on a background executor thread so it
 * never stalls the client; the packet's message text is then rewritten by
 * reflection and forwarded via the handler's own ctx.write(pkt, promise).
 * On any error the message is sent unchanged so chat never breaks.
 */
public class OutgoingChatTranslator {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");
    private static final String HANDLER = "mcb_out_translate";

    /**
     * Written on the event loop and read on the client thread.
     */
    private static volatile boolean installed = false;

    // Bounded single-thread executor for the blocking translation/slang work. When the
    // queue is full the message is sent untranslated instead.
    private static final ExecutorService OUT_EXECUTOR =
            new ThreadPoolExecutor(
                    1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(30),
                    r -> { Thread t = new Thread(r, "MCBTools-OutTranslate"); t.setDaemon(true); return t; },
                    (r, e) -> { if (r instanceof TranslateTask) ((TranslateTask) r).sendOriginal(); });

    // The original packet may include an explicit server channel prefix
    // (#g / #ally ...). Preserve it but translate what follows.
    private static final Pattern CHANNEL_PREFIX = Pattern.compile("^(#[A-Za-z0-9]+\\s+)(.*)$");

    /** Install the handler once there is a connected channel. Cheap; called each tick. */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at END.
        if (e.phase != TickEvent.Phase.END) return;
        if (!MCBToolsMod.isPublicAccess()) return;
        ensureInstalled();
    }

    /** On server disconnect a new connection gets a new channel — clear the flag so the
     *  next connect re-installs the handler on the fresh channel. Client-only event. */
    @SubscribeEvent
    public void onServerDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent e) {
        installed = false;
    }

    private static void ensureInstalled() {
        if (installed) return;
        final NetHandlerPlayClient net = Minecraft.func_71410_x().func_147114_u();
        if (net == null) return;
        final NetworkManager nm = net.func_147298_b();
        if (nm == null) return;
        Channel channel = nettyChannel(nm);
        if (channel == null) return;
        // Pipeline changes run on the channel's own event loop. installed only becomes true inside
        // this task, so several ticks can queue it; the get(HANDLER) check keeps the handler from
        // being added twice.
        channel.eventLoop().submit(() -> {
            try {
                ChannelPipeline p = channel.pipeline();
                if (p.get(HANDLER) != null) { installed = true; return; }
                // Outbound writes move from the tail toward the head, so a handler placed directly
                // before packet_handler sees the packet object as the connection writes it.
                p.addBefore("packet_handler", HANDLER, new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                        if (msg instanceof C01PacketChatMessage) {
                            try {
                                String text = chatMessageText((C01PacketChatMessage) msg);
                                if (text != null && intercept(ctx, (C01PacketChatMessage) msg, text, promise)) {
                                    // Returning here without super.write hands the packet and its
                                    // promise to the task, which must write them exactly once.
                                    return; // the background task rewrites and forwards it
                                }
                            } catch (Throwable t) {
                                // Falls through to super.write below, so a failed read or hand-off
                                // still sends the message unchanged.
                                LOGGER.debug("Outgoing translation rewrite failed; forwarding unchanged: {}", t.getMessage());
                            }
                        }
                        super.write(ctx, msg, promise); // non-chat / untouched packets pass through
                    }
                });
                installed = true;
            } catch (Exception ignored) {
                // Leave installed=false; will retry on a later tick.
            }
        });
    }

    /**
     * Decide whether to rewrite this outgoing chat packet, and if so hand the
     * translation off to the background executor. Returns true if it took
     * ownership (it will ctx.write the packet itself). Returns false to let the
     * caller forward the packet unchanged (translate disabled, off-target,
     * empty, non-message command).
     */
    private static boolean intercept(ChannelHandlerContext ctx, C01PacketChatMessage pkt,
                                     String text, ChannelPromise promise) {
        if (!MCBToolsMod.isPublicAccess()) return false;
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) return false;
        if (!ConfigManager.getInstance().isOutgoingTranslateEnabled()) return false;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return false;
        // Do NOT rewrite an outgoing server command — leave it byte-exact. Private-message
        // commands are the exception: their player token must stay intact, while ordinary
        // chat text after them is translated.
        String prefix = "";
        String body = trimmed;
        if (trimmed.startsWith("/")) {
            String[] split = splitMessageCommand(trimmed);
            // Non-message commands are forwarded byte-exact.
            if (split == null) return false;
            prefix = split[0];
            body = split[1];
        } else {
            Matcher pref = CHANNEL_PREFIX.matcher(trimmed);
            if (pref.matches()) {
                // keep the channel tag intact, translate what follows
                prefix = pref.group(1);
                body = pref.group(2);
            }
        }
        // For example, "#g    x" keeps "#g    " as the prefix. A prefix followed only by spaces is
        // forwarded untouched.
        if (body.trim().isEmpty()) return false;

        // When the 30-slot queue is full, the rejection handler calls sendOriginal synchronously
        // on this thread. The packet is then already written, so true is still the right answer.
        OUT_EXECUTOR.execute(new TranslateTask(ctx, pkt, promise, prefix, body));
        return true;
    }

    /** Private-message command names. */
    private static final String[] PM_REPLY_COMMANDS = { "r", "reply" };
    private static final String[] PM_MESSAGE_COMMANDS = { "msg", "m", "pm", "tell", "t", "whisper", "w", "message" };

    private static boolean inCommandSet(String command, String[] commands) {
        for (String candidate : commands) if (candidate.equals(command)) return true;
        return false;
    }

    /** Player names are up to 16 ASCII letters, digits or underscores. */
    private static boolean isPlayerNameToken(String token) {
        // More than 16 characters cannot be a player name.
        if (token == null || token.isEmpty() || token.length() > 16) return false;
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Split an outgoing server command into a literal prefix and translatable body.
     * Returns null for non-message commands or malformed PM commands.
     */
    private static String[] splitMessageCommand(String text) {
        int space = text.indexOf(' ');
        String command = space < 0 ? text : text.substring(0, space);
        String args = space < 0 ? "" : text.substring(space).trim();
        // A bare "/" is not a command name.
        if (command.length() < 2) return null;
        // Compared in lower case, so "/MSG" matches "msg".
        String name = command.substring(1).toLowerCase();
        if (inCommandSet(name, PM_REPLY_COMMANDS)) {
            // For example, "/r hi there" splits into ["/r ", "hi there"].
            return args.isEmpty() ? null : new String[] { command + " ", args };
        }
        if (inCommandSet(name, PM_MESSAGE_COMMANDS)) {
            if (args.isEmpty()) return null;
            int afterTarget = args.indexOf(' ');
            if (afterTarget < 0) return null;
            String target = args.substring(0, afterTarget);
            String body = args.substring(afterTarget + 1).trim();
            if (body.isEmpty()) return null;
            // For example, "/msg Steve_1 hola" splits into ["/msg Steve_1 ", "hola"], while "/msg
            // @a hola" splits into ["/msg ", "@a hola"].
            if (isPlayerNameToken(target)) {
                // Keep the recipient token out of the translator; only the message
                // body is rewritten.
                return new String[] { command + " " + target + " ", body };
            }
            // First argument is not a player name: treat all arguments as the body.
            return new String[] { command + " ", args };
        }
        return null;
    }

    /**
     * Owns the intercepted packet and promise. Either run or sendOriginal forwards them.
     */
    private static final class TranslateTask implements Runnable {
        final ChannelHandlerContext ctx;
        final C01PacketChatMessage pkt;
        final ChannelPromise promise;
        final String prefix;
        final String raw;

        TranslateTask(ChannelHandlerContext ctx, C01PacketChatMessage pkt, ChannelPromise promise,
                      String prefix, String raw) {
            this.ctx = ctx; this.pkt = pkt; this.promise = promise; this.prefix = prefix; this.raw = raw;
        }

        @Override
        public void run() {
            String target = ConfigManager.getInstance().getOutgoingTranslateTarget();
            // An unset target falls back to "en".
            if (target == null || target.isEmpty()) target = "en";

            // Starts as the untouched body, so any failure below sends the body unchanged.
            String sent = raw;
            try {
                // Shield commands, ignored words, own name and faction name from translation.
                ProtectedMessage pm = protectNames(raw);
                String working = pm.protectedText;

                // Same-language no-op: if the input is already the target language, only
                // slang expansion applies.
                String detected = ChatTranslator.guessShortLanguage(working);
                // English is checked by looksEnglish as well as by the guessed code. Other
                // languages match when both codes give the same languageName.
                boolean sameLang = (target.equalsIgnoreCase("en") && ChatTranslator.looksEnglish(working))
                        || (detected != null && !detected.isEmpty()
                            && ChatTranslator.languageName(detected).equalsIgnoreCase(ChatTranslator.languageName(target)));

                String translateInput = working;
                String sourceLang = detected;
                // A null result means no slang was expanded, and the detected language stays the
                // source.
                ChatTranslator.SlangExpansion exp = ChatTranslator.expandSlang(working, detected);
                if (exp != null) {
                    // Translate the slang-expanded text; for slang-only input use the
                    // slang's language as the source language.
                    translateInput = exp.text;
                    // Only slang-only input with a known slang language overrides the detected
                    // source.
                    if (exp.slangOnly && exp.lang != null && !exp.lang.isEmpty()) {
                        sourceLang = exp.lang;
                    }
                }

                if (!sameLang) {
                    String[] r = ChatTranslator.translateOnce(translateInput, target, sourceLang);
                    if (r != null && r[0] != null && !r[0].trim().isEmpty()) {
                        String translated = r[0].trim();
                        // A translator that echoes its input, ignoring case, counts as no
                        // translation.
                        if (!translated.equalsIgnoreCase(translateInput.trim())) {
                            // Restore before cleaning: valid markers become their tokens first,
                            // and only markers the translator mangled or renumbered out of range
                            // are stripped.
                            sent = cleanSentinels(restoreNames(translated, pm.names));
                        }
                    }
                }

                // Also reached when the translation equals the original ignoring case, so expanded
                // slang is still sent in that case.
                if (sent.equalsIgnoreCase(raw) && exp != null) {
                    // No usable translation: send the expanded slang text instead.
                    sent = cleanSentinels(restoreNames(translateInput, pm.names));
                }
            } catch (Throwable t) {
                LOGGER.debug("Outgoing translate failed; sending original: {}", t.getMessage());
            }

            // Cut to the 100-character chat limit, as the packet's own constructor does; the server
            // rejects a longer line. The preview below then shows what was sent.
            if (prefix.length() + sent.length() > 100) sent = sent.substring(0, 100 - prefix.length());
            // Replace the message text and forward from this background thread.
            setMessageText(pkt, prefix + sent);
            // ctx.writeAndFlush continues from this handler toward the head. It may be called off
            // the event loop, which Netty hands over to the channel's thread. The flush that
            // followed the original write has already passed, so this one sends the packet now.
            ctx.writeAndFlush(pkt, promise);

            // Preview line: what was sent, translated into the reading language.
            String preview = sent;
            try {
                String readTarget = ConfigManager.getInstance().getTranslateTarget();
                if (readTarget == null || readTarget.isEmpty()) readTarget = "en";
                // No preview translation is needed when the sending and reading languages have the
                // same name.
                if (!ChatTranslator.languageName(target).equalsIgnoreCase(ChatTranslator.languageName(readTarget))) {
                    ProtectedMessage pm = protectNames(sent);
                    // An unchanged message is in an unknown language and must be guessed. A
                    // rewritten one is already in the outgoing target.
                    String sourceLang = sent.equalsIgnoreCase(raw) ? ChatTranslator.guessShortLanguage(sent) : target;
                    String[] r = ChatTranslator.translateOnce(pm.protectedText, readTarget, sourceLang);
                    if (r != null && r[0] != null && !r[0].trim().isEmpty()) {
                        String back = cleanSentinels(restoreNames(r[0].trim(), pm.names));
                        if (!back.trim().isEmpty()) preview = back;
                    }
                }
            } catch (Throwable ignored) { }
            showPreview(preview, sent, raw);
        }

        /** Fallback when the executor is full: send the untranslated message. */
        void sendOriginal() {
            try {
                // raw is the trimmed body, so the packet is rewritten to the trimmed text. For
                // example, "  hi " is sent as "hi". The preview is shown only when that rewrite
                // succeeded.
                boolean rewritten = setMessageText(pkt, prefix + raw);
                ctx.write(pkt, promise);
                if (rewritten) {
                    showPreview(raw, raw, raw);
                }
            } catch (Throwable t) {
                try { ctx.write(pkt, promise); } catch (Throwable ignored) { }
            }
        }

        private static void showPreview(String translated, String sent, String original) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc == null) return;
            String target = ConfigManager.getInstance().getTranslateTarget();
            String targetLang = ChatTranslator.languageName(target == null || target.isEmpty() ? "en" : target);
            // Strips § so translated text cannot carry its own formatting codes into the preview
            // line.
            String plainTranslated = translated.replace("\u00a7", "");
            String plainSent = sent.replace("\u00a7", "");
            String tc = ConfigManager.getInstance().getTranslateColour();
            if (tc == null || tc.isEmpty()) tc = "f";
            String tFmt = "";
            if (ConfigManager.getInstance().isTranslateBold())      tFmt += "§l";
            if (ConfigManager.getInstance().isTranslateItalic())    tFmt += "§o";
            if (ConfigManager.getInstance().isTranslateUnderline()) tFmt += "§n";
            // Only the first character of the configured colour is used as the code. For example,
            // with tc "f" and bold on, the text part starts "§f§l".
            final String line = "\u00a77You \u00a78--> \u00a77" + targetLang + "\u00a78: \u00a7" + tc.charAt(0) + tFmt + plainTranslated;
            mc.func_152344_a(() -> {
                // The player can be gone by the time the scheduled work runs.
                if (mc.field_71439_g == null) return;
                ChatComponentText out = new ChatComponentText(line);
                ChatStyle st = new ChatStyle();
                st.func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        new ChatComponentText("Sent: " + plainSent + "\nOriginal: "
                                + original.replace("\u00a7", ""))));
                out.func_150255_a(st);
                mc.field_71439_g.func_145747_a(out);
            });
        }
    }

    /** A protected message: text with each protected token swapped for a unique
     *  sentinel ({@code ☃<i>☃}), plus the original tokens to restore in order. */
    private static final class ProtectedMessage {
        final String protectedText;
        final List<String> names;
        ProtectedMessage(String t, List<String> n) { protectedText = t; names = n; }
    }

    // Sentinel marker char wrapped around the index of each protected token.
    private static final String SENTINEL = "☃";
    /**
     * Protect {@code /command} tokens, ignored words, the player's own name and the
     * faction name from translation by swapping each with {@code ☃<i>☃}. Other
     * words are left as they are so they still translate.
     */
    private static ProtectedMessage protectNames(String text) {
        PlayerStore store = PlayerStore.getInstance();
        String self = store.getMinecraftUsername();   // own IGN (null if unknown)
        String fac = store.getFactionName();
        List<String> names = new ArrayList<>();
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0, n = text.length();
        while (i < n) {
            char ch = text.charAt(i);
            // A '/' anywhere in the text starts a token that runs to the next whitespace. For
            // example, "go /home now" becomes "go ☃0☃ now" with names ["/home"].
            if (ch == '/') {
                // Command token: '/' + chars up to whitespace.
                int s = i;
                while (i < n && !Character.isWhitespace(text.charAt(i))) i++;
                names.add(text.substring(s, i));
                // The index is the token's position in names, so markers are numbered 0, 1, 2 in
                // order of appearance.
                out.append(SENTINEL).append(names.size() - 1).append(SENTINEL);
            } else if (Character.isLetterOrDigit(ch) || ch == '_') {
                // Words are runs of letters, digits and underscores, the characters of a player
                // name, so a name such as "Steve_1" is compared whole. Other characters are copied
                // one at a time.
                int s = i;
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) i++;
                String word = text.substring(s, i);
                if (SpellChecker.isIgnored(word)
                        || (self != null && word.equalsIgnoreCase(self))
                        || (fac != null && word.equalsIgnoreCase(fac))) {
                    names.add(word);
                    out.append(SENTINEL).append(names.size() - 1).append(SENTINEL);
                } else {
                    out.append(word);
                }
            } else {
                out.append(ch);
                i++;
            }
        }
        return new ProtectedMessage(out.toString(), names);
    }

    /** Restore each protected token from its sentinel. */
    private static String restoreNames(String translated, List<String> names) {
        if (names == null || names.isEmpty()) return translated;
        StringBuilder out = new StringBuilder(translated.length() + 16);
        int i = 0, n = translated.length();
        while (i < n) {
            // Only ☃digits☃ with an index inside names is replaced. For example, with two names,
            // "☃7☃" is copied as is and later removed by cleanSentinels.
            if (translated.charAt(i) == SENTINEL.charAt(0)) {
                int s = i + 1;
                int digitStart = s;
                while (s < n && Character.isDigit(translated.charAt(s))) s++;
                if (s > digitStart && s < n && translated.charAt(s) == SENTINEL.charAt(0)) {
                    // A digit run too long for an int makes parseInt throw. In run() that lands in
                    // the catch and the original body is sent.
                    int idx = Integer.parseInt(translated.substring(digitStart, s));
                    if (idx >= 0 && idx < names.size()) {
                        out.append(names.get(idx));
                        i = s + 1;
                        continue;
                    }
                }
            }
            out.append(translated.charAt(i));
            i++;
        }
        return out.toString();
    }

    /** Strip any leftover sentinels so the player never sees a raw {@code ☃0☃} marker. */
    private static String cleanSentinels(String s) {
        // Whole markers go first so their index digits go with them, then any lone ☃, including
        // one the player typed. For example, "a ☃9☃ b" becomes "a  b".
        String cleaned = s.replaceAll(SENTINEL + "\\d+" + SENTINEL, "");
        cleaned = cleaned.replace(SENTINEL, "");
        return cleaned;
    }

    // ---------- reflection helpers ----------

    private static Channel nettyChannel(NetworkManager nm) {
        try {
            // Returns the first declared Channel-typed field holding a Channel, or null so
            // installation retries on a later tick.
            for (Field f : NetworkManager.class.getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object v = f.get(nm);
                    if (v instanceof Channel) return (Channel) v;
                }
            }
        } catch (Throwable ignored) { }
        return null;
    }

    // Cached reflective accessors for C01PacketChatMessage's message text.
    private static volatile Method getMessageMethod;

    private static volatile Field messageWriteField;

    private static String chatMessageText(C01PacketChatMessage pkt) {
        try {
            // Use getMessage() method
            Method m = getMessageMethod;
            // The method is looked up once and cached. If the lookup or call fails, the field
            // names below are tried in order.
            if (m == null) { m = pkt.getClass().getMethod("getMessage"); getMessageMethod = m; }
            Object v = m.invoke(pkt);
            if (v instanceof String) return (String) v;
        } catch (Throwable ignored) { }
        // Fallback: reflect the field directly
        for (String name : new String[]{ "message", "field_149440_a" }) {
            try {
                Field f = pkt.getClass().getDeclaredField(name);
                f.setAccessible(true);
                Object v = f.get(pkt);
                if (v instanceof String) return (String) v;
            } catch (Throwable ignored) { }
        }
        return null;
    }

    private static boolean setMessageText(C01PacketChatMessage pkt, String value) {
        try {
            Field f = messageWriteField;
            if (f == null) {
                // Resolve and cache the field to write.
                Field found = null;
                for (String name : new String[]{ "message", "field_149440_a" }) {
                    try { Field cand = pkt.getClass().getDeclaredField(name);
                          // The first field name found is cached for every later packet. If none
                          // is found, false tells sendOriginal to skip the preview.
                          cand.setAccessible(true); found = cand; messageWriteField = cand; break; }
                    catch (Throwable ignored) { }
                }
                if (found == null) return false;
                f = found;
            }
            f.set(pkt, value);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}

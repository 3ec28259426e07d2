package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.d.DetectionBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Optional auto-collect summary (toggle in settings). Factory collection notices ("+N <resource>")
// are queued and only counted once the player's own inventory holds the resource and the player
// stands in that factory's chunk, so a chat line that merely looks like a notice adds nothing.
// Shop sales seen while a session is open are totalled as well. Collections closer together than
// SESSION_GAP_MS form one session, which is valued at current prices and reported when it ends.
// Resources collected as blocks (e.g. wheat as hay bales) are matched via BLOCK_ALIASES.
public class AutoCollect {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    // Two collections further apart than this are treated as separate sessions and reported
    // on their own rather than folded into one summary.
    private static final long SESSION_GAP_MS = 5 * 60_000L;
    // Each matched "+N <resource>" is queued and only counted once the player's own inventory
    // shows that resource: a real collection puts items in their bag, a fake message never will.
    // CONFIRM_RATIO is the share of the amount (capped at one stack) that must be held.
    private static final double CONFIRM_RATIO = 0.10D;
    // Wait this long before checking, and drop the entry if it is still unconfirmed after the timeout.
    private static final long   CONFIRM_DELAY_MS   = 500L;
    private static final long   CONFIRM_TIMEOUT_MS = 4000L;

    // -- session state --
    private static boolean active = false;
    private static long lastActivity = 0L;
    private static long firstCollectionAt = 0L;
    private static final Map<String, Long> resources = new LinkedHashMap<>(); // resource -> total
    private static double saleTotal = 0d;
    private static int saleCount = 0;
    // factory chunk -> factory name, for the chunks emptied this session (for the summary)
    private static final Map<String, String> factories = new LinkedHashMap<>();

    // collections not yet confirmed against the player's own inventory (client tick queue)
    // each entry: { queuedAtMs, expectedTotal, resourceKey, factoryName, chunkKey }
    private static final List<Object[]> pending = new ArrayList<>();

    // Names under which a resource collected as blocks shows up, e.g. wheat as hay bales.
    private static final Map<String, List<String>> BLOCK_ALIASES = new HashMap<>();
    static {
        BLOCK_ALIASES.put("wheat", Arrays.asList("hay bale", "hay block", "wheat block"));
    }

    /** True while a collection session is being tracked. */
    public static boolean isActive() { return active; }

    /** Drop the in-flight session WITHOUT printing a summary — called on disconnect so a session cut off
     *  mid-collection does not fire a report later. */
    public static void resetForDisconnect() {
        // Clearing pending as well keeps queued notices from confirming after reconnecting.
        active = false; lastActivity = 0L; firstCollectionAt = 0L;
        resources.clear(); factories.clear(); saleTotal = 0d; saleCount = 0; pending.clear();
    }

    @SubscribeEvent
    public void onServerDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        resetForDisconnect(); // leaving the server mid-collection ends the session silently
    }

    /**
     * Called from the chat handler for every formatted incoming chat line. Cheap and safe to
     * call when auto-collect is off or the setting is disabled.
     */
    public static void onChatLine(String raw) {
        if (raw == null) return;
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!com.melsalor.mcbtools.c.ConfigManager.getInstance().isAutoCollectEnabled()) return;

        // Factory collection notice -- capture into a pending queue; only a client tick that sees the
        // items actually land in the player's own inventory counts it.
        Matcher mp = DetectionBundle.factoryP != null ? DetectionBundle.factoryP.matcher(raw) : null;
        if (mp != null && mp.find()) {
            try {
                // Thousands separators are stripped first, e.g. "1,250" -> 1250. A number that
                // still fails to parse lands in the catch and falls through to the sale check.
                long qty = Long.parseLong(mp.group(1).replace(",", "").trim());
                String res = mp.group(2).trim();
                if (qty > 0 && !res.isEmpty()) {
                    // Also capture the factory name + chunk coordinates: the name for the end-of-session
                    // summary, the coordinates to tell same-named factories apart and to check that the
                    // player is in that chunk when confirming.
                    String fname = null, fkey = null;
                    Matcher mf = DetectionBundle.FACTORY_IDENTITY_P.matcher(raw);
                    if (mf.find()) {
                        fname = mf.group(1).trim();
                        // Builds the key in the same "x,z" form that isWithinFactoryChunk parses.
                        // Without an identity match both stay null and the chunk check is skipped.
                        fkey = mf.group(2) + "," + mf.group(3);
                    }
                    // The layout is fixed by the casts in onClientTick: [0] queue time, [1]
                    // quantity (boxed Long), [2] resource, [3] factory name, [4] "x,z" key.
                    // Reordering here breaks those casts at runtime.
                    pending.add(new Object[]{System.currentTimeMillis(), qty, res, fname, fkey});
                    LOGGER.info("Auto-collect: queued +{} {}", qty, res);
                }
                // Reached only after a successful parse; a notice with qty 0 or an empty resource
                // is also swallowed here without being queued.
                return; // collection-shaped: never also treat as a sale, even if unconfirmed
            } catch (Exception ignored) {}
        }

        // Shop sale only counts once a collection opened the session.
        Matcher ms = DetectionBundle.saleP != null ? DetectionBundle.saleP.matcher(raw) : null;
        // Sales are counted only after a confirmed collection opened the session; a queued but
        // unconfirmed notice does not open one.
        if (active && ms != null && ms.find()) {
            try {
                saleTotal += Double.parseDouble(ms.group(1).replace(",", "").trim());
                saleCount++;
            } catch (Exception ignored) {}
        }
    }

    /** Sell value of {@code qty} units of {@code resource}: the unit price is taken from a matching held
     *  stack (a raw item first, else a block divided by nine), else from the item registry. */
    public static double resourceSellValue(String resource, long qty) {
        if (resource == null || qty <= 0) return 0d;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return 0d;
        String res = SortingConfig.norm(resource);
        if (res.isEmpty()) return 0d;
        String coreRes = coreWord(res);

        double perItemPlain = 0d;  // unit value of a held raw item
        double perBlock     = 0d;  // unit value derived from a held block: block value / 9
        for (ItemStack st : mc.field_71439_g.field_71071_by.field_70462_a) {
            if (st == null || st.field_77994_a <= 0) continue;
            boolean raw = matchesResource(st, res);            // a stack named as the resource is the raw form
            if (!raw && !isBlockOfResource(st, coreRes)) continue;
            double[] wo = WorthOverlay.worth(st);
            if (wo == null || wo[1] < 0) continue;             // no known price
            // The first priced raw stack ends the scan; later stacks are never consulted.
            if (raw) { perItemPlain = wo[1]; break; }          // raw unit price wins outright
            // Only the first priced block sets the unit price; a block worth 90 gives 10 per unit.
            if (perBlock == 0d) perBlock = wo[1] / 9.0d;       // a block holds nine units
        }
        // Prefer the raw unit, else the block-derived unit, else fall back to the registry.
        double unit = perItemPlain > 0d ? perItemPlain : perBlock;
        // When neither a held raw item nor a held block has a price, the registry is tried; with
        // nothing found the value is 0.
        if (unit <= 0d) unit = registryUnitPrice(res, coreRes);
        return qty * unit;
    }

    /** Unit price from the item registry for items matching {@code res}: an item whose display name is
     *  the resource (or its singular) first, then any other matching raw item, then a block divided by nine. */
    private static double registryUnitPrice(String res, String coreRes) {
        String singular = res.endsWith("s") ? res.substring(0, res.length() - 1) : null;
        double block = 0d, plain = 0d, raw = 0d;
        try {
            for (ResourceLocation key : Item.field_150901_e.func_148742_b()) {
                Object o = Item.field_150901_e.func_82594_a(key);
                if (!(o instanceof Item)) continue;
                Item gi = (Item) o;
                try {
                    // Only the metadata-0 variant of each item is priced.
                    ItemStack is = new ItemStack(gi, 1, 0);
                    boolean rawForm = matchesResource(is, res);
                    if (!rawForm && !isBlockOfResource(is, coreRes)) continue; // same gate the live inventory path uses
                    double[] wo = WorthOverlay.worth(is);
                    if (wo == null || wo[1] < 0) continue;
                    if (!rawForm) {
                        if (block == 0d) block = wo[1] / 9.0d;             // a block reports 9x the per-unit price
                    } else {
                        String dn = SortingConfig.norm(is.func_82833_r());
                        if (dn.equals(res) || (singular != null && dn.equals(singular))) {
                            if (plain == 0d) plain = wo[1];                // an exact display name wins outright
                        } else if (raw == 0d) raw = wo[1];                 // matched by registry name only
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {} // never let a registry hiccup break the summary
        // Priority order is exact display name, then a registry-name match, then a block price
        // divided by nine.
        return plain > 0d ? plain : (raw > 0d ? raw : block); // 0 when no price was found
    }

    // First word of a (lowercased) multi-word name, else the whole name.
    private static String coreWord(String n) {
        // sp > 0 also returns the whole name when it starts with a space. Example: "copper ore" ->
        // "copper".
        int sp = n.indexOf(' ');
        return sp > 0 ? n.substring(0, sp) : n;
    }

    /** True once the player's own inventory confirms {@code expected} of {@code res}. */
    private static boolean hasConfirmedResource(String res, long expected) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return false;
        String norm = SortingConfig.norm(res);
        if (norm.isEmpty()) return false;
        // A resource collected as blocks counts nine units per block.
        String coreRes = coreWord(norm);

        double found = 0d; // raw count + block count x 9
        int maxStack = 0;
        for (ItemStack st : mc.field_71439_g.field_71071_by.field_70462_a) {
            if (st == null) continue;
            boolean raw = matchesResource(st, norm);
            if (raw || isBlockOfResource(st, coreRes)) {
                found += raw ? st.field_77994_a : st.field_77994_a * 9d;
                if (st.func_77976_d() > maxStack) maxStack = st.func_77976_d();
            }
        }
        // With no matching stack, found stays 0 and qty is always above 0, so this default alone
        // never confirms anything.
        if (maxStack <= 0) maxStack = 64;
        // Require CONFIRM_RATIO of the amount, but never more than one full stack.
        double lower = expected * CONFIRM_RATIO;
        // Confirms once held units reach the smaller of CONFIRM_RATIO × expected and one full
        // stack. For +1000 the limit is min(100, 64) = 64 held units; for +30 it is min(3, 64) =
        // 3. A block stack counts nine per item, so 2 blocks give 18.
        return !(found < Math.min(lower, maxStack));
    }

    /** True if the player stands in the chunk of the factory at {@code chunkKey} ("x,z" block coordinates),
     *  or if the key is missing or unreadable. False when there is no player. */
    private static boolean isWithinFactoryChunk(String chunkKey) {
        if (chunkKey == null) return true;
        int comma = chunkKey.indexOf(',');
        // A comma at either end leaves one side empty, so the key is treated as missing and only
        // the inventory check applies.
        if (comma <= 0 || comma == chunkKey.length() - 1) return true;
        try {
            int blockX = Integer.parseInt(chunkKey.substring(0, comma));
            int blockZ = Integer.parseInt(chunkKey.substring(comma + 1));
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g == null) return false;
            // An arithmetic shift by 4 turns a block coordinate into a chunk coordinate and floors
            // negatives. For example 35 >> 4 = 2, and -1 >> 4 = -1 (where -1 / 16 would give 0).
            // Both values are compared with the player's chunk coordinates.
            return mc.field_71439_g.field_70176_ah == blockX >> 4 && mc.field_71439_g.field_70164_aj == blockZ >> 4;
        } catch (Exception e) {
            // An unparseable number also skips the chunk check rather than blocking confirmation.
            return true;
        }
    }

    /** Does this stack's display name or unlocalised name equal {@code res} (or its singular)? */
    private static boolean matchesResource(ItemStack st, String res) {
        String singular = singularOf(res);   // plural tolerance
        String name = SortingConfig.norm(st.func_82833_r());
        if (name.equals(res) || name.equals(singular)) return true;
        try {
            String us = SortingConfig.norm(st.func_77973_b().func_77658_a());
            if (us.equals(res) || us.equals(singular)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Strip a trailing plural "s" ("Clays" -> "Clay"), but not a double "ss". */
    private static String singularOf(String s) {
        // Examples: "Clays" -> "Clay", "Glass" stays, a lone "s" stays.
        return (s.length() > 1 && s.endsWith("s") && !s.endsWith("ss"))
                ? s.substring(0, s.length() - 1) : s;
    }
    /* ---------------- block-form collections (e.g. hay bale) ---------------- */
    /** Is {@code st} a block item that plausibly IS the block-form of {@code res}? Checks the normalised
     *  display name, then the unlocalised name, for the resource word (at least 4 characters) or one of
     *  its known aliases. */
    private static boolean isBlockOfResource(ItemStack st, String res) {
        if (st == null || st.func_77973_b() == null) return false;
        // Non-block items never count as block form, so they are counted and priced at face value.
        if (!(st.func_77973_b() instanceof ItemBlock)) return false;     // blocks only
        String dn = SortingConfig.norm(st.func_82833_r());
        // A core word under four characters is matched only through BLOCK_ALIASES, never by
        // substring.
        if (res.length() >= 4 && dn.contains(res)) return true;
        // Aliases are looked up by the core word, e.g. "wheat".
        List<String> aliases = BLOCK_ALIASES.get(res);
        if (aliases != null) {
            for (String a : aliases) if (dn.contains(a)) return true;                  // e.g. "hay bale"
        }
        try {                                                                          // fall back to the unlocalised name
            String us = SortingConfig.norm(st.func_77973_b().func_77658_a());
            if (res.length() >= 4 && us.contains(res)) return true;
            if (aliases != null) for (String a : aliases) if (us.contains(a)) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /* ---------------- detection + session lifecycle ---------------- */

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        if (!MCBToolsMod.isPublicAccess()) return;
        // Off the target server nothing is confirmed or expired and no session ends; the queue is
        // left as it is.
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) return; // auto-collect only applies on the target server

        long now = System.currentTimeMillis();

        // Confirm queued collections against the player's own inventory before they count.
        if (!pending.isEmpty()) {
            for (Iterator<Object[]> it = pending.iterator(); it.hasNext();) {
                Object[] p = it.next();
                // Entries younger than the delay are kept untouched and checked again on a later
                // tick.
                if (now - (long) p[0] < CONFIRM_DELAY_MS) continue; // let the items arrive first
                long qty = (long) p[1];
                String res = (String) p[2];
                if (qty <= 0 || res.isEmpty()) { it.remove(); continue; }
                boolean held = hasConfirmedResource(res, qty);
                // Also require the player to stand in that factory's chunk (not checked when the
                // notice carried no coordinates).
                boolean near = isWithinFactoryChunk((String) p[4]);
                if (held && near) {
                    it.remove();
                    // A new session starts from zero whatever the previous one left behind,
                    // including state kept when finish returned early.
                    if (!active) {                       // open a fresh session
                        active = true;
                        resources.clear();
                        factories.clear();
                        saleTotal = 0d;
                        saleCount = 0;
                        firstCollectionAt = now;         // session start -> for the "Took" duration
                    }
                    // Locale.ROOT keeps lowercasing independent of the user's locale. Keys stay
                    // lowercase and are only capitalised for display.
                    resources.merge(res.toLowerCase(Locale.ROOT), qty, Long::sum); // merge e.g. "Copper Ore"/"copper ore"
                    String fname = (String) p[3], fkey = (String) p[4];
                    if (fname != null && fkey != null && !fname.isEmpty())
                        factories.putIfAbsent(fkey, fname);
                    // Only confirmed collections extend the session; sales never do.
                    lastActivity = now;              // the session stays open until no collection lands for SESSION_GAP_MS
                    LOGGER.info("Auto-collect: confirmed +{} {}", qty, res);
                    Minecraft mc = Minecraft.func_71410_x();
                    if (mc.field_71439_g != null) {
                        mc.field_71439_g.func_145747_a(new ChatComponentText(
                                "\u00a73[\u00a7bMCBTools\u00a73] \u00a7eRecording collection: \u00a7f+" + qty + " \u00a77" + res));
                    }
                }
                // else: wait for the items to actually land -- if nothing lands by the deadline, drop it.
                else if (now - (long) p[0] >= CONFIRM_TIMEOUT_MS) {
                    it.remove();
                    if (!held) LOGGER.info("Auto-collect: not confirmed (no {} of '{}' in own inventory)", qty, res);
                    else LOGGER.info("Auto-collect: not confirmed (not inside factory chunk: {} {})", qty, res);
                }
            }
        }

        // Checked on every tick even when nothing is pending, so a session ends SESSION_GAP_MS
        // after its last confirmed collection.
        if (active && now - lastActivity >= SESSION_GAP_MS) finish();
    }

    /** End the session: print the summary if there was anything, then reset state. */
    private static void finish() {
        // Cleared before the early returns, so the session ends even when no summary can be shown.
        // Any collected state is wiped when the next session opens.
        active = false;
        if (!MCBToolsMod.isPublicAccess()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return; // no player to report to

        // A session with nothing to report prints no header at all.
        if (resources.isEmpty() && saleCount == 0 && factories.isEmpty()) return;
        mc.field_71439_g.func_145747_a(new ChatComponentText(
                "\u00a73[\u00a7bMCBTools\u00a73] \u00a7eAuto-collect session finished\u00a78:"));
        // Name the factories that were emptied this session.
        String facList = factoriesSummary(factories);
        if (facList != null) {
            // Counts distinct chunks, so three chunks named mill, farm, mill give 3 with the list
            // "Mill ×2, Farm".
            int count = factories.size();
            mc.field_71439_g.func_145747_a(new ChatComponentText(
                    "\u00a73[\u00a7bMCBTools\u00a73]   \u00a77Factories emptied\u00a78: \u00a7f" + count
                    + (count == 1 ? " \u00a77factory\u00a78: " : " \u00a77different\u00a78: ") + facList));
        }
        List<Map.Entry<String, Long>> rows = new ArrayList<>(resources.entrySet());
        // Stable, deterministic order: more-collected resources first, then alphabetical — so resources
        // that tie in amount never reshuffle between otherwise-identical sessions.
        rows.sort((e1, e2) -> {
            int byQty = Long.compare(e2.getValue(), e1.getValue());
            return byQty != 0 ? byQty : e1.getKey().compareTo(e2.getKey());
        });
        double totalValue = 0d;
        for (Map.Entry<String, Long> e : rows) {
            // Valued at finish time from what is held then or found in the registry, not at the
            // moment of collection.
            double v = resourceSellValue(e.getKey(), e.getValue());
            totalValue += v;
            String tail = v > 0 ? " \u00a78(\u00a76" + WorthOverlay.money(v) + "\u00a78)" : "";
            mc.field_71439_g.func_145747_a(new ChatComponentText(
                    "\u00a73[\u00a7bMCBTools\u00a73]   \u00a77" + capitalise(e.getKey())
                    + "\u00a78: \u00a7a" + e.getValue() + tail));
        }
        // The collected resources, valued at their sell price (grand total — resources only;
        // the sale lines below are informative and not folded in).
        if (totalValue > 0) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(
                    "\u00a73[\u00a7bMCBTools\u00a73]   \u00a77Valuation of resources\u00a78: \u00a7a" + WorthOverlay.money(totalValue)));
        }
        // Spans first to last confirmed collection, without the trailing gap. A single collection
        // gives 0, so no "Took" line is printed.
        long tookMs = lastActivity - firstCollectionAt;
        if (tookMs > 0) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(
                    "\u00a73[\u00a7bMCBTools\u00a73]   \u00a77Took\u00a78: \u00a7f" + formatDuration(tookMs)));
        }
        if (saleCount > 0) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(
                    "\u00a73[\u00a7bMCBTools\u00a73]   \u00a77Shop sales\u00a78: \u00a7f" + saleCount
                    + " \u00a77totalling \u00a7a" + "$" + String.format("%,.2f", saleTotal)));
        }

        resources.clear();
        factories.clear();
        saleTotal = 0d;
        saleCount = 0;
        firstCollectionAt = 0;
    }

    /**
     * Compact name list of the factories emptied this session, e.g. "Mill, Farm ×2", collapsed by
     * name in first-seen order. Returns the NAMES ONLY -- the chat prefixes the factory COUNT.
     * Null/empty input or no non-empty names -> null (no line printed).
     */
    public static String factoriesSummary(Map<String, String> factories) {
        if (factories == null || factories.isEmpty()) return null;
        Map<String, Integer> byName = new LinkedHashMap<>();
        for (String n : factories.values()) {
            if (n == null || n.isEmpty()) continue;
            // Grouped by name, not by chunk key, so same-named factories in different chunks merge
            // into one "×N" entry.
            byName.merge(n, 1, Integer::sum);
        }
        if (byName.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Integer> e : byName.entrySet()) {
            if (!first) sb.append("\u00a78, ");
            first = false;
            sb.append("\u00a7f").append(capitalise(e.getKey()));
            if (e.getValue() > 1) sb.append(" \u00a78\u00d7\u00a7f").append(e.getValue());
        }
        return sb.toString();
    }

    /** Render a millisecond span as a compact duration: "1h 2m 3s" / "2m 10s" / "45s". */
    public static String formatDuration(long ms) {
        if (ms < 0) ms = 0;
        // Truncates to whole seconds: 3,723,999 ms -> "1h 2m 3s", and 999 ms -> "0s".
        long total = ms / 1000L;
        long h = total / 3600L;
        long m = (total % 3600L) / 60L;
        long s = total % 60L;
        if (h > 0) return h + "h " + m + "m " + s + "s";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    private static String capitalise(String s) {
        if (s == null || s.isEmpty()) return s;
        StringBuilder sb = new StringBuilder();
        boolean cap = true;
        for (char ch : s.toCharArray()) {
            // Only a space starts a new word: "copper ore" -> "Copper Ore", while "iron-ore" ->
            // "Iron-ore".
            if (ch == ' ') { sb.append(ch); cap = true; }
            else if (cap) { sb.append(Character.toUpperCase(ch)); cap = false; }
            else sb.append(ch);
        }
        return sb.toString();
    }
}

package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.EnumAction;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Mouse;

/**
 * Shows market buy/sell prices in item tooltips, a sell total on open containers, and
 * read-only slot highlights (Grind / Least Worth / factory parts). Everything is gated by
 * the public-access toggle; the container overlays additionally only run on the target server.
 */
public class WorthOverlay {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    private static volatile Map<String, double[]> PRICES = Collections.emptyMap();
    public static volatile boolean tooltipsEnabled = true;
    /** Sell-total readout on an open container. */
    public static volatile boolean chestTotalEnabled = true;
    /** Manual inventory worth chat summary. */
    public static volatile boolean invWorthEnabled = true;
    public static volatile boolean showBuy = true, showSell = true;
    public static volatile String moneySymbol = "$";
    public static volatile boolean useSeparator = true;
    public static volatile String buyColor = "2";  // green
    public static volatile String sellColor = "4"; // red
    public static volatile String chestColor = "4"; // red, used for the container sell-total readout

    public static volatile boolean leastWorthEnabled = true; // master toggle for the least-worth marks
    public static volatile boolean grindEnabled = true;        // master toggle for the whole feature
    public static volatile boolean grindOn = false;            // grind marks currently on
    public static volatile boolean leastWorthOn = false;       // least-worth marks currently on
    /**
     * Minimum total sell value an item stack must be worth to take part in the container
     * keep/swap analysis. Default 100.
     */
    public static volatile double minSell = 100.0;
    /** Colour code used to highlight configured {@link #factoryParts} in containers. Default light blue. */
    public static volatile String factoryColor = "9";
    /**
     * Item names (compared after {@code SortingConfig.norm}) that get a priority-tinted highlight in containers,
     * earlier entries tinted stronger. Falls back to {@code ChestSorter.defaultFactoryParts()} when empty;
     * editable via the config's {@code factoryParts} list.
     */
    public static volatile List<String> factoryParts = new ArrayList<String>();
    private static volatile List<String> NORM_FACTORY_PARTS = Collections.emptyList();

    /** Registry names (compared case-insensitively) that are never marked by the least-worth analysis.
     *  Editable via the config's {@code ignoredItems} list. */
    public static volatile List<String> ignoredItems = Arrays.asList("flansmod:mwMedKit", "minecraft:cooked_beef");

    /** Container GUI class names (full name, package-suffix, simple name, or "*") the chest-worth total
     *  and the Grind highlight overlays are allowed to run over. Empty = allow every container.
     *  Tooltip prices are not affected by this list. */
    public static volatile List<String> containerWhitelist = new ArrayList<String>();

    /**
     * Marks show only when both the master toggle and the current state are on.
     */
    public static boolean isGrindOn() { return grindEnabled && grindOn; }
    public static void setGrind(boolean grind) { grindOn = grind; }
    public static boolean isLeastWorthOn() { return leastWorthEnabled && leastWorthOn; }
    public static void setLeastWorth(boolean on) { leastWorthOn = on; }
    /**
     * Negative, NaN and infinite values become 0, so every priced stack qualifies.
     */
    public static void setMinSell(double minSell) { WorthOverlay.minSell = (minSell < 0 || Double.isNaN(minSell) || Double.isInfinite(minSell)) ? 0.0 : minSell; }
    public static double getMinSell() { return minSell; }

    @SuppressWarnings("unchecked")
    public static void loadPrices(Object data) {
        // Expects a list of [name, buy, sell] entries. Shorter entries and non-string names are
        // skipped, and unparsable prices become 0.0. A repeated name keeps its last entry. Input
        // that is not a list empties the prices.
        Map<String, double[]> out = new HashMap<String, double[]>();
        if (data instanceof List) {
            for (Object entry : (List<Object>) data) {
                if (!(entry instanceof List) || ((List<?>) entry).size() < 3) continue;
                List<Object> e = (List<Object>) entry;
                Object name = e.get(0);
                if (!(name instanceof String)) continue;
                out.put((String) name, new double[] { toD(e.get(1)), toD(e.get(2)) });
            }
        }
        // The map is swapped in with one volatile write, so readers see either the old map or the
        // complete new one.
        PRICES = out;
        LOGGER.info("Loaded {} item prices", out.size());
    }

    /** Apply worthOverlay settings from the shared config map; missing keys keep the current value. */
    @SuppressWarnings("unchecked")
    public static void applyConfig(Map<String, Object> c) {
        if (c == null) return;
        tooltipsEnabled = bool(c, "tooltips", tooltipsEnabled);
        chestTotalEnabled = bool(c, "chestTotal", chestTotalEnabled);
        invWorthEnabled = bool(c, "invWorth", invWorthEnabled);
        showBuy = bool(c, "showBuy", showBuy);
        showSell = bool(c, "showSell", showSell);
        moneySymbol = str(c, "moneySymbol", moneySymbol);
        useSeparator = bool(c, "separator", useSeparator);
        buyColor = str(c, "buyColor", buyColor);
        sellColor = str(c, "sellColor", sellColor);
        chestColor = str(c, "chestColor", chestColor);
        leastWorthEnabled = bool(c, "leastWorth", leastWorthEnabled);
        grindEnabled = bool(c, "grind", grindEnabled);
        // Read without setMinSell's clamping.
        minSell = num(c, "minSell", minSell);
        factoryColor = str(c, "factoryColor", factoryColor);
        if (c.get("factoryParts") instanceof List) {
            List<?> pl = (List<?>) c.get("factoryParts");
            List<String> out = new ArrayList<String>();
            for (Object o : pl) if (o instanceof String && !((String) o).trim().isEmpty()) out.add((String) o);
            factoryParts = out;
        }
        // Also covers a config with no factoryParts list at all.
        if (factoryParts == null || factoryParts.isEmpty()) factoryParts = ChestSorter.defaultFactoryParts();
        List<String> norm = new ArrayList<String>();
        for (String p : factoryParts) norm.add(SortingConfig.norm(p));
        // Rebuilt on every call so its indices stay in step with factoryParts. factoryAlpha reads
        // factoryParts.size() while factoryPriority indexes this list.
        NORM_FACTORY_PARTS = norm;
        LOGGER.info("Loaded {} factory parts", factoryParts.size());
        // The list is replaced only when the key holds a list. An explicit empty list clears it,
        // and blank strings are dropped.
        if (c.get("ignoredItems") instanceof List) {
            List<?> ig = (List<?>) c.get("ignoredItems");
            List<String> out = new ArrayList<String>();
            for (Object o : ig) if (o instanceof String && !((String) o).trim().isEmpty()) out.add((String) o);
            ignoredItems = out;
        }
        // An empty list here allows every container.
        if (c.get("containers") instanceof List) {
            List<?> cl = (List<?>) c.get("containers");
            List<String> out = new ArrayList<String>();
            for (Object o : cl) if (o instanceof String && !((String) o).trim().isEmpty()) out.add((String) o);
            containerWhitelist = out;
        }
        LOGGER.info("Loaded {} container whitelist entries", containerWhitelist.size());
    }

    /**
     * The chest-worth total and the Grind highlight overlays only run on a whitelisted container
     * (an empty whitelist allows every container). With a non-empty whitelist and no open screen,
     * nothing is allowed.
     */
    private static boolean containerAllowed(Minecraft mc) {
        if (containerWhitelist == null || containerWhitelist.isEmpty()) return true;
        if (mc.field_71462_r == null) return false;
        String fqn = mc.field_71462_r.getClass().getName();
        String simple = mc.field_71462_r.getClass().getSimpleName();
        for (String entry : containerWhitelist) {
            String pattern = entry == null ? "" : entry.trim();
            if (pattern.isEmpty()) continue;
            // For example, "GuiChest" matches by simple name and "inventory.GuiChest" matches the
            // full-name suffix. Because of the "." prefix, "Chest" alone does not match.
            if (pattern.equals("*") || fqn.equals(pattern) || fqn.endsWith("." + pattern) || simple.equals(pattern)) return true;
        }
        return false;
    }

    /**
     * {@code {buy, sell}} for a stack, or null if unpriced. Looked up by "registryName:meta",
     * falling back to "registryName:0". Attached gun parts are added on top ({@link #gunModsValue}).
     */
    public static double[] worth(ItemStack stack) {
        double[] d = worthDetailed(stack);
        return d == null ? null : new double[]{d[0], d[1]};
    }

    /**
     * Same as {@link #worth} but also returns the attachment value on each side:
     * {@code [buy, sell, buyMods, sellMods]}. Mods are included in buy/sell unless the base
     * price is negative, which is kept as-is.
     */
    private static double[] worthDetailed(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return null;
        try {
            ResourceLocation key = Item.field_150901_e.func_177774_c(stack.func_77973_b());
            if (key == null) return null;
            String full = key.toString() + ":" + stack.func_77960_j();
            double[] p = PRICES.get(full);
            if (p == null) {
                // Falls back to the ":0" variant. For example, "minecraft:wool:14" is retried as
                // "minecraft:wool:0". The last colon is always the meta one, because the registry
                // name carries its own colon.
                int colon = full.lastIndexOf(':'); // fall back to the ":0" variant
                String simple = colon > 0 ? full.substring(0, colon) + ":0" : full;
                p = PRICES.get(simple);
            }
            if (p == null) return null;
            double buy = p[0], sell = p[1];
            // Damageable items and ammo: scale the SELL value by the remaining durability.
            Item item = stack.func_77973_b();
            String und = item.func_77658_a();
            if (und != null && (item.func_77645_m() || und.contains("Ammo"))) {
                // getDurabilityForDisplay is the shown damage fraction. At 0.25 the sell value is
                // scaled by 0.75, so a 200 price sells for 150. Only sell is scaled; buy stays the
                // full price.
                double dmg = 1.0 - item.getDurabilityForDisplay(stack);
                if (dmg < 0) dmg = 0; if (dmg > 1) dmg = 1;
                sell *= dmg;
            }
            // Attached gun parts add their own price to the gun.
            double[] m = gunModsValue(stack);
            // A negative base price means "don't show". Adding part value could turn it positive,
            // so such a price is returned without mods.
            double buy2 = buy, sell2 = sell; // a negative price stays as-is
            if (buy2 >= 0) buy2 = buy + m[0];
            if (sell2 >= 0) sell2 = sell + m[1];
            return new double[]{buy2, sell2, m[0], m[1]};
        } catch (Exception e) { return null; } // never let pricing crash rendering
    }

    /**
     * {buy, sell} value of a stack's attached gun parts, summed from their own prices.
     * 0/0 when there are none or the lookup fails.
     */
    private static double[] gunModsValue(ItemStack stack) {
        double buy = 0, sell = 0;
        try {
            for (Item part : ChestSorter.gunAttachmentItems(stack)) {
                if (part == null) continue;
                ResourceLocation key =
                        Item.field_150901_e.func_177774_c(part);
                if (key == null) continue;
                // Part prices are looked up at ":0" first, then by the bare name, never by the
                // part's own meta.
                double[] p = PRICES.get(key.toString() + ":0");
                if (p == null) p = PRICES.get(key.toString());
                if (p == null) continue;
                // Only positive part prices count, so one part's negative price cannot lower the
                // total.
                if (p[0] > 0) buy += p[0];   // ignore negative prices for parts
                if (p[1] > 0) sell += p[1];
            }
        } catch (Throwable t) { // lookup failed -> no mod value (never crash pricing)
        }
        return new double[]{buy, sell};
    }

    /**
     * Format a coin amount: symbol plus the rounded value, with {@code Locale.US} thousands
     * separators when enabled.
     */
    public static String money(double amount) {
        // Rounds half up. 1234567.6 gives "$1,234,568" with the separator and "$1234568" without.
        long v = Math.round(amount);
        String n;
        if (useSeparator) {
            n = String.format(Locale.US, "%,d", v);
        } else {
            n = String.valueOf(v);
        }
        return moneySymbol + n;
    }

    /** BUY price for an item by "modid:item" at meta 0, or -1 if unpriced. */
    public static double buyPriceOf(String itemName) { return buyPriceOf(itemName, 0); }

    /**
     * BUY price for an item by "modid:item" + metadata: tries "name:meta", then "name:0",
     * then the bare name. Returns -1 if unpriced.
     */
    public static double buyPriceOf(String itemName, int meta) {
        if (itemName == null) return -1;
        double[] p = PRICES.get(itemName + ":" + meta);
        if (p == null) p = PRICES.get(itemName + ":0");
        if (p == null) p = PRICES.get(itemName);
        // -1 marks "unpriced", so a stored price of -1 reads the same way.
        return p == null ? -1 : p[0];
    }

    /**
     * "modid:item" registry name for a numeric item id, straight off {@code Item.field_150901_e}.
     * Returns null for an unknown id.
     */
    public static String registryNameOf(int id) {
        try {
            Item item = Item.func_150899_d(id);
            if (item == null) return null;
            ResourceLocation key =
                    Item.field_150901_e.func_177774_c(item);
            return key == null ? null : key.toString();
        } catch (Throwable t) { return null; }
    }

    /**
     * Resolves a registry name ("modid:item") from a typed name: matches the item's display name
     * (colour codes stripped, case-insensitive), the full registry name, or its path (with spaces
     * accepted in place of underscores). Returns null if nothing matches or on any failure.
     */
    public static String registryNameOf(String displayName) {
        if (displayName == null) return null;
        try {
            String wanted = com.melsalor.mcbtools.d.RaidDetection.stripColourCodes(displayName).trim().toLowerCase();
            if (wanted.isEmpty()) return null;
            for (Object o : Item.field_150901_e) {
                if (!(o instanceof Item)) continue;
                Item item = (Item) o;
                try {
                    String name = com.melsalor.mcbtools.d.RaidDetection.stripColourCodes(
                            new ItemStack(item, 1, 0).func_82833_r()).trim().toLowerCase();
                    // The display-name match is tried before the registry name and path. The first
                    // item in registry order that matches wins.
                    if (name.equals(wanted)) {
                        ResourceLocation key =
                                Item.field_150901_e.func_177774_c(item);
                        if (key != null) return key.toString();
                    }
                } catch (Throwable t) { /* one item's display name failing must not abort the whole scan */ }
                try {
                    ResourceLocation key =
                            Item.field_150901_e.func_177774_c(item);
                    if (key == null) continue;
                    String registry = key.toString();
                    if (registry.equalsIgnoreCase(wanted)) return registry;
                    String path = key.func_110623_a();
                    if (path != null) {
                        // "diamond sword" also matches the path "diamond_sword".
                        if (path.equalsIgnoreCase(wanted) || path.equalsIgnoreCase(wanted.replace(' ', '_'))) return registry;
                    }
                } catch (Throwable t) { /* same guarantee */ }
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    /** Gun ammo-count line: a display name (no colour codes) followed by " N / M". */
    private static final Pattern AMMO_LINE_PATTERN = Pattern.compile("^.*\\s+\\d+\\s*/\\s*\\d+$");

    /** Colours every tooltip line that looks like an ammo count ("Name N / M") light purple. */
    private static void colourGunAmmoLine(List<String> tip) {
        if (tip == null) return;
        for (int j = 0; j < tip.size(); j++) {
            String line = tip.get(j);
            if (line == null) continue;
            String stripped = line.replaceAll("§.", "");
            // Strips every colour code before matching, then recolours the whole line. "Ammo 12 /
            // 30" matches; a line without whitespace before the first number does not.
            if (AMMO_LINE_PATTERN.matcher(stripped.trim()).matches()) {
                tip.set(j, "§d" + stripped.trim());
            }
        }
    }

    @SubscribeEvent
    public void onTooltip(ItemTooltipEvent event) {
        if (!tooltipsEnabled || !MCBToolsMod.isPublicAccess()) return;
        // Ammo line colouring only for guns: other items show "X / Y" durability lines too.
        if (com.melsalor.mcbtools.c.ConfigManager.getInstance().isAmmoLineEnabled() && ChestSorter.isGun(event.itemStack)) colourGunAmmoLine(event.toolTip);
        double[] worth = worthDetailed(event.itemStack);
        if (worth == null) return;
        double[] bs = new double[]{worth[0], worth[1]};
        // The "(+mods)" note is added to both lines whenever any attachment has a positive price.
        String note = (worth[2] > 0 || worth[3] > 0) ? ("§7(+mods)") : ""; // attachment value included
        // Shift shows the total for the whole stack.
        boolean shift = GuiScreen.func_146272_n();
        // With Shift held, a sell price of 12.5 on a 64-stack shows "64x Sell: $800".
        int qty = event.itemStack.field_77994_a;
        // A negative price hides that line.
        if (showBuy && bs[0] >= 0) {
            double v = bs[0]; String label = "Buy";
            if (shift) { v = bs[0] * qty; label = qty + "x Buy"; }
            event.toolTip.add("§" + buyColor + label + ": " + money(v) + note);
        }
        if (showSell && bs[1] >= 0) {
            double v = bs[1]; String label = "Sell";
            if (shift) { v = bs[1] * qty; label = qty + "x Sell"; }
            event.toolTip.add("§" + sellColor + label + ": " + money(v) + note);
        }
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent event) {
        // END runs after the screen has drawn, so the overlay sits on top of it.
        if (event.phase != TickEvent.Phase.END) return;
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!(mc.field_71462_r instanceof GuiContainer)) return;

        GuiContainer gui = (GuiContainer) mc.field_71462_r;
        int[] pos = guiPos(gui); // guiLeft/guiTop/xSize are protected -- read via reflection
        int left = pos[0], top = pos[1], xSize = pos[2];
        // A 0 width means the fields could not be read, so there is no layout to draw against.
        if (xSize <= 0) return;

        // Draw in our own projection/modelview pass; endOverlay pops exactly what was pushed.
        int pushed = 0;
        try {
            pushed = beginOverlay(mc);
            boolean overlayDrawn = false;
            boolean containerOk = containerAllowed(mc);
            if (chestTotalEnabled && containerOk) {
                drawChestTotal(mc, left, top, xSize);
                overlayDrawn = true;
            }
            // Read-only highlights: nothing here moves, drops or sends anything.
            boolean wantGrind = isGrindOn(), wantLeastWorth = isLeastWorthOn();
            if (wantGrind || wantLeastWorth) {
                // In the player's own inventory only least-worth marks are drawn, and the
                // container whitelist is not consulted.
                if (mc.field_71462_r instanceof GuiInventory) {
                    // Self-inventory: least-worth marks only.
                    if (wantLeastWorth) {
                        overlayDrawn |= refreshWorthCache(mc, gui, left, top);
                    }
                } else if (wantGrind && containerOk) {
                    overlayDrawn |= refreshWorthCache(mc, gui, left, top);
                }
            }
            // Redraw the hovered tooltip so it stays above our overlay.
            if (overlayDrawn) drawHoveredTooltip(mc, gui, left, top);
        } catch (Exception e) {
            LOGGER.warn("Worth overlay draw failed: {}", e.getMessage());
        } finally {
            endOverlay(mc, pushed);
        }
    }

    /** Re-draws the vanilla hover tooltip for the slot under the mouse, on top of the overlay. */
    private static void drawHoveredTooltip(Minecraft mc, GuiContainer gui, int left, int top) {
        if (mc.field_71439_g == null) return;
        ScaledResolution sr = new ScaledResolution(mc);
        int displayW = mc.field_71443_c;
        int displayH = mc.field_71440_d;
        // Converts raw LWJGL pixels to scaled GUI units. With a 1920-wide display at scaled width
        // 960, raw X 600 becomes 300.
        int mouseX = Mouse.getX() * sr.func_78326_a() / displayW;
        // LWJGL counts Y up from the bottom, so it is flipped. With scaled height 540 and display
        // height 1080, raw Y 300 gives 540 - 150 - 1 = 389.
        int mouseY = sr.func_78328_b() - Mouse.getY() * sr.func_78328_b() / displayH - 1;
        Slot slot = null;
        for (Object o : gui.field_147002_h.field_75151_b) {
            Slot s = (Slot) o;
            int slotX = left + s.field_75223_e;
            int slotY = top + s.field_75221_f;
            // The hit box is the 16px slot plus one pixel on each side. The first matching slot
            // wins.
            if (mouseX >= slotX - 1 && mouseX < slotX + 16 + 1 && mouseY >= slotY - 1 && mouseY < slotY + 16 + 1) {
                slot = s;
                break;
            }
        }
        if (slot == null || !slot.func_75216_d()) return;
        ItemStack stack = slot.func_75211_c();
        @SuppressWarnings("unchecked")
        List<String> tip = stack.func_82840_a(mc.field_71439_g, mc.field_71474_y.field_82882_x);
        if (tip == null || tip.isEmpty()) return;
        for (int k = 0; k < tip.size(); ++k) {
            if (k == 0) {
                // The first line takes the item's rarity colour; later lines are grey.
                tip.set(k, stack.func_77953_t().field_77937_e + tip.get(k));
            } else {
                tip.set(k, EnumChatFormatting.GRAY + tip.get(k));
            }
        }
        FontRenderer fr = stack.func_77973_b().getFontRenderer(stack);
        if (fr == null) fr = mc.field_71466_p;
        int sw = sr.func_78326_a();
        int sh = sr.func_78328_b();
        int maxW = 0;
        for (String line : tip) {
            int w = fr.func_78256_a(line);
            if (w > maxW) maxW = w;
        }
        int tx = mouseX + 12;
        // If the tooltip would run off the right edge, it flips to the left of the cursor. It is
        // then clamped to a 4px margin.
        if (tx + maxW + 4 > sw) tx = mouseX - 16 - maxW;
        if (tx < 4) tx = 4;
        int ty = mouseY - 12;
        int h = 8;
        if (tip.size() > 1) {
            // Height is 8 for the first line plus 10 per further line and a 2px title gap. Three
            // lines give 8 + 20 + 2 = 30.
            h += (tip.size() - 1) * 10;
            h += 2; // gap below the title line
        }
        // Pulls the tooltip up so its bottom border stays on screen.
        if (ty + h + 6 > sh) ty = sh - h - 6;
        int bg = 0xFF100010;
        // Background panel, then the gradient border.
        drawTooltipRect(tx-3, ty-4, tx + maxW + 3, ty-3, bg, bg);
        drawTooltipRect(tx-3, ty+h+3, tx + maxW + 3, ty+h+4, bg, bg);
        drawTooltipRect(tx-3, ty-3, tx + maxW + 3, ty+h+3, bg, bg);
        drawTooltipRect(tx-4, ty-3, tx-3, ty+h+3, bg, bg);
        drawTooltipRect(tx+maxW+3, ty-3, tx+maxW+4, ty+h+3, bg, bg);
        int col1 = 0x505000FF;
        // Halves each RGB channel and keeps the alpha, giving the darker bottom of the border
        // gradient. With 0x505000FF: 0x5000FE >> 1 = 0x28007F, OR the alpha 0x50000000, gives
        // 0x5028007F. The 0xFEFEFE mask drops each channel's low bit so the shift cannot carry
        // into the channel below.
        int col2end = (col1 & 0xFEFEFE) >> 1 | col1 & 0xFF000000;
        drawTooltipRect(tx-3, ty-3+1, tx-3+1, ty+h+3-1, col1, col2end);
        drawTooltipRect(tx+maxW+2, ty-3+1, tx+maxW+3, ty+h+3-1, col1, col2end);
        drawTooltipRect(tx-3, ty-3, tx+maxW+3, ty-3+1, col1, col1);
        drawTooltipRect(tx-3, ty+h+2, tx+maxW+3, ty+h+3, col2end, col2end);
        for (int k = 0; k < tip.size(); ++k) {
            String line = tip.get(k);
            fr.func_175063_a(line, tx, ty, -1);
            // The extra 2px after the title line matches the gap included in h.
            if (k == 0) ty += 2;
            ty += 10;
        }
    }
    /** Coloured quad with a vertical gradient from {@code topArgb} to {@code bottomArgb}. */
    private static void drawTooltipRect(int minX, int minY, int maxX, int maxY, int topArgb, int bottomArgb) {
        float ba = (topArgb >> 24 & 255) / 255.0F, br = (topArgb >> 16 & 255) / 255.0F, bg = (topArgb >> 8 & 255) / 255.0F, bb = (topArgb & 255) / 255.0F;
        float ea = (bottomArgb >> 24 & 255) / 255.0F, er = (bottomArgb >> 16 & 255) / 255.0F, eg = (bottomArgb >> 8 & 255) / 255.0F, eb = (bottomArgb & 255) / 255.0F;
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        GlStateManager.func_179118_c();
        GlStateManager.func_179120_a(770, 771, 1, 0);
        GlStateManager.func_179103_j(7425);
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        wr.func_181668_a(7, DefaultVertexFormats.field_181706_f);
        // The two top vertices use the top colour and the two bottom ones the bottom colour, so
        // the gradient runs vertically.
        wr.func_181662_b(maxX, minY, 0.0).func_181666_a(br, bg, bb, ba).func_181675_d();
        wr.func_181662_b(minX, minY, 0.0).func_181666_a(br, bg, bb, ba).func_181675_d();
        wr.func_181662_b(minX, maxY, 0.0).func_181666_a(er, eg, eb, ea).func_181675_d();
        wr.func_181662_b(maxX, maxY, 0.0).func_181666_a(er, eg, eb, ea).func_181675_d();
        tess.func_78381_a();
        // Puts back the GL state changed above, so later GUI drawing is unaffected.
        GlStateManager.func_179103_j(7424);
        GlStateManager.func_179084_k();
        GlStateManager.func_179141_d();
        GlStateManager.func_179098_w();
    }

    /** Current guiLeft/guiTop/xSize, read by reflection (via {@link #intField}); xSize only when the open screen changes. */
    private static GuiScreen cachedScreen;
    private static int cachedXSize;
    private static int[] guiPos(GuiContainer gui) {
        // xSize is cached on the screen object. guiLeft/guiTop are read every frame, since a resize
        // or a potion effect starting or ending moves the same screen.
        if (cachedScreen != gui) {
            cachedScreen = gui;
            cachedXSize = intField(gui, "xSize", "field_146999_f");
        }
        return new int[]{intField(gui, "guiLeft", "field_147003_i"), intField(gui, "guiTop", "field_147009_r"), cachedXSize};
    }

    /**
     * {buy, sell} summed over the open container's own slots (see {@link #slotRange}).
     * {@code null} = nothing to show. Recomputed only when the container changes or every ~10 ticks.
     */
    private static Container cachedContainer;
    private static long cachedContainerTick = -1L;
    private static double[] cachedTotals;
    public static double[] containerTotals() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71439_g.field_71070_bA == null) return null;
        Container c = mc.field_71439_g.field_71070_bA;
        long tick = mc.field_71439_g.field_70170_p == null ? 0 : mc.field_71439_g.field_70173_aa;
        // Returns the shared cached array. Callers must not modify it. It is rebuilt when the
        // container object changes or more than 10 ticks have passed. The tick reads 0 while there
        // is no world.
        if (c == cachedContainer && tick - cachedContainerTick <= 10) return cachedTotals;
        cachedContainer = c;
        cachedContainerTick = tick;
        List<?> slots = c.field_75151_b;
        // [start, end) excludes the player's own inventory slots appended to a chest window.
        int[] range = slotRange(mc);
        double buy = 0, sell = 0;
        for (int i = range[0]; i < range[1] && i < slots.size(); i++) {
            Slot s = (Slot) slots.get(i);
            ItemStack st = s.func_75211_c();
            if (st == null) continue;
            double[] bs = worth(st);
            if (bs == null) continue;
            // Negative prices must not count toward totals.
            if (bs[0] > 0) buy += bs[0] * st.field_77994_a;
            if (bs[1] > 0) sell += bs[1] * st.field_77994_a;
        }
        cachedTotals = new double[]{buy, sell};
        return cachedTotals;
    }

    /** Sends the total buy/sell worth of the player's inventory to chat; {@code smart} skips the hotbar. */
    public static void showInventoryWorth(boolean smart) {
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!invWorthEnabled) {
            sendChat("§3[§bMCBTools§3] §cItem worth is disabled.");
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        ItemStack[] inv = mc.field_71439_g.field_71071_by.field_70462_a;
        // Indices 0-8 are the hotbar, so "smart" starts at 9.
        int start = smart ? 9 : 0;
        double buy = 0, sell = 0;
        for (int i = start; i < inv.length; i++) {
            ItemStack st = inv[i];
            if (st == null) continue;
            double[] bs = worth(st);
            if (bs == null) continue;
            if (bs[0] > 0) buy += bs[0] * st.field_77994_a;
            if (bs[1] > 0) sell += bs[1] * st.field_77994_a;
        }
        sendChat("§3[§bMCBTools§3] §7" + (smart ? "Smart " : "")
                + "Inventory worth§8: §cSell: " + money(sell) + "§8  §7|  §aBuy: " + money(buy)
                + (smart ? "§8  (hotbar excluded)" : ""));
    }

    private static void drawChestTotal(Minecraft mc, int left, int top, int xSize) {
        double[] t = containerTotals();
        if (t == null) return;
        // The sell total is computed even when it won't be shown.
        if (!showSell) return; // sell total only
        String text = "§" + chestColor + "Sell: " + money(t[1]);
        FontRenderer fr = mc.field_71466_p;
        int w = fr.func_78256_a(text);
        // Right-aligned 8px inside the GUI's right edge and 6px below its top.
        fr.func_175063_a(text, left + xSize - 8 - w, top + 6, 0xFFFFFF);
    }

    // === Clear/swap analysis (read-only highlights; see refreshWorthCache) ======

    /** Refresh cadence in ticks (~200ms @20tps); the cached list is redrawn every frame in between. */
    private static final long WORTH_RECOMPUTE_TICKS = 4;
    /** GuiContainer this cache was built for; a new open container invalidates instantly. */
    private static GuiContainer cachedWorthGui;
    private static long cachedWorthTick = -1L;
    /** {Slot, argbColor} pairs to paint. */
    private static final List<Object[]> cachedWorthHighlights = new ArrayList<Object[]>();

    /**
     * Recomputes {@link #cachedWorthHighlights} at most once per {@link #WORTH_RECOMPUTE_TICKS}
     * (immediately on a new container) and paints it. Returns whether anything was marked.
     */
    private static boolean refreshWorthCache(Minecraft mc, GuiContainer gui, int left, int top) {
        if (gui != cachedWorthGui) {
            cachedWorthGui = gui;
            // Clearing here stops one screen's slot objects from being painted on another screen
            // for a frame.
            cachedWorthTick = -1L; // force immediate recompute on a new screen
            cachedWorthHighlights.clear();
        }
        long tick = mc.field_71439_g == null ? 0 : mc.field_71439_g.field_70173_aa;
        // cachedWorthTick is -1 on a new screen, which forces a rebuild. Otherwise the gap must
        // exceed 4, so the list is rebuilt at most every fifth tick.
        if (cachedWorthTick < 0 || tick - cachedWorthTick > WORTH_RECOMPUTE_TICKS) {
            cachedWorthTick = tick;
            cachedWorthHighlights.clear();
            if (mc.field_71462_r instanceof GuiInventory) {
                computeLeastWorthHighlights(mc, cachedWorthHighlights);
            } else {
                computeRelativeWorthHighlights(mc, cachedWorthHighlights);
            }
        }
        // Paint from the cached list every frame.
        boolean any = false;
        for (Object[] hl : cachedWorthHighlights) {
            // Painted every frame from the cache, even on ticks when nothing is recomputed.
            highlightSlot(left, top, (Slot) hl[0], ((Integer) hl[1]).intValue());
            any = true;
        }
        return any;
    }

    /**
     * Marks the 3 lowest-worth stacks in the self-inventory. Stacks without a positive sell price
     * and ignored items never qualify.
     */
    private static void computeLeastWorthHighlights(Minecraft mc, List<Object[]> out) {
        if (!(mc.field_71462_r instanceof GuiInventory)) return;
        if (mc.field_71439_g == null || mc.field_71439_g.field_71070_bA == null) return;
        Container c = mc.field_71439_g.field_71070_bA;
        List<?> slots = c.field_75151_b;
        if (slots == null || slots.isEmpty()) return;
        int[] range = slotRange(mc);
        // the 3 lowest-sell-value slots, found in one pass (a null slot = none yet).
        Slot n1 = null, n2 = null, n3 = null;
        double v1 = Double.MAX_VALUE, v2 = Double.MAX_VALUE, v3 = Double.MAX_VALUE;
        for (int i = range[0]; i < range[1] && i < slots.size(); i++) {
            Slot s = (Slot) slots.get(i);
            ItemStack st = s.func_75211_c();
            if (st == null) continue;
            double[] bs = worth(st);
            if (bs == null || bs[1] <= 0) continue;
            if (isIgnored(st)) continue;
            double v = bs[1] * st.field_77994_a; // total sell value of the stack
            // One-pass running minimum of three. A stack worth exactly as much as an earlier one
            // goes after it, because every test is strict.
            if (v < v1) { v3 = v2; n3 = n2; v2 = v1; n2 = n1; v1 = v; n1 = s; }
            else if (v < v2) { v3 = v2; n3 = n2; v2 = v; n2 = s; }
            else if (v < v3) { v3 = v; n3 = s; }
        }
        if (n1 != null) out.add(new Object[]{n1, Integer.valueOf(0x2BFF0000)});
        if (n2 != null) out.add(new Object[]{n2, Integer.valueOf(0x2BFF0000)});
        if (n3 != null) out.add(new Object[]{n3, Integer.valueOf(0x2BFF0000)});
    }

    /**
     * Container keep/swap view. Factory parts get their priority tint. Other stacks worth at least
     * {@link #minSell} are taken most valuable first: those that fit the inventory (free slot or a
     * matching stack with room) are marked green; once out of room, a stack worth more than the next
     * cheapest replaceable inventory stack is marked green and that inventory stack red.
     */
    private static void computeRelativeWorthHighlights(Minecraft mc, List<Object[]> out) {
        if (mc.field_71439_g == null || mc.field_71439_g.field_71070_bA == null) return;
        Container c = mc.field_71439_g.field_71070_bA;
        List<?> slots = c.field_75151_b;
        if (slots == null || slots.isEmpty()) return;
        InventoryPlayer pl = mc.field_71439_g.field_71071_by;
        if (pl == null) return;
        int[] range = slotRange(mc);
        List<Object[]> candidates = new ArrayList<Object[]>(); // {Slot, Double sell, ItemStack}

        for (int i = range[0]; i < range[1] && i < slots.size(); i++) {
            Slot s = (Slot) slots.get(i);
            ItemStack st = s.func_75211_c();
            if (st == null) continue;
            int fi = factoryPriority(st);
            // Factory parts are marked by priority and never take part in the keep/swap pass.
            if (fi >= 0) { out.add(new Object[]{s, Integer.valueOf(factoryArgb(factoryAlpha(fi)))}); continue; }
            double[] bs = worth(st);
            if (bs == null || bs[1] <= 0) continue;
            double v = bs[1] * st.field_77994_a;
            // minSell compares against the whole stack's sell value, not the per-item price.
            if (v < minSell) continue;
            candidates.add(new Object[]{s, Double.valueOf(v), st});
        }
        // most valuable first
        Collections.sort(candidates, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Double.compare(((Double) b[1]).doubleValue(), ((Double) a[1]).doubleValue());
            }
        });
        // cheapest replaceable inventory stack first
        List<Object[]> replaceables = findReplaceables(mc);
        Collections.sort(replaceables, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return Double.compare(((Double) a[1]).doubleValue(), ((Double) b[1]).doubleValue());
            }
        });

        // Counts hotbar slots too, since the hotbar is part of the main inventory array.
        int freeRoom = freeInventorySlots(mc);
        Map<Integer, Integer> room = new HashMap<Integer, Integer>(); // inv slot -> stack room left
        for (int q = 0; q < pl.field_70462_a.length; q++) {
            ItemStack h = pl.field_70462_a[q];
            // Only stackable items get an entry, holding max stack size minus current size.
            if (h != null && h.func_77985_e()) room.put(q, h.func_77976_d() - h.field_77994_a);
        }
        List<Slot> fits = new ArrayList<Slot>();
        List<Object[]> swaps = new ArrayList<Object[]>(); // {container Slot, replaceable Slot}
        int ri = 0;
        for (Object[] cand : candidates) {
            Slot s = (Slot) cand[0];
            ItemStack st = (ItemStack) cand[2];
            double eff = ((Double) cand[1]).doubleValue();
            int hinv = roomForStack(st, pl, room);
            // Only swap when there is neither a free slot nor a matching stack with room for the
            // whole candidate.
            if (freeRoom <= 0 && hinv < 0) {
                // no room: pair with the next cheaper replaceable stack, if any
                while (ri < replaceables.size()) {
                    Object[] r = replaceables.get(ri);
                    double rv = ((Double) r[1]).doubleValue();
                    ri++;
                    if (eff > rv) {
                        swaps.add(new Object[]{s, r[0]});
                        break;
                    }
                }
                continue;
            }
            // Prefer merging into an existing stack over using a free slot, so free slots are kept
            // for candidates that cannot merge.
            fits.add(s);
            if (hinv >= 0) {
                // Shrinks the tracked room so a later candidate cannot count on the same space
                // twice.
                room.put(hinv, room.get(hinv).intValue() - st.field_77994_a);
                continue;
            }
            freeRoom--;
        }
        for (Slot s : fits) {
            out.add(new Object[]{s, Integer.valueOf(0x2B00FF00)});
        }
        for (Object[] sw : swaps) {
            out.add(new Object[]{sw[0], Integer.valueOf(0x2B00FF00)});
            out.add(new Object[]{sw[1], Integer.valueOf(0x2BFF0000)});
        }
    }

    /**
     * Priority of a configured factory part: the 0-based index of the item's normalized name in
     * {@link #NORM_FACTORY_PARTS} (first = highest priority), or -1 if not listed.
     */
    private static int factoryPriority(ItemStack st) {
        if (st == null || NORM_FACTORY_PARTS.isEmpty()) return -1;
        String nm = SortingConfig.norm(st.func_82833_r());
        return NORM_FACTORY_PARTS.indexOf(nm);
    }

    /**
     * Alpha for a factory part at list position {@code idx}: evenly spaced from 64 for the first
     * entry down to 26 for the last.
     */
    private static int factoryAlpha(int idx) {
        int n = factoryParts.size();
        if (n <= 0) return 0;
        double frac = n == 1 ? 1.0 : (1.0 - (double) idx / (double) (n - 1));
        if (frac < 0) frac = 0;
        if (frac > 1) frac = 1;
        // Alpha runs from 64 for the first entry down to 26 for the last. With 5 parts: idx 0
        // gives 64, idx 2 gives 26 + 19 = 45, idx 4 gives 26. A single part always gets 64.
        return 26 + (int) (frac * 38);
    }

    private static int factoryArgb(int alpha) {
        // Lower-cased so "A" and "a" give the same colour.
        String c = factoryColor == null ? "9" : factoryColor.toLowerCase();
        int rgb;
        switch (c) {
            case "0": rgb = 0x000000; break; case "1": rgb = 0x0000AA; break; case "2": rgb = 0x00AA00; break; case "3": rgb =
            0x00AAAA; break; case "4": rgb = 0xAA0000; break; case "5": rgb = 0xAA00AA; break; case "6": rgb = 0xFFAA00; break;
            case "7": rgb = 0xAAAAAA; break; case "8": rgb = 0x555555; break; case "9": rgb = 0x5555FF; break; case "a": rgb =
            0x55FF55; break; case "b": rgb = 0x55FFFF; break; case "c": rgb = 0xFF5555; break; case "d": rgb = 0xFF55FF; break;
            case "e": rgb = 0xFFFF55; break;
            default: rgb = 0x5555FF; break; // f and anything unrecognized: light blue
        }
        // Masks alpha to 8 bits so a larger value cannot spill past the top byte.
        return (alpha & 0xFF) << 24 | rgb;
    }

    /**
     * Inventory stacks (excluding the first hotbar slot) that could be swapped out, as
     * {container Slot, Double sell}. Skips factory parts, hotbar medkits/food, and ammo for the gun
     * in the first hotbar slot unless it is damageable and not yet empty.
     */
    private static List<Object[]> findReplaceables(Minecraft mc) {
        List<Object[]> out = new ArrayList<Object[]>();
        if (mc.field_71439_g == null || mc.field_71439_g.field_71070_bA == null) return out;
        InventoryPlayer pl = mc.field_71439_g.field_71071_by;
        List<?> slots = mc.field_71439_g.field_71070_bA.field_75151_b;
        int total = slots == null ? 0 : slots.size();
        if (total == 0) return out;
        ItemStack held = pl.field_70462_a[0];
        List<String> heldAmmo = new ArrayList<String>();
        if (held != null && SortingConfig.loaded()) {
            String nm = SortingConfig.norm(held.func_82833_r());
            if (SortingConfig.isGun(nm)) {
                List<String> ammo = SortingConfig.ammoFor(nm);
                if (ammo != null) heldAmmo.addAll(ammo);
            }
        }
        for (int q = 0; q < pl.field_70462_a.length; q++) {
            // The first hotbar slot is never offered as replaceable.
            if (q == 0) continue;
            ItemStack st = pl.field_70462_a[q];
            if (st == null || factoryPriority(st) >= 0) continue;
            String nm = SortingConfig.norm(st.func_82833_r());
            if (SortingConfig.loaded()) {
                // Hotbar medkits and food are kept only when the name data is loaded.
                boolean hotbar = q <= 8;
                if (hotbar && (SortingConfig.isMedKit(nm) || SortingConfig.isMedBag(nm)) || hotbar && isFood(st)) continue;
            }
            if (heldAmmo.contains(nm)) {
                Item item = st.func_77973_b();
                // Ammo for the gun in slot 0 is offered only when its item is damageable and
                // getDurabilityForDisplay is above 0.
                if (!item.func_77645_m() || item.getDurabilityForDisplay(st) <= 0.0) continue;
            }
            double sell = slotSell(st);
            if (sell <= 0.0) continue;
            int idx = inventorySlotToContainerIndex(q, total);
            // Guards against windows with fewer than 36 slots, where the mapped index could fall
            // outside the list.
            if (idx >= 0 && idx < slots.size()) {
                out.add(new Object[]{slots.get(idx), Double.valueOf(sell)});
            }
        }
        return out;
    }

    /** Maps an inventory slot (0-8 hotbar / 9-35 inventory) to the open container's slot index. */
    private static int inventorySlotToContainerIndex(int invSlot, int totalSlots) {
        // Assumes the open container's last 36 slots are the player's: 27 main slots, then the 9
        // hotbar slots. With a 63-slot chest window (27 + 36), hotbar 0 maps to 54, hotbar 8 to
        // 62, inventory 9 to 27 and inventory 35 to 53.
        return invSlot <= 8 ? totalSlots - 9 + invSlot : totalSlots - 36 + (invSlot - 9);
    }

    private static boolean isFood(ItemStack st) {
        try { return st.func_77973_b().func_77661_b(st) == EnumAction.EAT; } catch (Throwable t) { return false; }
    }

    /** Number of empty slots in the player's main inventory (including the hotbar). */
    private static int freeInventorySlots(Minecraft mc) {
        if (mc.field_71439_g == null) return 0;
        int free = 0;
        for (ItemStack st : mc.field_71439_g.field_71071_by.field_70462_a) if (st == null) free++;
        return free;
    }

    /** Total sell value of a stack, or 0 if unpriced or not sellable. */
    private static double slotSell(ItemStack st) {
        if (st == null) return 0;
        double[] bs = worth(st);
        if (bs == null || bs[1] <= 0) return 0;
        return bs[1] * st.field_77994_a;
    }

    /**
     * Inventory slot that can absorb the whole of {@code st} (same item, meta and NBT, with room
     * left per {@code room}), or -1.
     */
    private static int roomForStack(ItemStack st, InventoryPlayer pl, Map<Integer, Integer> room) {
        if (st == null || !st.func_77985_e()) return -1;
        for (int q = 0; q < pl.field_70462_a.length; q++) {
            ItemStack h = pl.field_70462_a[q];
            if (h == null) continue;
            Integer rem = room.get(q);
            if (rem == null || rem.intValue() < st.field_77994_a) continue;
            // Needs the same item, meta and NBT, and room for the whole stack in one slot. Partial
            // merges are not counted.
            if (h.func_77969_a(st) && ItemStack.func_77970_a(h, st)) return q; // same item + meta + nbt
        }
        return -1;
    }

    private static void highlightSlot(int left, int top, Slot slot, int argb) {
        int x = left + slot.field_75223_e;
        int y = top + slot.field_75221_f;
        // Fills the 16x16 slot area. The 0x2B alpha used for marks is about 17% opacity.
        Gui.func_73734_a(x, y, x + 16, y + 16, argb);
    }

    /** True if the stack's registry name is in {@link #ignoredItems} (case-insensitive). */
    private static boolean isIgnored(ItemStack st) {
        if (ignoredItems == null || ignoredItems.isEmpty()) return false;
        ResourceLocation key = Item.field_150901_e.func_177774_c(st.func_77973_b());
        if (key == null) return false;
        String name = key.toString();
        for (String entry : ignoredItems) {
            if (entry != null && entry.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * [start, end) of the slots to evaluate: the main inventory rows and hotbar in the player's own
     * inventory screen, otherwise every container slot before the 36 player slots.
     */
    private static int[] slotRange(Minecraft mc) {
        // In the player's own inventory window, slots 9-44 are the main rows and the hotbar.
        // Crafting and armour slots come before them and are left out.
        if (mc.field_71462_r instanceof GuiInventory) return new int[]{9, 45};
        List<?> slots = mc.field_71439_g.field_71070_bA.field_75151_b;
        int total = slots == null ? 0 : slots.size();
        // With 63 slots (27 chest + 36 player) the range is [0, 27). Windows with 36 or fewer
        // slots yield an empty range.
        return new int[]{0, Math.max(0, total - 36)};
    }

    /** Sets up a 2D GUI projection and returns how many matrices were pushed (for {@link #endOverlay}). */
    private static int beginOverlay(Minecraft mc) {
        ScaledResolution sr = new ScaledResolution(mc);
        RenderHelper.func_74518_a();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        GlStateManager.func_179097_i();
        GlStateManager.func_179094_E();
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0.0, sr.func_78327_c(), sr.func_78324_d(), 0.0, 1000.0, 3000.0);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179109_b(0.0F, 0.0F, -2000.0F);
        return 3;
    }

    /** Pops the {@code pushed} matrices from {@link #beginOverlay} in reverse order and re-enables depth. */
    private static void endOverlay(Minecraft mc, int pushed) {
        // Pops in the reverse order of beginOverlay's pushes. Counts 3 and 1 pop in one matrix
        // mode and 2 in the other, matching the mode each push was made in. When pushed is still 0,
        // nothing is popped, but depth is still re-enabled.
        for (; pushed > 0; pushed--) {
            if (pushed == 3 || pushed == 1) GlStateManager.func_179128_n(5888);
            if (pushed == 2) GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
        }
        GlStateManager.func_179126_j();
    }

    /** Reads the first int field found under any of {@code names} on the object's class hierarchy, or 0. */
    private static int intField(Object o, String... names) {
        for (String name : names) {
            Class<?> c = o.getClass();
            // getDeclaredField only sees one class's own fields. The fields live on a superclass
            // of the concrete screen, so the hierarchy is walked. Each name is tried in turn, and
            // 0 means none was found.
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.getInt(o);
                } catch (Exception e) {
                    c = c.getSuperclass();
                }
            }
        }
        return 0;
    }

    private static double toD(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (Exception e) {
            return 0.0;
        }
    }

    private static boolean bool(Map<String, Object> c, String key, boolean def) {
        Object o = c.get(key);
        if (o instanceof Boolean) return (Boolean) o;
        // Numbers count as true when non-zero. Strings such as "true" keep the default.
        if (o instanceof Number) return ((Number) o).intValue() != 0;
        return def;
    }

    private static String str(Map<String, Object> c, String key, String def) {
        Object o = c.get(key);
        return o instanceof String ? (String) o : def;
    }

    private static double num(Map<String, Object> c, String key, double def) {
        Object o = c.get(key);
        if (o instanceof Number) return ((Number) o).doubleValue();
        // A missing key becomes the string "null", which fails to parse, so the current value is
        // kept.
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (Exception e) {
            return def;
        }
    }

    private static void sendChat(String text) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(text));
        }
    }
}

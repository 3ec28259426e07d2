/*
 * Shows the player's faction factory parts, with per-member counts fetched from the mod's API, and
 * lets the player change those counts. A static tick handler opens the screen once requestOpenGui
 * has raised a flag. Each init builds the count field and calls resetView, which clears all state
 * and starts load; load's callback fills parts, factionName and groupName on the game thread.
 * Drawing and clicking repeat the same layout arithmetic: panel bounds, listTop and listBottom,
 * scroll, and the row heights. The hit tests in func_73864_a must therefore stay in step with
 * drawPartList, drawAddPicker and drawMemberRow. Edits go through submitCount, which may update
 * the local list, then sends the count to the API and reloads.
 */
package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.a.a.FactoryPart;
import com.melsalor.mcbtools.a.a.PartMember;
import com.melsalor.mcbtools.h.PlayerStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public class FactoryPartsScreen extends GuiScreen {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /**
     * Pixel sizes shared by the draw and click code. Changing any of them moves both the drawn
     * rows and the areas that take clicks.
     */
    private static final int RADIUS = 10;
    private static final int PART_ROW_H = 22;
    private static final int MEMBER_ROW_H = 20;
    private static final int GROUP_LABEL_H = 14;
    private static final int BTN_W = 60;
    private static final int BTN_H = 18;
    /**
     * Pixel width given to a member's name. The count column starts 6 px after this.
     */
    private static final int MEMBER_NAME_MAX = 58;
    /**
     * Fixed table width, centred inside the panel by tableX. The scissor box uses this same width.
     */
    private static final int TABLE_W = 275;
    /**
     * Width of the TOTAL column, which is also the width of the count text field.
     */
    private static final int TOTAL_COL_W = 42;
    /**
     * Member-row control widths. Example with tableX 22 and a count text 7 px wide: name at 52,
     * count at 116, -1 at 125, +1 at 153, [set] area at 181, Set button at 225.
     */
    private static final int M_GAP = 2;
    private static final int M_BTN = 26;
    private static final int M_SET_AREA = 42;
    private static final int M_SET_BTN = 34;
    private static final int M_REV_BTN = 44;

    /**
     * Volatile, so a request raised from another thread is seen by the client tick handler.
     */
    private static volatile boolean pendingOpenGui = false;
    private static volatile long pendingOpenAt = 0L;
    private static final long PENDING_OPEN_TIMEOUT_MS = 3000L;

    /**
     * The picker lists every one of these names, in this order. Picker scrolling and hit testing
     * index into it.
     */
    private static final List<String> PART_NAMES = ChestSorter.defaultFactoryParts();

    /**
     * True until the first load callback for the current sequence number arrives. While true,
     * controls are neither drawn nor clickable.
     */
    private boolean loading = true;
    private String loadError = "";
    private String factionName = "";
    private String groupName = "";
    private boolean personal = false;
    private List<FactoryPart> parts = new ArrayList<>();
    /**
     * Switches between the part list and the add/edit picker. Scroll limits and hit tests depend
     * on which mode is active.
     */
    private boolean addPicker = false;
    private int scroll = 0;
    /**
     * Name of the single expanded part, or null. Expanding another part replaces it.
     */
    private String expandedPart = null;

    /**
     * editingPart and editingMember identify the row whose count is being typed. In picker mode
     * only editingPart decides which picker row is selected.
     */
    private String editingPart = null;
    private String editingMember = null;
    /**
     * In picker mode, true when the typed count is meant for the faction-storage row rather than
     * the player.
     */
    private boolean pickerFaction = false;
    /**
     * One text field shared by the picker edit box and the member rows. Its position is reassigned
     * every frame before it is drawn.
     */
    private GuiTextField countField = null;

    /**
     * Together with lastEditKey, holds back a second API send for the same part and target within
     * 250 ms.
     */
    private long lastEditAt = 0L;
    private String lastEditKey = null;
    /**
     * Increases with each load. A callback only applies its result when its stamp still equals
     * this value.
     */
    private int loadSeq = 0;

    /**
     * Remembers the last unconfirmed edit of another member's subtotal. An identical edit within 3
     * s confirms it.
     */
    private String pendingConfirmPart = null;
    private String pendingConfirmTarget = null;
    private int pendingConfirmCount = 0;
    private long pendingConfirmAt = 0L;

    /**
     * Part whose Revert was clicked once. A second click on that part within 10 s sends the
     * revert.
     */
    private String pendingRevertPart = null;
    private long pendingRevertAt = 0L;

    /**
     * Shows "Refreshing..." in the control bar until the next load result lands.
     */
    private boolean refreshing = false;

    /**
     * Inline error text. Both draw paths show it only for 3000 ms after fieldErrorAt.
     */
    private String fieldError = null;
    private long fieldErrorAt = 0L;

    /**
     * Static and concurrent, so it is shared by every instance. Only successful scans are stored,
     * so a part name with no matching item is scanned again on every lookup.
     */
    private static final Map<String, ItemStack> ICON_CACHE = new ConcurrentHashMap<>();

    /**
     * Raises the open flag for the tick handler. It also asks for a fresh faction lookup; when
     * that lookup finishes and this screen is showing, the screen reloads with its current
     * factionName as the expected faction.
     */
    public static void requestOpenGui() {
        pendingOpenGui = true;
        pendingOpenAt = 0L;

        // Force a fresh own-faction lookup; if this menu is already open when it
        // completes, reload it for the current faction.
        com.melsalor.mcbtools.d.ServerChatTracker.forceOwnFactionInfo(() -> {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc != null && mc.field_71462_r instanceof FactoryPartsScreen) {
                FactoryPartsScreen gui = (FactoryPartsScreen) mc.field_71462_r;
                // Passing the shown faction lets load notice a faction switch and clear editing
                // state tied to the old faction.
                gui.refreshing = true;
                gui.load(gui.factionName);
            }
        });
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase means the open happens once per tick.
        if (event.phase != TickEvent.Phase.END)
            return;

        // Returns before clearing the flag, so a request made while access is off stays pending
        // until access is on.
        if (!MCBToolsMod.isPublicAccess())
            return;

        // A nonzero pendingOpenAt older than PENDING_OPEN_TIMEOUT_MS turns back into an open
        // request.
        if (!pendingOpenGui && pendingOpenAt != 0
                && System.currentTimeMillis() - pendingOpenAt > PENDING_OPEN_TIMEOUT_MS) {
            pendingOpenAt = 0L;
            pendingOpenGui = true;
        }
        if (!pendingOpenGui)
            return;
        // The flag is cleared before the screen is built. A constructor that throws is then logged
        // once, not retried every tick.
        pendingOpenGui = false;
        pendingOpenAt = 0L;
        try {
            Minecraft.func_71410_x().func_147108_a(new FactoryPartsScreen());
        } catch (Throwable t) {
            LOGGER.error("Failed to open the factory parts menu", t);
        }
    }

    /**
     * Cache first, then a registry scan. A null name gives null, which drawItemIcon turns into the
     * fallback icon.
     */
    private static ItemStack iconFor(String partName) {
        if (partName == null)
            return null;
        ItemStack cached = ICON_CACHE.get(partName);
        if (cached != null)
            return cached;
        ItemStack found = scanIcon(partName);
        if (found != null)
            ICON_CACHE.put(partName, found);
        return found;
    }

    /**
     * Compares the normalised part name against each registered item. Two sources are tried: the
     * display names of metadata 0 to 3, then the registry path with underscores turned into
     * spaces. Example: a path of iron_ingot is compared as "iron ingot". The first match wins.
     * Errors on single stacks are swallowed, so items that reject a metadata value are skipped.
     */
    private static ItemStack scanIcon(String partName) {
        String want = SortingConfig.norm(partName);
        if (want.isEmpty())
            return null;
        try {
            for (Object o : Item.field_150901_e) {
                if (!(o instanceof Item))
                    continue;
                Item item = (Item) o;
                // Items whose registry number is not positive are skipped.
                if (Item.func_150891_b(item) <= 0)
                    continue;

                for (int meta = 0; meta < 4; meta++) {
                    try {
                        ItemStack stack = new ItemStack(item, 1, meta);
                        if (SortingConfig.norm(stack.func_82833_r()).equals(want))
                            return stack;
                    } catch (Throwable ignored) {
                    }
                }

                try {
                    ResourceLocation rl = Item.field_150901_e.func_177774_c(item);
                    if (rl == null)
                        continue;
                    String path = rl.func_110623_a();
                    if (path != null && SortingConfig.norm(path.replace('_', ' ')).equals(want))
                        return new ItemStack(item, 1, 0);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Built lazily and kept in the same cache under a reserved key, so later calls reuse one
     * stack.
     */
    private static ItemStack fallbackIcon() {
        ItemStack cached = ICON_CACHE.get("__fallback__");
        if (cached == null) {
            cached = new ItemStack(Items.field_151121_aF);
            ICON_CACHE.put("__fallback__", cached);
        }
        return cached;
    }

    /**
     * Every call throws away the previous state through resetView and pulls fresh data, so the
     * screen never shows an older result.
     */
    @Override
    public void func_73866_w_() {
        countField = new GuiTextField(0, field_146289_q, 0, 0, TOTAL_COL_W, 14);
        // At most 6 characters, so a typed count is no more than 999999 and cannot overflow
        // parseCount.
        countField.func_146203_f(6);
        countField.func_146205_d(true);
        resetView();
    }

    /**
     * addPicker is not reset here, so the screen keeps its current mode across an init.
     */
    private void resetView() {
        // Drop all stale state so a fresh pull from the server is the only data on screen -
        // otherwise an open gui keeps showing whatever was pulled the previous time it was open.
        loading = true;
        loadError = "";
        parts = new ArrayList<>();
        expandedPart = null;
        editingPart = null;
        editingMember = null;
        pickerFaction = false;
        personal = false;
        pendingConfirmPart = null;
        pendingConfirmTarget = null;
        pendingRevertPart = null;
        fieldError = null;
        refreshing = false;
        scroll = 0;
        load();
    }

    /**
     * No expected faction, so the result is applied without the faction-change reset.
     */
    private void load() {
        load(null);
    }

    /**
     * Fetches this player's parts and applies the result on the game thread. A missing API client
     * ends loading at once with an error message.
     */
    private void load(String expectedFaction) {
        String username = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        com.melsalor.mcbtools.a.a client = MCBToolsMod.getApiClient();
        if (client == null) {
            loading = false;
            refreshing = false;
            loadError = "Mod API not available.";
            return;
        }
        // A fresh load can be kicked off on top of an older one already in flight. Stamp each
        // call so any older one that comes back late drops its result instead of overwriting
        // whatever the newest load set.
        final int seq = ++loadSeq;
        client.getFactoryParts(username, clientId, (ok, err, data) -> {
            // The result is handled on the game's main thread, so the fields are only changed
            // where drawing reads them.
            Minecraft.func_71410_x().func_152344_a(() -> {
                // Example: load 3 starts, then load 4 starts. If load 3 answers last, its seq 3 no
                // longer equals loadSeq 4, so its result is dropped.
                if (seq != loadSeq)
                    return;
                loading = false;
                refreshing = false;
                if (ok && data != null) {
                    // Compared case-insensitively, with a null faction treated as "". An expected
                    // "Alpha" against data "alpha" counts as unchanged.
                    final boolean factionChanged = expectedFaction != null && !expectedFaction.isEmpty()
                            && !expectedFaction.equalsIgnoreCase(data.faction == null ? "" : data.faction);
                    factionName = data.faction != null ? data.faction : "";
                    groupName = data.group != null ? data.group : "";
                    personal = data.personal;
                    parts = data.parts != null ? data.parts : new ArrayList<>();
                    loadError = "";
                    // Clears pending edits, confirms and scroll that referred to the old faction's
                    // rows. expandedPart is kept.
                    if (factionChanged) {
                        addPicker = false;
                        editingPart = null;
                        editingMember = null;
                        pickerFaction = false;
                        pendingConfirmPart = null;
                        pendingConfirmTarget = null;
                        pendingRevertPart = null;
                        fieldError = null;
                        scroll = 0;
                    }
                    // The new data may be shorter than before, so scroll is pulled back within the
                    // new maximum.
                    clampScroll();
                } else {
                    // The old parts stay in memory, but a non-empty loadError makes drawInner show
                    // the message instead of the list.
                    loadError = err != null ? err : "Could not load the parts.";
                }
            });
        });
    }

    private int panelW() {
        // Capped at 385 px, leaving at least 10 px on each side. On a 320 px wide screen the panel
        // is 300 px and panelX is 10.
        return Math.min(385, field_146294_l - 20);
    }

    private int panelH() {
        return Math.min(460, field_146295_m - 40);
    }

    private int panelX() {
        return (field_146294_l - panelW()) / 2;
    }

    private int tableX() {
        // Example: panelX 10 and panelW 300 give 10 + (300 - 275) / 2 = 22.
        return panelX() + (panelW() - TABLE_W) / 2;
    }

    private int panelY() {
        return (field_146295_m - panelH()) / 2;
    }

    private int panelRight() {
        return panelX() + panelW();
    }

    private int panelBottom() {
        return panelY() + panelH();
    }

    private int listTop() {
        // 66 px leaves room for the title, subtitle, control row (y + 34) and column header (y +
        // 53).
        return panelY() + 66;
    }

    private int listBottom() {
        // The bottom 40 px of the panel hold the Close button at panelBottom - 32.
        return panelBottom() - 40;
    }

    private int pickerRowBottom() {
        // While the picker edit box is open, the last 50 px of the list belong to it. The box is
        // drawn at bottom - 46 and is 44 px tall.
        return editingPart != null && countField != null ? listBottom() - 50 : listBottom();
    }

    /**
     * GL scissor works in window pixels with the origin at the bottom left, so y is taken from the
     * window height minus the scaled bottom edge. Example with uiScale 1 and scale factor 2: x =
     * tableX * 2 and y = windowHeight - bottom * 2. Height is kept at least 1.
     */
    private void scissorStart(int top, int bottom) {
        ScaledResolution sr = new ScaledResolution(field_146297_k);
        int scale = sr.func_78325_e();
        // The list is drawn scaled by uiScale about the screen centre (as in func_73863_a), so the
        // clip box is mapped the same way before it becomes window pixels.
        float uiScale = UiUtil.uiScale();
        int x = (int) ((field_146294_l / 2f + (tableX() - field_146294_l / 2f) * uiScale) * scale);
        int y = field_146297_k.field_71440_d - (int) ((field_146295_m / 2f + (bottom - field_146295_m / 2f) * uiScale) * scale);
        int w = (int) (TABLE_W * uiScale * scale);
        int h = (int) ((bottom - top) * uiScale * scale);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, w, Math.max(1, h));
    }

    private void scissorEnd() {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Only wheel events are handled here. The raw window position is converted to GUI units, with
     * LWJGL's y counted from the bottom, and mapped through uiScale the same way as in drawing.
     */
    @Override
    public void func_146274_d() {
        super.func_146274_d();
        int dw = Mouse.getEventDWheel();
        if (dw == 0)
            return;
        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d;

        float uiScale = UiUtil.uiScale();
        if (uiScale != 1f) {
            mx = UiUtil.scaledMouseX(mx, field_146294_l, uiScale);
            my = UiUtil.scaledMouseY(my, field_146295_m, uiScale);
        }
        // Scrolling only happens while the pointer is over the list area.
        if (my < listTop() || my > listBottom())
            return;
        // A fixed 20 px per event whatever the wheel delta. A positive delta (wheel up) moves
        // toward the top.
        int step = dw > 0 ? -PART_ROW_H + 2 : PART_ROW_H - 2;
        scroll = Math.max(0, Math.min(maxScroll(), scroll + step));
    }

    /**
     * Returns the group of the first faction member that has a non-empty group, or "" when none
     * does.
     */
    private String factionGroupLabel(FactoryPart part) {
        if (part == null || part.members == null)
            return "";
        for (PartMember m : part.members) {
            if (m.isFaction && m.group != null && !m.group.isEmpty())
                return m.group;
        }
        return "";
    }

    /**
     * Must add up rows exactly as drawPartList lays them out. An expanded part with no members
     * still takes one placeholder row. Example: three parts, one expanded with two members and a
     * group label, give 3*22 + 2*20 + 14 = 120.
     */
    private int contentHeight() {
        int h = 0;
        for (FactoryPart part : parts) {
            h += PART_ROW_H;
            if (part.name != null && part.name.equals(expandedPart)) {
                h += Math.max(1, part.members.size()) * MEMBER_ROW_H;
                if (!factionGroupLabel(part).isEmpty())
                    h += GROUP_LABEL_H;
            }
        }
        return h;
    }

    /**
     * The picker counts one row per name against the area above the edit box. Example: 30 names
     * make 660 px; with 300 px visible the limit is 360.
     */
    private int maxScroll() {
        if (addPicker)
            return Math.max(0, PART_NAMES.size() * PART_ROW_H
                    - (pickerRowBottom() - listTop()));
        return Math.max(0, contentHeight() - (listBottom() - listTop()));
    }

    private void clampScroll() {
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /**
     * Scrolls down just far enough for the chosen row to end at pickerRowBottom, because opening
     * the edit box shrinks the visible area. It never scrolls up. Example: listTop 100, scroll 0,
     * index 10 and bottom 300 give rowY 320, so scroll grows by 42.
     */
    private void revealPickerRow(String partName) {
        if (partName == null)
            return;
        int bottom = pickerRowBottom();
        int idx = -1;
        for (int i = 0; i < PART_NAMES.size(); i++) {
            if (PART_NAMES.get(i).equalsIgnoreCase(partName)) {
                idx = i;
                break;
            }
        }
        if (idx < 0)
            return;
        int rowY = listTop() - scroll + idx * PART_ROW_H;
        if (rowY + PART_ROW_H > bottom) {
            scroll += rowY + PART_ROW_H - bottom;
            clampScroll();
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        try {
            // Dims the whole game view behind the panel.
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xCC000000);

            float uiScale = UiUtil.uiScale();
            // Scales about the screen centre and maps the mouse the same way, so drawInner can use
            // unscaled layout coordinates for hover tests.
            if (uiScale != 1f) {
                GL11.glPushMatrix();
                GL11.glTranslatef(field_146294_l / 2f, field_146295_m / 2f, 0f);
                GL11.glScalef(uiScale, uiScale, 1f);
                GL11.glTranslatef(-field_146294_l / 2f, -field_146295_m / 2f, 0f);
                mouseX = UiUtil.scaledMouseX(mouseX, field_146294_l, uiScale);
                mouseY = UiUtil.scaledMouseY(mouseY, field_146295_m, uiScale);
            }
            try {
                drawInner(mouseX, mouseY);
            } finally {
                // Popped in finally, so the matrix stack stays balanced even when drawInner
                // throws.
                if (uiScale != 1f)
                    GL11.glPopMatrix();
            }
        } catch (Throwable t) {
            try {
                func_146276_q_();
                func_73732_a(field_146289_q, "\u00a7cFactory parts error: " + t, field_146294_l / 2,
                        field_146295_m / 2, 0xFFFFFF);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Draws the panel chrome, the mode-dependent controls, then exactly one of loading, error,
     * picker or list, and finally the Close button.
     */
    private void drawInner(int mouseX, int mouseY) {
        int x = panelX();
        int y = panelY();
        int w = panelW();
        int h = panelH();

        UiUtil.drawRoundedRect(x + 3, y + 4, w, h, RADIUS, 0x55000000);
        UiUtil.drawRoundedRect(x, y, w, h, RADIUS, 0xFF2C2F33);
        UiUtil.drawRoundedOutline(x, y, w, h, RADIUS, 0xFF3E434B);
        UiUtil.drawRoundedRect(x + RADIUS, y, w - RADIUS * 2, 3, 2, 0xFF7289DA);
        UiUtil.drawRoundedRect(x + RADIUS - 2, y + 3, w - (RADIUS - 2) * 2, 31, 8, 0x1E7289DA);

        // The list title adds the part count, with a plural "s" for any count other than 1.
        String title = addPicker ? "\u00a77\u25c6 Add / Edit Factory Part"
                : "\u00a77\u25c6 Factory Parts"
                        + (parts.isEmpty() ? "" : " \u00a78\u00b7 " + parts.size() + " part"
                                + (parts.size() == 1 ? "" : "s"));
        func_73732_a(field_146289_q, title, x + w / 2, y + 7, 0xFFB9BBBE);

        // Group name first, then faction name, then "..." while neither is known.
        String subtitle;
        if (!groupName.isEmpty())
            subtitle = groupName;
        else if (!factionName.isEmpty())
            subtitle = factionName;
        else
            subtitle = "...";
        int tw = field_146289_q.func_78256_a(subtitle);
        float subtitleScale = 1.8f;
        int subtitleMaxW = w - 70;
        // Shrinks the 1.8 scale to fit but never below 1. Example: w 385 gives a 315 px limit; a
        // 200 px text would be 360 px at 1.8, so the scale becomes 1.575.
        if (tw * subtitleScale > subtitleMaxW) {
            subtitleScale = Math.max(1f, (float) subtitleMaxW / tw);
        }
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x + w / 2f, y + 25, 0f);
        GlStateManager.func_179152_a(subtitleScale, subtitleScale, 1.0f);
        func_73732_a(field_146289_q, subtitle, 0, -5, 0xFFFFA500);
        GlStateManager.func_179121_F();

        drawCloseButton(x + w - 26, y + 9, mouseX, mouseY);

        // Controls appear only after a load result. Their positions (x + 14, x + 124, controlsY)
        // are repeated in func_73864_a.
        if (!loading) {
            int controlsY = y + 34;
            if (addPicker) {
                drawRoundedButton(x + 14, controlsY, BTN_W + 10, BTN_H, 0xFF40444B,
                        isHover(mouseX, mouseY, x + 14, controlsY, BTN_W + 10, BTN_H),
                        "\u00a7l\u2190 Back");

                String tip = fitText("\u00a77Click a part to add or edit it", w - 92 - 16);
                func_73731_b(field_146289_q, tip, x + 92, controlsY + 5, 0xFFB9BBBE);
            } else {
                drawRoundedButton(x + 14, controlsY, 104, BTN_H, 0xFF7289DA,
                        isHover(mouseX, mouseY, x + 14, controlsY, 104, BTN_H),
                        "\u00a7l+ Add/Edit part");
                drawRoundedButton(x + 124, controlsY, BTN_W, BTN_H, 0xFF1ABC9C,
                        isHover(mouseX, mouseY, x + 124, controlsY, BTN_W, BTN_H),
                        "\u00a7lRefresh");

                String tip = refreshing ? "\u00a7eRefreshing..." : "\u00a77Click a part to expand it";
                // Right-aligned 12 px from the panel edge, using the width of the tip with its
                // colour codes removed.
                func_73731_b(field_146289_q, tip,
                        x + w - 12 - field_146289_q.func_78256_a(tip.replace("\u00a77", "").replace("\u00a7e", "")),
                        controlsY + 5, 0xFFB9BBBE);

                if (!parts.isEmpty()) {
                    int headerY = y + 53;
                    func_73731_b(field_146289_q, "\u00a78PART", tableX() + 14, headerY + 2, 0xFFB9BBBE);

                    String totalHdr = "\u00a78TOTAL";
                    int totalHdrW = field_146289_q.func_78256_a(totalHdr.replace("\u00a78", ""));
                    // Left edge of the TOTAL column, 30 px plus the column width in from the
                    // table's right edge. Headers and totals are centred within TOTAL_COL_W from
                    // here.
                    int totalColRight = tableX() + TABLE_W - 12 - 10 - 8 - TOTAL_COL_W;
                    func_73731_b(field_146289_q, totalHdr,
                            totalColRight + (TOTAL_COL_W - totalHdrW) / 2, headerY + 2, 0xFFB9BBBE);
                }
            }
        }

        int lt = listTop();
        int lb = listBottom();

        if (loading) {
            func_73732_a(field_146289_q, "\u00a77Loading...", field_146294_l / 2, lt + 20, 0xFFFFFFFF);
        } else if (!loadError.isEmpty()) {
            // A loadError equal to either of these codes, case-insensitively, gets the no-faction
            // hint instead of the raw message.
            if (com.melsalor.mcbtools.j.f.cI.equalsIgnoreCase(loadError)
                    || "NO_FACTION".equalsIgnoreCase(loadError)) {
                func_73732_a(field_146289_q, "\u00a7eNo faction on record for you yet.", field_146294_l / 2, lt + 18, 0xFFFFFFFF);
                func_73732_a(field_146289_q,
                        "\u00a77Run \u00a7f/f info \u00a77to set your faction, then reopen.",
                        field_146294_l / 2, lt + 34, 0xFFFFFFFF);
            } else {
                func_73732_a(field_146289_q, "\u00a7c" + loadError, field_146294_l / 2, lt + 20, 0xFFFFFFFF);
            }
        } else if (addPicker) {
            drawAddPicker(mouseX, mouseY, lt, lb);
        } else {
            drawPartList(mouseX, mouseY, lt, lb);
        }

        // Same rectangle as the Close hit test in func_73864_a.
        drawRoundedButton(x + w - 12 - (BTN_W + 10), panelBottom() - 32, BTN_W + 10, BTN_H + 4, 0xFF7289DA,
                isHover(mouseX, mouseY, x + w - 12 - (BTN_W + 10), panelBottom() - 32, BTN_W + 10, BTN_H + 4),
                "\u00a7lClose");
    }

    /**
     * Draws the PART_NAMES rows clipped to the area above the edit box. When a part is selected,
     * it also draws the count editor with Me/Faction toggles, Save and X.
     */
    private void drawAddPicker(int mouseX, int mouseY, int top, int bottom) {
        int pickerBottom = pickerRowBottom();
        scissorStart(top, pickerBottom);
        int rowY = top - scroll;
        for (String name : PART_NAMES) {
            // Rows wholly above the top are skipped but still advance rowY. Drawing stops after
            // the first row that starts below pickerBottom.
            if (rowY + PART_ROW_H <= top) {
                rowY += PART_ROW_H;
                continue;
            }
            if (rowY > pickerBottom)
                break;
            boolean hover = isHover(mouseX, mouseY, tableX() + 2, rowY, TABLE_W - 4, PART_ROW_H);
            boolean selected = name.equals(editingPart);
            UiUtil.drawRoundedRect(tableX() + 2, rowY, TABLE_W - 4, PART_ROW_H, 6,
                    hover ? 0xFF40444B : selected ? 0xFF39495B : 0xFF36393F);
            if (hover || selected) {
                UiUtil.drawRoundedOutline(tableX() + 2, rowY, TABLE_W - 4, PART_ROW_H, 6,
                        selected ? 0x887289DA : 0x66FFFFFF);
            }
            drawItemIcon(tableX() + 16, rowY + 3, iconFor(name));
            int myCount = myCountFor(name);
            String soloLabel = null;
            int soloColor = 0xFF43B581;
            // The selected row reads "edit" when the player already has a count for it and "add"
            // otherwise. Other rows show the player's own count when it is above 0.
            if (selected) {
                soloLabel = myCount > 0 ? "\u00a7b\u2713 edit" : "\u00a7a\u2713 add";
                soloColor = myCount > 0 ? 0xFFFAA61A : 0xFF43B581;
            } else if (myCount > 0) {
                soloLabel = "\u00a7a" + myCount;
            }
            int labelX = tableX() + 14 + 20;
            int totalColRight = tableX() + TABLE_W - 12 - 10 - 8 - TOTAL_COL_W;
            String partLabel = "\u00a7f" + fitText(name, totalColRight - 8 - labelX);
            func_73731_b(field_146289_q, partLabel, labelX, rowY + 7, 0xFFFFFFFF);
            if (soloLabel != null) {
                int soloW = field_146289_q.func_78256_a(soloLabel);
                func_73731_b(field_146289_q, soloLabel, totalColRight + (TOTAL_COL_W - soloW) / 2, rowY + 7, soloColor);
            }
            rowY += PART_ROW_H;
        }
        scissorEnd();

        if (editingPart != null && countField != null) {
            int px = panelX() + 12;
            int pw = panelW() - 24;
            int py = bottom - 46;
            UiUtil.drawRoundedRect(px, py, pw, 44, 6, 0xFF2A2D31);
            UiUtil.drawRoundedOutline(px, py, pw, 44, 6, 0x663E434B);
            int halfBtnW = 44;
            int halfBtnH = 14;
            int halfBtnY = py + 4;
            // Without the Me/Faction pair (personal mode) the prompt may use the full width.
            int promptMaxW = pw - 16 - (personal ? 0 : halfBtnW * 2 + 8 + 8);
            // An error replaces the prompt for 3 s after showError.
            boolean errorActive = fieldError != null && System.currentTimeMillis() - fieldErrorAt < 3000L;
            if (errorActive) {
                String errText = fitText(fieldError, promptMaxW);
                func_73731_b(field_146289_q, "\u00a7c" + errText, px + 8, py + 4, 0xFFF04747);
            } else {
                String promptTarget = pickerFaction && !personal
                        ? "\u00a77How many \u00a7f" + editingPart
                                + "\u00a77 for \u00a7f" + factionName + "\u00a77 (faction storage)?"
                        : "\u00a77How many \u00a7f" + editingPart + "\u00a77 do you have?";
                String promptText = fitText(promptTarget, promptMaxW);
                func_73731_b(field_146289_q, promptText, px + 8, py + 4, 0xFFB9BBBE);
            }
            if (!personal) {
                drawRoundedButton(px + pw - halfBtnW * 2 - 8, halfBtnY, halfBtnW, halfBtnH,
                        pickerFaction ? 0xFF40444B : 0xFF43B581,
                        isHover(mouseX, mouseY, px + pw - halfBtnW * 2 - 8, halfBtnY, halfBtnW, halfBtnH), "Me");
                drawRoundedButton(px + pw - halfBtnW - 4, halfBtnY, halfBtnW, halfBtnH,
                        pickerFaction ? 0xFF43B581 : 0xFF40444B,
                        isHover(mouseX, mouseY, px + pw - halfBtnW - 4, halfBtnY, halfBtnW, halfBtnH), "Faction");
            }
            // The field is moved here each frame. The click handler tests px + 8, py + 20, and
            // Save and X at px + 60 and px + 110, so those numbers must match.
            countField.field_146209_f = px + 8;
            countField.field_146210_g = py + 20;
            countField.func_146194_f();
            drawRoundedButton(px + 60, py + 18, 44, 18, 0xFF7289DA,
                    isHover(mouseX, mouseY, px + 60, py + 18, 44, 18), "Save");
            drawRoundedButton(px + 110, py + 18, 28, 18, 0xFF40444B,
                    isHover(mouseX, mouseY, px + 110, py + 18, 28, 18), "X");
        }
    }

    /**
     * Walks parts in the same order and with the same heights as contentHeight and the click
     * handler. Only rows that overlap [top, bottom] are drawn, but rowY advances for every row.
     */
    private void drawPartList(int mouseX, int mouseY, int top, int bottom) {
        if (parts.isEmpty()) {
            func_73732_a(field_146289_q,
                    "\u00a77No factory parts recorded yet - use \u00a7f+ Add/Edit part\u00a77 to add your first.",
                    tableX() + TABLE_W / 2, top + 18, 0xFFFFFFFF);
            return;
        }
        String currentUser = PlayerStore.getInstance().getMinecraftUsername();
        scissorStart(top, bottom);
        int rowY = top - scroll;
        for (FactoryPart part : parts) {
            // Unnamed parts are neither drawn nor clickable.
            if (part.name == null)
                continue;
            if (rowY + PART_ROW_H > top && rowY <= bottom) {
                boolean hover = isHover(mouseX, mouseY, tableX() + 2, rowY, TABLE_W - 4, PART_ROW_H);
                boolean expanded = part.name.equals(expandedPart);
                UiUtil.drawRoundedRect(tableX() + 2, rowY, TABLE_W - 4, PART_ROW_H, 6, hover ? 0xFF40444B : 0xFF36393F);
                if (hover || expanded) {
                    UiUtil.drawRoundedOutline(tableX() + 2, rowY, TABLE_W - 4, PART_ROW_H, 6,
                            expanded ? 0x88FAA61A : 0x887289DA);
                }
                drawItemIcon(tableX() + 16, rowY + 3, iconFor(part.name));

                String totalStr = "\u00a7l\u00a7b" + part.total;
                int totalTextW = field_146289_q.func_78256_a(totalStr);
                int nameX = tableX() + 14 + 20;
                int arrowRight = tableX() + TABLE_W - 12 - 10;
                int totalColRight = arrowRight - 8 - TOTAL_COL_W;
                // The name gets at least 40 px even if the total column leaves less.
                int nameMax = Math.max(40, totalColRight - 8 - nameX);
                String nameLabel = "\u00a7f" + fitText(part.name, nameMax);
                func_73731_b(field_146289_q, nameLabel, nameX, rowY + 7, 0xFFFFFFFF);
                func_73731_b(field_146289_q, totalStr, totalColRight + (TOTAL_COL_W - totalTextW) / 2, rowY + 7,
                        0xFFFFFFFF);
                func_73731_b(field_146289_q, "\u00a78" + (expanded ? "\u25bc" : "\u25b8"), arrowRight, rowY + 7,
                        0xFFFFFFFF);
            }
            rowY += PART_ROW_H;

            if (part.name.equals(expandedPart)) {
                String groupLbl = factionGroupLabel(part);
                if (!groupLbl.isEmpty()) {
                    if (rowY + GROUP_LABEL_H > top && rowY <= bottom) {
                        func_73731_b(field_146289_q, "\u00a7e" + fitText(groupLbl, 251), tableX() + 18 + 12, rowY + 3,
                                0xFFFAA61A);
                    }
                    rowY += GROUP_LABEL_H;
                }
                // Keeps the placeholder row's height in line with contentHeight's max(1, size).
                if (part.members.isEmpty()) {
                    if (rowY + MEMBER_ROW_H > top && rowY <= bottom) {
                        func_73731_b(field_146289_q, "\u00a78No members have this part yet.", tableX() + 18 + 16, rowY + 6,
                                0xFFFFFFFF);
                    }
                    rowY += MEMBER_ROW_H;
                } else {
                    for (PartMember m : part.members) {
                        if (rowY + MEMBER_ROW_H > top && rowY <= bottom) {
                            drawMemberRow(part, m, mouseX, mouseY, rowY, currentUser);
                        }
                        rowY += MEMBER_ROW_H;
                    }
                }
            }
        }
        scissorEnd();
    }

    /**
     * Lays out one member row left to right: name, count, -1, +1, the [set] label or the field
     * with Set, an optional Revert, then the attribution text. The x arithmetic is repeated in the
     * click handler.
     */
    private void drawMemberRow(FactoryPart part, PartMember m,
            int mouseX, int mouseY, int rowY, String currentUser) {
        boolean isFactionRow = m.isFaction;
        // The player's own row is matched by username, case-insensitively. Faction rows are never
        // treated as the player's own.
        boolean isSelf = !isFactionRow && currentUser != null && currentUser.equalsIgnoreCase(m.name);
        boolean isEditing = part.name.equals(editingPart) && editingMember != null
                && m.name.equalsIgnoreCase(editingMember);
        UiUtil.drawRoundedRect(tableX() + 10, rowY, TABLE_W - 20, MEMBER_ROW_H, 5,
                isFactionRow ? 0xFF3A332A : isSelf ? 0xFF2E3A3A : 0xFF303338);

        // Only the player's own row, last edited by a different user, offers Revert.
        boolean hasEdited = isSelf && m.editedBy != null && !m.editedBy.isEmpty()
                && !m.editedBy.equalsIgnoreCase(currentUser);
        // The pending revert is keyed by part only and expires after 10 s. After that the label
        // goes back to "Revert".
        boolean confirmingRevert = hasEdited && part.name.equals(pendingRevertPart)
                && (System.currentTimeMillis() - pendingRevertAt) <= 10000L;
        boolean fieldErrVisible = isEditing && fieldError != null
                && System.currentTimeMillis() - fieldErrorAt < 3000L;

        String countStr = "\u00a7l\u00a7b" + m.count;
        int countStrW = field_146289_q.func_78256_a(countStr);
        int nameX = tableX() + 18 + 12;
        String nameLabel = m.name;
        int countX = nameX + MEMBER_NAME_MAX + 6;
        int minusX = countX + countStrW + M_GAP;
        int plusX = minusX + M_BTN + M_GAP;
        int setBtnX = plusX + M_BTN + M_GAP;
        int confirmBtnX = setBtnX + M_SET_AREA + M_GAP;
        // Revert sits after the Set button while editing, otherwise right after the [set] area.
        int revertBtnX = (isEditing ? confirmBtnX + M_SET_BTN : setBtnX + M_SET_BTN) + M_GAP;
        // Attribution starts 6 px after the last control actually shown on the row.
        int attributionX = (isEditing ? confirmBtnX + M_SET_BTN
                : hasEdited ? revertBtnX + M_REV_BTN : setBtnX + M_SET_BTN) + 6;
        int attributionMaxW = tableX() + TABLE_W - 12 - attributionX;

        // While this row is being edited, an active error takes the place of the name.
        if (fieldErrVisible) {
            String errText = fitText(fieldError, MEMBER_NAME_MAX);
            func_73731_b(field_146289_q, "\u00a7c" + errText, nameX, rowY + 6, 0xFFF04747);
        } else {
            String displayName = "\u00a7f" + fitText(nameLabel, MEMBER_NAME_MAX);
            func_73731_b(field_146289_q, displayName, nameX, rowY + 6,
                    isFactionRow ? 0xFFFAA61A : isSelf ? 0xFF43B581 : 0xFFFFFFFF);
        }
        func_73731_b(field_146289_q, countStr, countX, rowY + 6, 0xFFFFFFFF);

        drawRoundedButton(minusX, rowY + 1, M_BTN, BTN_H, 0xFFF04747,
                isHover(mouseX, mouseY, minusX, rowY + 1, M_BTN, BTN_H), "-1");
        drawRoundedButton(plusX, rowY + 1, M_BTN, BTN_H, 0xFF43B581,
                isHover(mouseX, mouseY, plusX, rowY + 1, M_BTN, BTN_H), "+1");

        // The shared field is drawn over the [set] area of the row being edited.
        if (isEditing) {
            countField.field_146209_f = setBtnX;
            countField.field_146210_g = rowY + 2;
            countField.func_146194_f();
            drawRoundedButton(confirmBtnX, rowY + 1, M_SET_BTN, BTN_H, 0xFF7289DA,
                    isHover(mouseX, mouseY, confirmBtnX, rowY + 1, M_SET_BTN, BTN_H), "Set");
        } else {
            func_73731_b(field_146289_q, "\u00a78[set]", setBtnX + 2, rowY + 6, 0xFFB9BBBE);
        }

        if (hasEdited && !isEditing) {
            drawRoundedButton(revertBtnX, rowY + 1, M_REV_BTN, BTN_H, 0xFFFAA61A,
                    isHover(mouseX, mouseY, revertBtnX, rowY + 1, M_REV_BTN, BTN_H),
                    confirmingRevert ? "\u00a7lSure?" : "\u00a7lRevert");
        }

        String attr = "";
        if (hasEdited)
            attr += "\u00a77(edited by " + m.editedBy + ")";
        // relTime gives "" for a missing timestamp, so no separator is added then.
        String when = relTime(m.at);
        if (!when.isEmpty()) {
            attr += "\u00a78\u00b7 " + when;
        }
        if (!attr.isEmpty() && attributionMaxW > 20) {
            String attrText = fitText(attr, attributionMaxW);
            func_73731_b(field_146289_q, attrText, attributionX, rowY + 6, 0xFFB9BBBE);
        }
        // Editing another member's row shows a warning about whose subtotal is changing, when
        // there is room for it.
        if (!isSelf && !isFactionRow && isEditing && !fieldErrVisible) {
            String warnStr = "\u00a78editing " + m.name + "'s subtotal";
            if (attributionMaxW > 40) {
                String warn = fitText(warnStr, attributionMaxW);
                func_73731_b(field_146289_q, warn, attributionX, rowY + 6, 0xFFFAA61A);
            }
        }
    }

    private void drawItemIcon(int left, int top, ItemStack stack) {
        try {
            // A null stack falls back to the cached fallback icon. The colour is reset to opaque
            // white so a tint left by earlier drawing does not carry over.
            ItemStack render = stack != null ? stack : fallbackIcon();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            Minecraft.func_71410_x().func_175599_af().func_175042_a(render, left, top);
        } catch (Throwable t) {
        }
    }

    /**
     * 16 px square with a centred X. The 8 in the y offset is the font line height.
     */
    private void drawCloseButton(int x, int y, int mouseX, int mouseY) {
        int size = 16;
        UiUtil.drawRoundedRect(x, y, size, size, 4,
                isHover(mouseX, mouseY, x, y, size, size) ? 0xFF40444B : 0xFF36393F);
        int tw = field_146289_q.func_78256_a("X");
        func_73731_b(field_146289_q, "X", x + (size - tw) / 2, y + (size - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Hover lightens the fill and brightens the outline. A label wider than the button starts 3 px
     * from its left edge instead of being centred.
     */
    private void drawRoundedButton(int x, int y, int w, int h, int color, boolean hover, String label) {
        UiUtil.drawRoundedRect(x, y, w, h, 5, hover ? UiUtil.lighten(color, 35) : color);
        if (hover)
            UiUtil.drawRoundedOutline(x, y, w, h, 5, 0x88FFFFFF);
        else
            UiUtil.drawRoundedOutline(x, y, w, h, 5, 0x66000000);
        int textW = field_146289_q.func_78256_a(label);
        int textX = (w - textW) / 2;
        func_73731_b(field_146289_q, label, x + Math.max(3, textX), y + (h - 8) / 2 + 1, 0xFFFFFFFF);
    }

    /**
     * Both edges are inclusive. x = 10 and w = 16 match 10 through 26.
     */
    private boolean isHover(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    /**
     * Drops one character at a time until the text plus "..." fits. It can end as just "..." when
     * nothing fits. A null text or a non-positive width gives "".
     */
    private String fitText(String text, int maxWidth) {
        if (text == null)
            return "";
        if (maxWidth <= 0)
            return "";
        if (field_146289_q.func_78256_a(text) <= maxWidth)
            return text;
        String out = text;
        while (!out.isEmpty() && field_146289_q.func_78256_a(out + "...") > maxWidth) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "...";
    }

    /**
     * Looks up the player's count for a part, matching the part name and username without regard
     * to case. It returns the first match, or 0 when either is missing.
     */
    private int myCountFor(String partName) {
        if (partName == null)
            return 0;
        String me = PlayerStore.getInstance().getMinecraftUsername();
        if (me == null)
            return 0;
        for (FactoryPart part : parts) {
            if (part.name != null && part.name.equalsIgnoreCase(partName)) {
                for (PartMember m : part.members) {
                    if (me.equalsIgnoreCase(m.name))
                        return m.count;
                }
            }
        }
        return 0;
    }

    /**
     * Count of the first faction row in the first part whose name matches, or 0.
     */
    private int factionCountFor(String partName) {
        if (partName == null)
            return 0;
        for (FactoryPart part : parts) {
            if (part.name != null && part.name.equalsIgnoreCase(partName)) {
                for (PartMember m : part.members) {
                    if (m.isFaction)
                        return m.count;
                }
            }
        }
        return 0;
    }

    /**
     * Saves one count to the API. Negative counts become 0. Edits to another member's subtotal
     * need a confirming repeat. The player's own and faction rows are updated locally at once.
     * Every completed save ends with a reload.
     */
    private void submitCount(String partName, String targetMember, int count, boolean toFaction) {
        if (count < 0)
            count = 0;

        String me = PlayerStore.getInstance().getMinecraftUsername();
        boolean isSelf = !toFaction && me != null && me.equalsIgnoreCase(targetMember);

        // Example: +1 on another member's row holding 4 asks for 5 and only records it. A second
        // +1 within 3 s again computes 5, because that row was not changed locally, so it matches
        // and is sent.
        if (!isSelf && !toFaction) {
            // Editing someone else's subtotal needs a second identical click within 3s.
            long now = System.currentTimeMillis();
            if (!partName.equals(pendingConfirmPart)
                    || !targetMember.equals(pendingConfirmTarget)
                    || pendingConfirmCount != count
                    || now - pendingConfirmAt > 3000L) {
                pendingConfirmPart = partName;
                pendingConfirmTarget = targetMember;
                pendingConfirmCount = count;
                pendingConfirmAt = now;
                if (Minecraft.func_71410_x().field_71439_g != null) {
                    Minecraft.func_71410_x().field_71439_g.func_145747_a(new ChatComponentText(
                            "\u00a73[\u00a7bMCBTools\u00a73] \u00a7eEditing " + targetMember
                                    + "'s subtotal - click again to confirm."));
                }
                return;
            }
            pendingConfirmPart = null;
            pendingConfirmTarget = null;
        } else {
            pendingConfirmPart = null;
            pendingConfirmTarget = null;
        }
        // Only the player's own row and the faction row change locally before the save. Other
        // members' rows change only when the reload arrives.
        if (isSelf) {
            applyLocalCount(partName, targetMember, count);
        }
        if (toFaction) {
            applyLocalFactionCount(partName, targetMember, count);
        }
        fieldError = null;
        // The local change above is already applied when a repeat within 250 ms returns here
        // unsent. The reload after the first save then replaces the local list with the API's
        // data.
        String key = partName + "|" + (toFaction ? "@faction" : targetMember);
        if (key.equals(lastEditKey) && System.currentTimeMillis() - lastEditAt < 250L)
            return;
        lastEditKey = key;
        lastEditAt = System.currentTimeMillis();
        String username = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        com.melsalor.mcbtools.a.a client = MCBToolsMod.getApiClient();
        if (client == null)
            return;
        // On success or failure alike, the edit is closed, the field cleared, and the list
        // reloaded.
        client.setFactoryPart(username, clientId, partName, targetMember, count, toFaction, (ok, err) -> {
            Minecraft.func_71410_x().func_152344_a(() -> {
                if (!ok && Minecraft.func_71410_x().field_71439_g != null) {
                    Minecraft.func_71410_x().field_71439_g.func_145747_a(new ChatComponentText(
                            "\u00a73[\u00a7bMCBTools\u00a73] \u00a7cCould not save: \u00a7f"
                                    + (err != null ? err : "Unknown error")));
                }
                editingPart = null;
                editingMember = null;
                if (countField != null) {
                    countField.func_146195_b(false);
                    countField.func_146180_a("");
                }
                load();
            });
        });
    }

    /**
     * Whitespace is trimmed and negatives become 0. Text that is not a whole number gives -1,
     * which every caller treats as invalid. Example: " 12 " gives 12, "-3" gives 0, "abc" gives
     * -1.
     */
    private int parseCount(String raw) {
        if (raw == null)
            return 0;
        try {
            return Math.max(0, Integer.parseInt(raw.trim()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Adds the mod's chat prefix. Nothing is shown when no player exists.
     */
    private void tell(String msg) {
        if (Minecraft.func_71410_x().field_71439_g == null)
            return;
        Minecraft.func_71410_x().field_71439_g.func_145747_a(new ChatComponentText(
                "\u00a73[\u00a7bMCBTools\u00a73] " + msg));
    }

    /**
     * Stamps the time the draw code uses for the 3-second display window.
     */
    private void showError(String text) {
        fieldError = text;
        fieldErrorAt = System.currentTimeMillis();
    }

    /**
     * Takes epoch milliseconds. A value of 0 or less gives "". Example: 90 s ago is "1m ago", 2.5
     * h ago is "2h ago". A future time gives "just now".
     */
    private String relTime(long epoch) {
        if (epoch <= 0L)
            return "";
        long diff = System.currentTimeMillis() - epoch;
        if (diff < 60_000L)
            return "just now";
        if (diff < 3_600_000L)
            return (diff / 60_000L) + "m ago";
        if (diff < 86_400_000L)
            return (diff / 3_600_000L) + "h ago";
        return (diff / 86_400_000L) + "d ago";
    }

    /**
     * Updates every case-insensitively matching member, stamps now, and clears editedBy so Revert
     * disappears. It then recomputes the total, with negative counts counted as 0. An unknown
     * member or part is added only when the count is above 0.
     */
    private void applyLocalCount(String partName, String member, int count) {
        if (partName == null || member == null)
            return;
        for (FactoryPart part : parts) {
            if (part.name == null || !part.name.equalsIgnoreCase(partName))
                continue;
            boolean found = false;
            int newTotal = 0;
            for (PartMember m : part.members) {
                if (member.equalsIgnoreCase(m.name)) {
                    m.count = count;
                    m.at = System.currentTimeMillis();
                    m.editedBy = "";
                    found = true;
                }
                newTotal += Math.max(0, m.count);
            }
            if (!found && count > 0) {
                PartMember q = new PartMember();
                q.name = member;
                q.count = count;
                q.at = System.currentTimeMillis();
                part.members.add(q);
                newTotal += count;
            }
            part.total = newTotal;
            return;
        }
        if (count > 0) {
            FactoryPart p = new FactoryPart();
            p.name = partName;
            PartMember q = new PartMember();
            q.name = member;
            q.count = count;
            q.at = System.currentTimeMillis();
            p.members.add(q);
            p.total = count;
            parts.add(p);
        }
    }

    /**
     * Updates faction rows matching the faction name, or inserts one first in the list when none
     * matches, even with a count of 0. A new row takes its group from any existing faction row of
     * that part. A new part is only created when the count is above 0.
     */
    private void applyLocalFactionCount(String partName, String factionName, int count) {
        if (partName == null || factionName == null)
            return;
        for (FactoryPart part : parts) {
            if (part.name == null || !part.name.equalsIgnoreCase(partName))
                continue;
            boolean found = false;
            for (PartMember m : part.members) {
                if (m.isFaction && factionName.equalsIgnoreCase(m.name)) {
                    m.count = count;
                    m.at = System.currentTimeMillis();
                    found = true;
                }
            }
            if (!found) {
                PartMember q = new PartMember();
                q.name = factionName;
                q.count = count;
                q.at = System.currentTimeMillis();
                q.isFaction = true;
                q.group = factionGroupLabel(part);
                part.members.add(0, q);
            }
            int newTotal = 0;
            for (PartMember m : part.members)
                newTotal += Math.max(0, m.count);
            part.total = newTotal;
            return;
        }
        if (count > 0) {
            FactoryPart p = new FactoryPart();
            p.name = partName;
            PartMember q = new PartMember();
            q.name = factionName;
            q.count = count;
            q.at = System.currentTimeMillis();
            q.isFaction = true;
            p.members.add(q);
            p.total = count;
            parts.add(p);
        }
    }

    /**
     * Nothing changes locally. The list is reloaded after the reply whether or not it succeeded.
     */
    private void revertCount(String partName) {
        String username = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        com.melsalor.mcbtools.a.a client = MCBToolsMod.getApiClient();
        if (client == null)
            return;
        client.revertFactoryPart(username, clientId, partName, (ok, err) -> {
            Minecraft.func_71410_x().func_152344_a(() -> {
                if (!ok)
                    tell("\u00a7cCould not revert: \u00a7f" + (err != null ? err : "Unknown error"));
                load();
            });
        });
    }

    /** True when the edited row is the part's faction-storage row. */
    private boolean rowIsFaction(String partName, String member) {
        // The part name must match exactly, while the member name is compared without regard to
        // case.
        for (FactoryPart p : parts)
            if (p.name != null && p.name.equals(partName))
                for (PartMember m : p.members)
                    if (m.isFaction && m.name.equalsIgnoreCase(member))
                        return true;
        return false;
    }

    /**
     * While the field has focus it takes every key. Escape (1) cancels the edit without closing
     * the screen, and Enter (28 or numpad 156) submits.
     */
    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        if (countField != null && countField.func_146206_l()) {
            if (keyCode == 1) {
                countField.func_146195_b(false);
                editingMember = null;
                editingPart = null;
                return;
            }
            countField.func_146201_a(typedChar, keyCode);
            if (keyCode == 28 || keyCode == 156) {
                int count = parseCount(countField.func_146179_b());
                // Copied before the edit state is cleared, because submitCount and the reopen step
                // below still need them.
                String part = editingPart;
                String targetMember = editingMember;
                if (count < 0) {
                    showError("Enter a whole number, e.g. 12.");
                    if (countField != null) {
                        countField.func_146180_a("");
                        countField.func_146195_b(true);
                    }
                    return;
                }
                countField.func_146195_b(false);
                countField.func_146180_a("");
                editingPart = null;
                editingMember = null;
                // In the picker, the Me/Faction toggle decides the target; on a member row,
                // whether that row is the faction row decides it.
                boolean toFaction = addPicker ? pickerFaction : rowIsFaction(part, targetMember);
                pickerFaction = false;
                if (part != null && targetMember != null) {
                    // A faction edit from the picker is sent under the faction name rather than
                    // the player's lowercased name.
                    String actualMember = addPicker && toFaction && !factionName.isEmpty()
                            ? factionName
                            : targetMember;
                    submitCount(part, actualMember, count, toFaction);
                    // Another member's subtotal waits for a second Enter, so its edit stays open.
                    if (actualMember.equals(pendingConfirmTarget)) {
                        editingPart = part;
                        editingMember = targetMember;
                        countField.func_146180_a(String.valueOf(count));
                        countField.func_146195_b(true);
                    }
                    if (addPicker) {
                        addPicker = false;
                        scroll = 0;
                    }
                }
            }
            return;
        }
        // Escape with no focused field closes the screen.
        if (keyCode == 1)
            Minecraft.func_71410_x().func_147108_a(null);
    }

    /**
     * Handles left clicks only, with the mouse mapped for uiScale like the draw code. Both close
     * buttons work even while loading. The checks run in order, and the first hit returns.
     */
    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        if (button != 0)
            return;

        float uiScale = UiUtil.uiScale();
        if (uiScale != 1f) {
            mouseX = UiUtil.scaledMouseX(mouseX, field_146294_l, uiScale);
            mouseY = UiUtil.scaledMouseY(mouseY, field_146295_m, uiScale);
        }

        int x = panelX();
        int y = panelY();
        int x2 = panelRight();
        int y2 = panelBottom();

        if (isHover(mouseX, mouseY, x2 - 26, y + 9, 16, 16)) {
            Minecraft.func_71410_x().func_147108_a(null);
            return;
        }
        if (isHover(mouseX, mouseY, x + panelW() - 12 - (BTN_W + 10), y2 - 32, BTN_W + 10, BTN_H + 4)) {
            Minecraft.func_71410_x().func_147108_a(null);
            return;
        }
        if (loading)
            return;

        int controlsY = y + 34;
        // Picker mode tests Back first, then the edit box controls, then the picker rows.
        if (addPicker) {
            if (isHover(mouseX, mouseY, x + 14, controlsY, BTN_W + 10, BTN_H)) {
                addPicker = false;
                editingPart = null;
                if (countField != null)
                    countField.func_146195_b(false);
                scroll = 0;
                return;
            }
            if (editingPart != null) {
                int px = x + 12;
                int pw = panelW() - 24;
                int py = listBottom() - 46;
                int halfBtnW = 44;
                int halfBtnH = 14;
                int halfBtnY = py + 4;
                if (isHover(mouseX, mouseY, px + pw - halfBtnW * 2 - 8, halfBtnY, halfBtnW, halfBtnH)) {
                    pickerFaction = false;
                    if (countField != null) {
                        countField.func_146180_a(String.valueOf(myCountFor(editingPart)));
                        countField.func_146195_b(true);
                    }
                    return;
                }
                if (!personal && isHover(mouseX, mouseY, px + pw - halfBtnW - 4, halfBtnY, halfBtnW, halfBtnH)) {
                    pickerFaction = true;
                    if (countField != null) {
                        countField.func_146180_a(String.valueOf(factionCountFor(editingPart)));
                        countField.func_146195_b(true);
                    }
                    return;
                }
                // Save takes the faction name when Faction is chosen, otherwise the lowercased
                // username. An invalid number clears the field and keeps the box open.
                if (isHover(mouseX, mouseY, px + 60, py + 18, 44, 18)) {
                    int count = parseCount(countField != null ? countField.func_146179_b() : "0");
                    String target = pickerFaction && !factionName.isEmpty()
                            ? factionName
                            : PlayerStore.getInstance().getMinecraftUsername().toLowerCase();
                    if (count < 0) {
                        showError("Enter a whole number, e.g. 12.");
                        if (countField != null) {
                            countField.func_146180_a("");
                            countField.func_146195_b(true);
                        }
                        return;
                    }
                    submitCount(editingPart, target, count, pickerFaction);
                    addPicker = false;
                    editingPart = null;
                    pickerFaction = false;
                    if (countField != null)
                        countField.func_146195_b(false);
                    scroll = 0;
                    return;
                }
                if (isHover(mouseX, mouseY, px + 110, py + 18, 28, 18)) {
                    editingPart = null;
                    if (countField != null)
                        countField.func_146195_b(false);
                    return;
                }
                if (isHover(mouseX, mouseY, px + 8, py + 20, 46, 14)) {
                    if (countField != null)
                        countField.func_146195_b(true);
                    return;
                }
                // Other clicks inside the edit box are swallowed, so they cannot select a picker
                // row partly hidden underneath it.
                if (isHover(mouseX, mouseY, px, py, pw, 44))
                    return;
            }

            // Same skip-and-stop walk as drawAddPicker, so a click selects exactly the row drawn
            // there.
            int pickerBottom = pickerRowBottom();
            int rowY = listTop() - scroll;
            for (String name : PART_NAMES) {
                if (rowY + PART_ROW_H <= listTop()) {
                    rowY += PART_ROW_H;
                    continue;
                }
                if (rowY > pickerBottom)
                    break;
                if (isHover(mouseX, mouseY, tableX() + 2, rowY, TABLE_W - 4, PART_ROW_H)) {
                    editingPart = name;
                    editingMember = PlayerStore.getInstance().getMinecraftUsername().toLowerCase();
                    if (countField != null) {
                        // The field is prefilled from whichever target the Me/Faction toggle
                        // currently shows.
                        int prefill = pickerFaction ? factionCountFor(name) : myCountFor(name);
                        countField.func_146180_a(String.valueOf(prefill));
                        countField.func_146195_b(true);
                    }
                    revealPickerRow(name);
                    return;
                }
                rowY += PART_ROW_H;
            }
            return;
        }

        if (isHover(mouseX, mouseY, x + 14, controlsY, 104, BTN_H)) {
            addPicker = true;
            scroll = 0;
            return;
        }
        if (isHover(mouseX, mouseY, x + 124, controlsY, BTN_W, BTN_H)) {
            refreshing = true;
            load();
            return;
        }

        // Rows take clicks only inside the list area they are drawn (clipped) in.
        if (mouseY < listTop() || mouseY > listBottom())
            return;
        String currentUser = PlayerStore.getInstance().getMinecraftUsername();
        // Walks parts with the same heights as drawPartList. A click on a part row toggles its
        // expansion and clamps scroll, since content height changes.
        int rowY = listTop() - scroll;
        for (FactoryPart part : parts) {
            if (part.name == null)
                continue;
            if (isHover(mouseX, mouseY, tableX() + 2, rowY, TABLE_W - 4, PART_ROW_H)) {
                expandedPart = part.name.equals(expandedPart) ? null : part.name;
                clampScroll();
                return;
            }
            rowY += PART_ROW_H;
            if (part.name.equals(expandedPart)) {
                if (!factionGroupLabel(part).isEmpty())
                    rowY += GROUP_LABEL_H;
                if (part.members.isEmpty()) {
                    rowY += MEMBER_ROW_H;
                } else {
                    for (PartMember m : part.members) {
                        boolean isFaction = m.isFaction;
                        boolean isSelf = !isFaction && currentUser != null
                                && currentUser.equalsIgnoreCase(m.name);
                        boolean isEditing = part.name.equals(editingPart)
                                && editingMember != null && m.name.equalsIgnoreCase(editingMember);
                        boolean hasEdited = isSelf && m.editedBy != null && !m.editedBy.isEmpty()
                                && !m.editedBy.equalsIgnoreCase(currentUser);

                        // Repeats drawMemberRow's x arithmetic. Both must change together, or the
                        // buttons and their hit areas drift apart.
                        String countStr = "\u00a7l\u00a7b" + m.count;
                        int countStrW = field_146289_q.func_78256_a(countStr);
                        int nameX = tableX() + 18 + 12;
                        int countX = nameX + MEMBER_NAME_MAX + 6;
                        int minusX = countX + countStrW + M_GAP;
                        int plusX = minusX + M_BTN + M_GAP;
                        int setBtnX = plusX + M_BTN + M_GAP;
                        int confirmBtnX = setBtnX + M_SET_AREA + M_GAP;
                        int revertBtnX = (isEditing ? confirmBtnX + M_SET_BTN : setBtnX + M_SET_BTN) + M_GAP;

                        // Revert is tried before -1, +1 and set. The first click arms it; a second
                        // click on the same part within 10 s sends it.
                        if (hasEdited && !isEditing && isHover(mouseX, mouseY, revertBtnX, rowY + 1, M_REV_BTN, BTN_H)) {
                            boolean confirming = part.name.equals(pendingRevertPart)
                                    && (System.currentTimeMillis() - pendingRevertAt) <= 10000L;
                            if (confirming) {
                                pendingRevertPart = null;
                                revertCount(part.name);
                            } else {
                                pendingRevertPart = part.name;
                                pendingRevertAt = System.currentTimeMillis();
                                tell("\u00a7eClick Revert again to confirm.");
                            }
                            return;
                        }
                        if (isHover(mouseX, mouseY, minusX, rowY + 1, M_BTN, BTN_H)) {
                            // -1 stops at 0.
                            int newCount = Math.max(0, m.count - 1);
                            submitCount(part.name, m.name, newCount, isFaction);
                            return;
                        }
                        if (isHover(mouseX, mouseY, plusX, rowY + 1, M_BTN, BTN_H)) {
                            int newCount = m.count + 1;
                            submitCount(part.name, m.name, newCount, isFaction);
                            return;
                        }
                        // While editing the "Set" button confirms; otherwise the "[set]" label starts editing.
                        if (isHover(mouseX, mouseY, isEditing ? confirmBtnX : setBtnX, rowY + 1,
                                isEditing ? M_SET_BTN : M_SET_AREA, BTN_H)) {
                            // On the row being edited this confirms the typed count. An invalid
                            // entry restores the row's current count. On other rows it starts
                            // editing with the current count.
                            if (part.name.equals(editingPart) && editingMember != null
                                    && m.name.equalsIgnoreCase(editingMember) && countField != null) {
                                int count = parseCount(countField.func_146179_b());
                                if (count < 0) {
                                    showError("Enter a whole number, e.g. 12.");
                                    if (countField != null) {
                                        countField.func_146180_a(String.valueOf(m.count));
                                        countField.func_146195_b(true);
                                    }
                                    return;
                                }
                                submitCount(part.name, m.name, count, isFaction);
                            } else {
                                editingPart = part.name;
                                editingMember = m.name;
                                if (countField != null) {
                                    countField.func_146180_a(String.valueOf(m.count));
                                    countField.func_146195_b(true);
                                }
                            }
                            return;
                        }
                        // While a row is being edited, its set-area hit test above covers the Set
                        // button, so a click on the field itself lands here and refocuses it.
                        if (isHover(mouseX, mouseY, setBtnX, rowY + 2, M_SET_AREA, 14)
                                && part.name.equals(editingPart) && editingMember != null
                                && m.name.equalsIgnoreCase(editingMember)) {
                            if (countField != null)
                                countField.func_146195_b(true);
                            return;
                        }
                        rowY += MEMBER_ROW_H;
                    }
                }
            }
        }
    }

    @Override
    public boolean func_73868_f() {
        // Returning false means the game does not pause while this screen is open.
        return false;
    }
}

package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.a.a.FactoryProfitRow;
import com.melsalor.mcbtools.h.PlayerStore;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public class FactoryProfitScreen
    extends GuiScreen
{
    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    public static final String[] FACTORY_ORDER = {
        "Reactor", "Iron", "Ammo", "Oil", "Solar", "Concrete", "Lumber", "WindFarm", "Mill"
    };

    public static final Map<String, String> FACTORY_LABELS =
        new HashMap<String, String>();
    public static final Map<String, Integer> FACTORY_DAILY =
        new HashMap<String, Integer>();
    public static final Map<String, Integer> FACTORY_COLOURS;

    private static final Map<String, ItemStack> ICON_CACHE =
        new ConcurrentHashMap<String, ItemStack>();

    static
    {
        FACTORY_LABELS.put("Reactor",  "Nuclear Reactor");
        FACTORY_LABELS.put("Iron",     "Iron Refinery");
        FACTORY_LABELS.put("Ammo",     "Ammo");
        FACTORY_LABELS.put("Oil",      "Oil");
        FACTORY_LABELS.put("Solar",    "Solar Plant");
        FACTORY_LABELS.put("Concrete", "Concrete");
        FACTORY_LABELS.put("Lumber",   "Lumber");
        FACTORY_LABELS.put("WindFarm", "Wind Farm");
        FACTORY_LABELS.put("Mill",     "Mill");

        FACTORY_DAILY.put("Reactor",  8640);
        FACTORY_DAILY.put("Iron",     5640);
        FACTORY_DAILY.put("Ammo",     4594);
        FACTORY_DAILY.put("Oil",      3840);
        FACTORY_DAILY.put("Solar",    2160);
        FACTORY_DAILY.put("Concrete", 1920);
        FACTORY_DAILY.put("Lumber",   1848);
        FACTORY_DAILY.put("WindFarm", 1440);
        FACTORY_DAILY.put("Mill",     1200);

        FACTORY_COLOURS = new HashMap<String, Integer>();
        FACTORY_COLOURS.put("Reactor",  0xFFFF6B6B);
        FACTORY_COLOURS.put("Iron",     0xFFA9BCCD);
        FACTORY_COLOURS.put("Ammo",     0xFFE0A63C);
        FACTORY_COLOURS.put("Oil",      0xFFB0BEC5);
        FACTORY_COLOURS.put("Solar",     0xFF63C0F0);
        FACTORY_COLOURS.put("Concrete",  0xFF7FB58F);
        FACTORY_COLOURS.put("Lumber",    0xFFC8A28C);
        FACTORY_COLOURS.put("WindFarm",  0xFFFF6F6F);
        FACTORY_COLOURS.put("Mill",      0xFFE3C37A);
    }

    private static final int RADIUS = 10;
    private static final int ROW_H = 30;
    private static final int PICKER_ROW_H = 24;
    private static final int TABLE_W = 300;
    private static final int TOTAL_COL_W = 42;
    private static final int OVERCHARGE_MULTIPLIER = 3;
    private static final int BTN_H = 18;
    
    private boolean loading = true;
    private String loadError = "";
    private String factionName = "";
    private final List<FactoryProfitRow> rows =
        new ArrayList<FactoryProfitRow>();
    private int scroll = 0;

    // Whether we're showing the "+" picker view or the active row list
    private boolean addPicker = false;

    // Which factory is being added (after picking from the list); null = nothing selected
    private String editingFactory = null;

    // Current % being configured in the efficiency picker
    private int pickEfficiency = 100;

    // Quantity text box for the inline add panel
    private GuiTextField qtyField = null;
    private String fieldError = null;
    private long fieldErrorAt = 0L;

    private int loadSeq = 0;
    private boolean refreshing = false;
    
    private static volatile boolean pendingOpenGui = false;
    private static volatile long pendingOpenAt = 0L;
    private static final long PENDING_OPEN_TIMEOUT_MS = 3000L;

    public static void requestOpenGui()
    {
        pendingOpenGui = true;
        pendingOpenAt = 0L;
        com.melsalor.mcbtools.d.ServerChatTracker.forceOwnFactionInfo(() ->
        {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc != null && mc.field_71462_r instanceof FactoryProfitScreen)
            {
                FactoryProfitScreen s = (FactoryProfitScreen) mc.field_71462_r;
                s.refreshing = true;
                s.load(s.factionName);
            }
        });
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;
        if (!MCBToolsMod.isPublicAccess()) return;

        if (!pendingOpenGui)
        {
            if (pendingOpenAt != 0L && System.currentTimeMillis() - pendingOpenAt > PENDING_OPEN_TIMEOUT_MS)
            {
                pendingOpenAt = 0L;
                pendingOpenGui = true;
            }
            else
            {
                return;
            }
        }

        pendingOpenGui = false;
        pendingOpenAt = 0L;
        
        try
        {
            Minecraft.func_71410_x().func_147108_a(new FactoryProfitScreen());
        }
        catch (Throwable t)
        {
            LOGGER.error("Failed to open the factory profit menu", t);
        }
    }

    @Override
    public void func_73866_w_()
    {
        qtyField = new GuiTextField(0, field_146289_q, 0, 0, 34, 14);
        qtyField.func_146203_f(3); // max 3 chars (qty 1-100)
        qtyField.func_146205_d(true);
        resetView();
    }

    private void resetView()
    {
        loading = true;
        loadError = "";
        rows.clear();
        addPicker = false;
        editingFactory = null;
        pickEfficiency = 100;
        fieldError = null;
        refreshing = false;
        scroll = 0;
        load();
    }

    private void load()
    {
        load(null);
    }

    private void load(String requestedFaction)
    {
        final String user = PlayerStore.getInstance().getMinecraftUsername();
        final String clientId = PlayerStore.getInstance().getClientId();
        final int seq = ++loadSeq;
        
        com.melsalor.mcbtools.a.a client = MCBToolsMod.getApiClient();
        if (client == null)
        {
            loading = false;
            loadError = "API not available";
            return;
        }

        client.getFactoryProfits(user, clientId, (success, err, result) ->
            Minecraft.func_71410_x().func_152344_a(() ->
            {
                if (seq != loadSeq) return; // stale result from a superseded request
                refreshing = false;
                loading = false;
                if (success && result != null)
                {
                    boolean factionChanged = requestedFaction != null
                        && !requestedFaction.isEmpty()
                        && !requestedFaction.equalsIgnoreCase(
                            result.faction == null ? "" : result.faction);
                    factionName = result.faction == null ? "" : result.faction;
                    rows.clear();
                    if (result.rows != null)
                    {
                        for (FactoryProfitRow r : result.rows)
                        {
                            if (r == null) continue;
                            rows.add(r);
                        }
                    }
                    mergeRows();
                    loadError = "";
                    if (factionChanged)
                    {
                        addPicker = false;
                        editingFactory = null;
                        pickEfficiency = 100;
                        scroll = 0;
                    }
                }
                else
                {
                    loadError = err != null ? err : "Failed to load";
                }
            }));
    }

    private void mergeRows()
    {
        Map<String, FactoryProfitRow> byKey =
            new LinkedHashMap<String, FactoryProfitRow>();
        for (FactoryProfitRow r : rows)
        {
            if (r.factory == null || r.factory.isEmpty()) continue;
            String key = r.factory + "\u0000" + r.efficiency;
            FactoryProfitRow existing = byKey.get(key);
            if (existing == null)
            {
                FactoryProfitRow c = new FactoryProfitRow();
                c.factory = r.factory;
                c.efficiency = normalizeEff(r.efficiency);
                c.quantity = clampQty(r.quantity);
                byKey.put(key, c);
            }
            else
            {
                existing.quantity = Math.min(100, existing.quantity + clampQty(r.quantity));
            }
        }
        rows.clear();
        rows.addAll(byKey.values());
        sortRows();
    }

    private void sortRows()
    {
        final Map<String, Integer> order = new HashMap<String, Integer>();
        for (int i = 0; i < FACTORY_ORDER.length; i++) order.put(FACTORY_ORDER[i], i);
        rows.sort((a, b) ->
        {
            int daily1 = dailyFor(a.factory, a.efficiency, a.quantity);
            int daily2 = dailyFor(b.factory, b.efficiency, b.quantity);
            if (daily1 != daily2) return Integer.compare(daily2, daily1);
            int o1 = order.containsKey(a.factory) ? order.get(a.factory) : 99;
            int o2 = order.containsKey(b.factory) ? order.get(b.factory) : 99;
            if (o1 != o2) return Integer.compare(o1, o2);
            return Integer.compare(a.efficiency, b.efficiency);
        });
    }

    private static int normalizeEff(int percent)
    {
        int p = Math.max(100, Math.min(300, percent));
        return (int) Math.round(p / 10.0) * 10;
    }

    private static int clampQty(int qty)
    {
        return Math.max(1, Math.min(100, qty));
    }

    private static int dailyFor(String factory, int efficiency, int quantity)
    {
        int base = FACTORY_DAILY.containsKey(factory) ? FACTORY_DAILY.get(factory) : 0;
        return (int) Math.round(base * (efficiency / 100.0) * quantity);
    }

    private static int overchargeFor(String factory, int efficiency, int quantity)
    {
        return dailyFor(factory, efficiency, quantity) * OVERCHARGE_MULTIPLIER;
    }

    private int panelW() { return Math.min(385, field_146294_l - 20); }
    private int panelH() { return Math.min(460, field_146295_m - 40); }
    private int panelX() { return (field_146294_l - panelW()) / 2; }
    private int panelY() { return (field_146295_m - panelH()) / 2; }
    private int panelRight() { return panelX() + panelW(); }
    private int panelBottom() { return panelY() + panelH(); }
    private int tableX() { return panelX() + (panelW() - TABLE_W) / 2; }

    private int listTop() { return panelY() + 66; }

    private int totalsTop() { return panelBottom() - 76; }

    private int listBottom() { return totalsTop() - 2; }

    private int totalsValueRight() { return tableX() + TABLE_W - 14; }

    private int dayRight() { return tableX() + 104; }

    private int ocRight() { return tableX() + 232; }

    private int controlsLeft() { return tableX() + 246; }

    private int pickerRowBottom()
    {
        return editingFactory != null ? (listBottom() - 50) : listBottom();
    }


    private int maxScroll()
    {
        if (addPicker)
        {
            return Math.max(0, FACTORY_ORDER.length * PICKER_ROW_H - (pickerRowBottom() - listTop()));
        }
        int total = rows.size() * ROW_H;
        return Math.max(0, total - (listBottom() - listTop()));
    }

    private void clampScroll()
    {
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private void revealPickerRow(String factory)
    {
        if (factory == null) return;
        int bottom = pickerRowBottom();
        for (int i = 0; i < FACTORY_ORDER.length; i++)
        {
            if (!FACTORY_ORDER[i].equalsIgnoreCase(factory)) continue;
            int rowY = listTop() - scroll + i * PICKER_ROW_H;
            if (rowY + PICKER_ROW_H > bottom)
            {
                scroll += (rowY + PICKER_ROW_H) - bottom;
                clampScroll();
            }
            return;
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks)
    {
        try
        {
            func_73734_a(0, 0, field_146294_l, field_146295_m, 0xCC000000);

            float s = UiUtil.uiScale();
            if (s == 1.0f)
            {
                drawInner(mouseX, mouseY);
                return;
            }

            GL11.glPushMatrix();
            GL11.glTranslatef(field_146294_l / 2f, field_146295_m / 2f, 0);
            GL11.glScalef(s, s, 1f);
            GL11.glTranslatef(-field_146294_l / 2f, -field_146295_m / 2f, 0);
            int smx = UiUtil.scaledMouseX(mouseX, field_146294_l, s);
            int smy = UiUtil.scaledMouseY(mouseY, field_146295_m, s);
            try
            {
                drawInner(smx, smy);
            }
            finally
            {
                GL11.glPopMatrix();
            }
        }
        catch (Throwable t)
        {
            try
            {
                func_146276_q_();
                func_73732_a(field_146289_q, "\u00A7cFactory profit error: " + t, field_146294_l / 2, field_146295_m / 2, 0xFFFFFF);
            }
            catch (Throwable ignore) { }
        }
    }

    private void drawInner(int mouseX, int mouseY)
    {
        int W = panelW();
        int H = panelH();
        int X = panelX();
        int Y = panelY();

        UiUtil.drawRoundedRect(X + 3, Y + 4, W, H, RADIUS, 0x55000000);
        UiUtil.drawRoundedRect(X, Y, W, H, RADIUS, 0xFF2C2F33);
        UiUtil.drawRoundedOutline(X, Y, W, H, RADIUS, 0xFF3E434B);


        UiUtil.drawRoundedRect(X + RADIUS, Y, W - RADIUS * 2, 3, 2, 0xFF7289DA);
        UiUtil.drawRoundedRect(X + RADIUS - 2, Y + 3, W - (RADIUS - 2) * 2, 31, 8, 0x1E7289DA);

        String title = addPicker
            ? "\u00A77\u25C6 Add Factories"
            : "\u00A77\u25C6 Factory Profit"
              + (rows.isEmpty()
                 ? ""
                 : " \u00A78\u00B7 " + rows.size() + " factor" + (rows.size() == 1 ? "y" : "ies"));
        func_73732_a(field_146289_q, title, X + W / 2, Y + 7, 0xFFB9BBBE);

        String nameOut = factionName.isEmpty() ? "..." : factionName;
        int nw = field_146289_q.func_78256_a(nameOut);
        float ns = 1.8f;
        int maxNW = W - 70;
        if (nw * ns > maxNW) ns = Math.max(1f, (float) maxNW / nw);
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(X + W / 2.0f, Y + 25, 0);
        GlStateManager.func_179152_a(ns, ns, 1f);
        func_73732_a(field_146289_q, nameOut, 0, -5, 0xFFFFA500);
        GlStateManager.func_179121_F();

        drawCloseButton(X + W - 26, Y + 9, mouseX, mouseY);

        if (!loading)
        {
            int btnY = Y + 34;
            if (addPicker)
            {
                drawRoundedButton(X + 14, btnY, 70, BTN_H,
                    0xFF40444B, isHover(mouseX, mouseY, X + 14, btnY, 70, BTN_H), "\u00A7l\u2190 Back");
                func_73731_b(field_146289_q,
                    fitText("\u00A77Click a factory to add it", W - 92 - 16), X + 92, btnY + 5, 0xFFB9BBBE);
            }
            else
            {
                drawRoundedButton(X + 14, btnY, 104, BTN_H,
                    0xFF7289DA, isHover(mouseX, mouseY, X + 14, btnY, 104, BTN_H), "\u00A7l+ Add Factories");
                drawRoundedButton(X + 124, btnY, 60, BTN_H,
                    0xFF1ABC9C, isHover(mouseX, mouseY, X + 124, btnY, 60, BTN_H), "\u00A7lRefresh");
                String hint = refreshing ? "\u00A7eRefreshing..." : "\u00A77Change quantity with - / +";
                func_73731_b(field_146289_q, hint,
                    X + W - 12 - field_146289_q.func_78256_a(hint.replace("\u00A77", "").replace("\u00A7e", "")),
                    btnY + 5, 0xFFB9BBBE);

                if (!rows.isEmpty())
                {
                    int headerY = Y + 53;
                    func_73731_b(field_146289_q, "\u00A78FACTORY", tableX() + 34, headerY + 2, 0xFFB9BBBE);
                    int dayR = dayRight();
                    int ocR = ocRight();
                    drawRight("\u00A78DAY", dayR, headerY + 2);
                    drawRight("\u00A78OVERCHARGE", ocR, headerY + 2);
                    UiUtil.drawLine(tableX() + 2, headerY + 12, tableX() + TABLE_W - 2, headerY + 12, 0x333E434B);
                }
            }
        }

        int listTop = listTop();
        int listBottom = listBottom();

        if (loading)
        {
            func_73732_a(field_146289_q, "\u00A77Loading...", field_146294_l / 2, listTop + 20, 0xFFFFFFFF);
        }
        else if (!loadError.isEmpty())
        {
            func_73732_a(field_146289_q, "\u00A7c" + loadError, field_146294_l / 2, listTop + 20, 0xFFFFFFFF);
            func_73732_a(field_146289_q, "\u00A77Press Esc to close.", field_146294_l / 2, listTop + 36, 0xFFFFFFFF);
        }
        else if (factionName.isEmpty())
        {
            func_73732_a(field_146289_q, "\u00A7eNo faction on record for you yet.", field_146294_l / 2, listTop + 18, 0xFFFFFFFF);
            func_73732_a(field_146289_q, "\u00A77Run \u00A7f/f info \u00A77to set your faction, then reopen.", field_146294_l / 2, listTop + 34, 0xFFFFFFFF);
            func_73732_a(field_146289_q, "\u00A77Factory Profit is shared with your faction.", field_146294_l / 2, listTop + 50, 0xFFFFFFFF);
        }
        else if (addPicker)
        {
            drawAddPicker(mouseX, mouseY, listTop, listBottom);
        }
        else
        {
            drawRowList(mouseX, mouseY, listTop, listBottom);
            drawTotals(totalsTop());
        }

        drawRoundedButton(X + W - 12 - 70, panelBottom() - 32, 70, 22,
            0xFF7289DA, isHover(mouseX, mouseY, X + W - 12 - 70, panelBottom() - 32, 70, 22), "\u00A7lClose");
    }

    private void drawAddPicker(int mouseX, int mouseY, int listTop, int listBottom)
    {
        int W = panelW();
        int X = panelX();
        int pickBottom = pickerRowBottom();
        int rowY = listTop - scroll;
        for (String f : FACTORY_ORDER)
        {
            if (rowY + PICKER_ROW_H <= listTop) { rowY += PICKER_ROW_H; continue; }
            if (rowY > pickBottom) break;

            String label = FACTORY_LABELS.containsKey(f) ? FACTORY_LABELS.get(f) : f;
            boolean hover = isHover(mouseX, mouseY, tableX() + 2, rowY, TABLE_W - 4, PICKER_ROW_H);
            boolean isEditing = f.equals(editingFactory);

            int rowBg = hover ? 0xFF40444B : (isEditing ? 0xFF39495B : 0xFF36393F);
            UiUtil.drawRoundedRect(tableX() + 2, rowY, TABLE_W - 4, PICKER_ROW_H, 6, rowBg);
            if (hover || isEditing)
                UiUtil.drawRoundedOutline(tableX() + 2, rowY, TABLE_W - 4, PICKER_ROW_H, 6,
                    isEditing ? 0x887289DA : 0x66FFFFFF);

            int acc = factoryColour(f);
            UiUtil.drawRoundedRect(tableX() + 5, rowY + 3, 3, PICKER_ROW_H - 6, 1, acc);
            drawItemIcon(tableX() + 16, rowY + 3, iconFor(f));

            int labelX = tableX() + 34;
            int dCol = tableX() + TABLE_W - 12 - 10 - 8 - TOTAL_COL_W;
            int maxLabel = dCol - 8 - labelX;
            func_73731_b(field_146289_q, fitText(label, maxLabel), labelX, rowY + 7, factoryColour(f));

            String avail = isEditing ? "\u00A7a\u2713 add"
                : "$" + (FACTORY_DAILY.containsKey(f) ? FACTORY_DAILY.get(f) : 0);
            int aw = field_146289_q.func_78256_a(avail);
            func_73731_b(field_146289_q, avail, dCol + (TOTAL_COL_W - aw) / 2, rowY + 7, isEditing ? 0xFF43B581 : 0xFFB9BBBE);

            rowY += PICKER_ROW_H;
        }

        if (editingFactory != null)
        {
            String factoryLabel = FACTORY_LABELS.containsKey(editingFactory) ? FACTORY_LABELS.get(editingFactory) : editingFactory;

            int inputX = X + 12;
            int inputY = listBottom - 46;
            int inputW = W - 24;
            int inputH = 44;

            UiUtil.drawRoundedRect(inputX, inputY, inputW, inputH, 6, 0xFF2A2D31);
            UiUtil.drawRoundedOutline(inputX, inputY, inputW, inputH, 6, 0x663E434B);

            boolean hasError = fieldError != null && (System.currentTimeMillis() - fieldErrorAt < 3000);
            if (hasError)
            {
                func_73731_b(field_146289_q, "\u00A7c" + fitText(fieldError, inputW - 16),
                    inputX + 8, inputY + 4, 0xFFF04747);
            }
            else
            {
                String prompt = "\u00A77How many \u00A7f" + factoryLabel + "\u00A77 at \u00A7f" + pickEfficiency + "%\u00A77?";
                func_73731_b(field_146289_q, fitText(prompt, inputW - 16), inputX + 8, inputY + 4, 0xFFB9BBBE);
            }

            qtyField.field_146209_f = inputX + 8;
            qtyField.field_146210_g = inputY + 20;
            qtyField.func_146194_f();
            func_73731_b(field_146289_q, "\u00A77qty", inputX + 46, inputY + 24, 0xFFB9BBBE);

            drawRoundedButton(inputX + 78, inputY + 18, 16, 18,
                0xFF5B6EAE, isHover(mouseX, mouseY, inputX + 78, inputY + 18, 16, 18), "-");

            int effColor = pickEfficiency >= 300 ? 0xFFE3C37A : 0xFFFFFFFF;
            func_73731_b(field_146289_q, "\u00A7f" + pickEfficiency + "%", inputX + 98, inputY + 24, effColor);

            drawRoundedButton(inputX + 138, inputY + 18, 16, 18,
                0xFF43B581, isHover(mouseX, mouseY, inputX + 138, inputY + 18, 16, 18), "+");

            boolean atMax = pickEfficiency >= 300;
            drawRoundedButton(inputX + 160, inputY + 18, 44, 18,
                atMax ? 0xFFB7791F : 0xFF8A6D00,
                isHover(mouseX, mouseY, inputX + 160, inputY + 18, 44, 18),
                atMax ? "\u00A7lMAX\u00A7a\u2713" : "\u00A7lMAX");

            drawRoundedButton(inputX + 210, inputY + 18, 56, 18,
                0xFF7289DA, isHover(mouseX, mouseY, inputX + 210, inputY + 18, 56, 18), "\u00A7lAdd");

            drawRoundedButton(inputX + 270, inputY + 18, 28, 18,
                0xFF40444B, isHover(mouseX, mouseY, inputX + 270, inputY + 18, 28, 18), "X");
        }
    }

    private void scissorStart()
    {
        int scale = new ScaledResolution(field_146297_k).func_78325_e();
        // The list is drawn scaled by uiScale about the screen centre (as in func_73863_a), so the
        // clip box is mapped the same way before it becomes window pixels.
        float s = UiUtil.uiScale();
        int sx = (int) ((field_146294_l / 2f + (tableX() - field_146294_l / 2f) * s) * scale);
        int sy = field_146297_k.field_71440_d - (int) ((field_146295_m / 2f + (listBottom() - field_146295_m / 2f) * s) * scale);
        int sw = (int) (TABLE_W * s * scale);
        int sh = (int) ((listBottom() - listTop()) * s * scale);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(sx, sy, sw, Math.max(1, sh));
    }

    private void scissorEnd()
    {
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }


    private void drawRowList(int mouseX, int mouseY, int listTop, int listBottom)
    {
        if (rows.isEmpty())
        {
            func_73732_a(field_146289_q,
                "\u00A77No factories added yet - use \u00A7f+ Add Factories\u00A77 to add your first.",
                tableX() + TABLE_W / 2, listTop + 18, 0xFFFFFFFF);
            return;
        }

        int dCol = dayRight();
        int oCol = ocRight();
        int cX = controlsLeft();

        scissorStart();
        try
        {
            int rowY = listTop - scroll;
            for (int i = 0; i < rows.size(); i++)
            {
                if (rowY + ROW_H <= listTop) { rowY += ROW_H; continue; }
                if (rowY > listBottom) break;

                FactoryProfitRow row = rows.get(i);
                String f = row.factory;
                String label = FACTORY_LABELS.containsKey(f) ? FACTORY_LABELS.get(f) : f;
                int day = dailyFor(f, row.efficiency, row.quantity);
                int over = overchargeFor(f, row.efficiency, row.quantity);
                int acc = factoryColour(f);

                boolean hover = isHover(mouseX, mouseY, tableX() + 2, rowY, TABLE_W - 4, ROW_H);
                int bg = hover ? 0xFF40444B : (i % 2 == 0 ? 0xFF36393F : 0xFF32353B);
                UiUtil.drawRoundedRect(tableX() + 2, rowY, TABLE_W - 4, ROW_H, 6, bg);
                if (hover) UiUtil.drawRoundedOutline(tableX() + 2, rowY, TABLE_W - 4, ROW_H, 6, 0x887289DA);

                UiUtil.drawRoundedRect(tableX() + 5, rowY + 4, 3, ROW_H - 8, 1, acc);

                drawItemIcon(tableX() + 14, rowY + 5, iconFor(f));

                String qtyTag = (row.quantity > 1 ? " \u00A77x" + row.quantity : "")
                    + " \u00A77\u00B7 " + row.efficiency + "%";
                int nx = tableX() + 34;
                int nameMax = Math.max(0, cX - 6 - nx - field_146289_q.func_78256_a(qtyTag));
                String nameShown = fitText(label, nameMax);
                func_73731_b(field_146289_q, nameShown, nx, rowY + 5, acc);
                func_73731_b(field_146289_q, qtyTag,
                    nx + field_146289_q.func_78256_a(nameShown), rowY + 5, 0xFFFFFFFF);

                int gap = 8;
                int dayW = dCol - (tableX() + 2);
                int ocW = oCol - dCol - gap;

                drawRight(fitText("\u00A7f$" + fmt(day) + "\u00A77/day", dayW), dCol, rowY + 18);
                drawRight(fitText("\u00A76overcharge\u00A77 \u00A7f$" + fmt(over), ocW), oCol, rowY + 18);

                drawRoundedButton(cX, rowY + 8, 14, 14, 0xFF5B6EAE,
                    isHover(mouseX, mouseY, cX, rowY + 8, 14, 14), "-");
                drawRoundedButton(cX + 16, rowY + 8, 14, 14, 0xFF43B581,
                    isHover(mouseX, mouseY, cX + 16, rowY + 8, 14, 14), "+");
                drawRoundedButton(cX + 32, rowY + 8, 14, 14, 0xFFF04747,
                    isHover(mouseX, mouseY, cX + 32, rowY + 8, 14, 14), "X");

                rowY += ROW_H;
            }
        }
        finally
        {
            scissorEnd();
        }
    }

    private void drawTotals(int top)
    {
        int dTotal = 0;
        int oTotal = 0;
        for (FactoryProfitRow row : rows)
        {
            dTotal += dailyFor(row.factory, row.efficiency, row.quantity);
            oTotal += overchargeFor(row.factory, row.efficiency, row.quantity);
        }
        int h = 30;
        UiUtil.drawRoundedRect(tableX() + 2, top, TABLE_W - 4, h, 8, 0xFF232F2B);
        UiUtil.drawRoundedOutline(tableX() + 2, top, TABLE_W - 4, h, 8, 0x6643B581);
        UiUtil.drawLine(tableX() + 12, top + 14, tableX() + TABLE_W - 12, top + 14, 0x3343B581);
        int rightEdge = totalsValueRight();
        func_73731_b(field_146289_q, "\u00A7lTotal / day", tableX() + 16, top + 5, 0xFF43B581);
        drawRight("\u00A7f$" + fmt(dTotal) + "\u00A77/day", rightEdge, top + 5);
        func_73731_b(field_146289_q, "\u00A7lOvercharge", tableX() + 16, top + 18, 0xFFE3C37A);
        drawRight("\u00A76$" + fmt(oTotal), rightEdge, top + 18);
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton)
    {
        if (mouseButton != 0) return;

        float scale = UiUtil.uiScale();
        if (scale != 1.0f)
        {
            mouseX = UiUtil.scaledMouseX(mouseX, field_146294_l, scale);
            mouseY = UiUtil.scaledMouseY(mouseY, field_146295_m, scale);
        }

        int X = panelX();
        int W = panelW();

        if (isHover(mouseX, mouseY, panelRight() - 26, panelY() + 9, 16, 16))
        {
            Minecraft.func_71410_x().func_147108_a(null);
            return;
        }

        if (isHover(mouseX, mouseY, X + W - 12 - 70, panelBottom() - 32, 70, 22))
        {
            Minecraft.func_71410_x().func_147108_a(null);
            return;
        }

        if (loading) return;

        int btnY = panelY() + 34;

        if (addPicker)
        {
            if (isHover(mouseX, mouseY, X + 14, btnY, 70, BTN_H))
            {
                addPicker = false;
                editingFactory = null;
                if (qtyField != null) qtyField.func_146195_b(false);
                scroll = 0;
                return;
            }

            if (editingFactory != null)
            {
                int ix = X + 12;
                int iy = listBottom() - 46;
                int iW = W - 24;

                if (isHover(mouseX, mouseY, ix + 78, iy + 18, 16, 18))
                {
                    pickEfficiency = Math.max(100, pickEfficiency - 10);
                    return;
                }
                if (isHover(mouseX, mouseY, ix + 138, iy + 18, 16, 18))
                {
                    pickEfficiency = Math.min(300, pickEfficiency + 10);
                    return;
                }
                if (isHover(mouseX, mouseY, ix + 160, iy + 18, 44, 18))
                {
                    pickEfficiency = 300;
                    return;
                }
                if (isHover(mouseX, mouseY, ix + 210, iy + 18, 56, 18))
                {
                    addCurrentRow();
                    return;
                }
                if (isHover(mouseX, mouseY, ix + 270, iy + 18, 28, 18))
                {
                    editingFactory = null;
                    if (qtyField != null) qtyField.func_146195_b(false);
                    return;
                }
                if (isHover(mouseX, mouseY, ix + 8, iy + 20, 34, 14))
                {
                    if (qtyField != null) qtyField.func_146195_b(true);
                    return;
                }
                if (isHover(mouseX, mouseY, ix, iy, iW, 44))
                {
                    return;
                }
            }

            int pBottom = pickerRowBottom();
            int pRowY = listTop() - scroll;
            for (String f : FACTORY_ORDER)
            {
                if (pRowY + PICKER_ROW_H <= listTop()) { pRowY += PICKER_ROW_H; continue; }
                if (pRowY > pBottom) break;
                if (isHover(mouseX, mouseY, tableX() + 2, pRowY, TABLE_W - 4, PICKER_ROW_H))
                {
                    editingFactory = f;
                    if (qtyField != null)
                    {
                        qtyField.func_146180_a("1");
                        qtyField.func_146195_b(true);
                    }
                    revealPickerRow(f);
                    return;
                }
                pRowY += PICKER_ROW_H;
            }
            return;
        }

        // Without a faction only the no-faction message is drawn in place of the picker.
        if (!factionName.isEmpty() && isHover(mouseX, mouseY, X + 14, btnY, 104, BTN_H))
        {
            addPicker = true;
            editingFactory = null;
            if (qtyField != null) qtyField.func_146180_a("1");
            scroll = 0;
            return;
        }

        if (isHover(mouseX, mouseY, X + 124, btnY, 60, BTN_H))
        {
            refreshing = true;
            load();
            return;
        }

        int cX = controlsLeft();
        int rowY = listTop() - scroll;
        for (int i = 0; i < rows.size(); i++)
        {
            if (rowY + ROW_H <= listTop()) { rowY += ROW_H; continue; }
            if (rowY > listBottom()) break;

            if (isHover(mouseX, mouseY, cX, rowY + 8, 14, 14))
            {
                changeQty(i, -1);
                return;
            }
            if (isHover(mouseX, mouseY, cX + 16, rowY + 8, 14, 14))
            {
                changeQty(i, +1);
                return;
            }
            if (isHover(mouseX, mouseY, cX + 32, rowY + 8, 14, 14))
            {
                removeRow(i);
                return;
            }

            rowY += ROW_H;
        }
    }

    @Override
    public void func_146274_d()
    {
        super.func_146274_d();
        int dWheel = Mouse.getEventDWheel();
        if (dWheel == 0) return;

        int mx = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d;

        float ws = UiUtil.uiScale();
        if (ws != 1.0f)
        {
            mx = UiUtil.scaledMouseX(mx, field_146294_l, ws);
            my = UiUtil.scaledMouseY(my, field_146295_m, ws);
        }

        int top = listTop();
        int bottom = addPicker ? pickerRowBottom() : listBottom();
        if (my < top || my > bottom) return;

        int delta = dWheel > 0 ? -20 : 20;
        scroll = Math.max(0, Math.min(maxScroll(), scroll + delta));
    }

    private void addCurrentRow()
    {
        String raw = qtyField.func_146179_b().trim();

        int qty;
        try
        {
            qty = Integer.parseInt(raw);
        }
        catch (NumberFormatException e)
        {
            fieldError = "Quantity must be 1-100";
            fieldErrorAt = System.currentTimeMillis();
            return;
        }
        if (qty < 1 || qty > 100)
        {
            fieldError = "Quantity must be 1-100";
            fieldErrorAt = System.currentTimeMillis();
            return;
        }
        fieldError = null;

        String factory = editingFactory;
        if (factory == null) return;
        int eff = pickEfficiency;

        FactoryProfitRow existing = null;
        for (FactoryProfitRow r : rows)
        {
            if (r != null && factory.equals(r.factory) && r.efficiency == eff)
            {
                existing = r;
                break;
            }
        }
        if (existing != null)
        {
            existing.quantity = Math.min(100, existing.quantity + qty);
            pushRow(existing);
        }
        else
        {
            FactoryProfitRow nr = new FactoryProfitRow();
            nr.factory = factory;
            nr.efficiency = eff;
            nr.quantity = qty;
            rows.add(nr);
            mergeRows();
            pushRow(nr);
        }

        qtyField.func_146180_a("1");
        closePicker();
    }

    private void closePicker()
    {
        addPicker = false;
        editingFactory = null;
        if (qtyField != null) qtyField.func_146195_b(false);
        scroll = 0;
        clampScroll();
    }

    private void changeQty(int index, int delta)
    {
        FactoryProfitRow row = rows.get(index);
        int newQty = Math.max(0, Math.min(100, row.quantity + delta));
        if (newQty == 0)
        {
            removeRow(index);
            return;
        }
        row.quantity = newQty;
        sortRows();
        clampScroll();
        pushRow(row);
    }

    private void removeRow(int index)
    {
        FactoryProfitRow row = rows.get(index);
        rows.remove(index);
        pushRow(row, true);
    }


    private void pushRow(FactoryProfitRow row)
    {
        pushRow(row, false);
    }

    private void pushRow(FactoryProfitRow row, boolean forceRemove)
    {
        final String user = PlayerStore.getInstance().getMinecraftUsername();
        final String clientId = PlayerStore.getInstance().getClientId();

        com.melsalor.mcbtools.a.a client = MCBToolsMod.getApiClient();
        if (client == null) return;

        int qty = forceRemove ? 0 : row.quantity;
        client.setFactoryProfit(user, clientId, row.factory, row.efficiency, qty,
            (success, err) ->
                Minecraft.func_71410_x().func_152344_a(() ->
                {
                    if (!success)
                    {
                        loadSeq++;
                        load();
                    }
                }));
    }


    private static String fmt(int n)
    {
        return NumberFormat.getInstance(Locale.US).format(n);
    }

    private static String factoryIconName(String factory)
    {
        if (factory == null) return null;
        switch (factory)
        {
            case "Reactor":  return "Nuclear Reactor Factory";
            case "Iron":     return "Iron Refinery Factory";
            case "Ammo":     return "Ammo Factory";
            case "Oil":      return "Oil Pump Factory";
            case "Solar":    return "Solar Plant Factory";
            case "Concrete": return "Concrete Factory";
            case "Lumber":   return "Lumber Mill Factory";
            case "WindFarm": return "Wind Farm Factory";
            case "Mill":     return "Mill Factory";
            default:         return null;
        }
    }


    private static ItemStack iconFor(String factory)
    {
        if (factory == null) return fallbackIcon();

        ItemStack cached = ICON_CACHE.get(factory);
        if (cached != null) return cached;

        ItemStack stack = scanIcon(factoryIconName(factory));
        if (stack == null) stack = scanIcon(factoryShortName(factory));
        if (stack == null) stack = fallbackIcon();

        ICON_CACHE.put(factory, stack);
        return stack;
    }

    private static String factoryShortName(String factory)
    {
        if (factory == null) return null;
        switch (factory)
        {
            case "Reactor":  return "reactor";
            case "Iron":     return "iron_refinery";
            case "Ammo":     return "ammo_factory";
            case "Oil":      return "oil_pump";
            case "Solar":    return "solar_plant";
            case "Concrete": return "concrete_factory";
            case "Lumber":   return "lumber_mill";
            case "WindFarm": return "wind_farm";
            case "Mill":     return "mill";
            default:         return null;
        }
    }
    
    private static ItemStack scanIcon(String target)
    {
        if (target == null) return null;
        String want = SortingConfig.norm(target);
        if (want.isEmpty()) return null;
        try
        {
            for (Object obj : Item.field_150901_e)
            {
                if (!(obj instanceof Item)) continue;
                Item item = (Item) obj;
                int id = Item.func_150891_b(item);
                if (id <= 0) continue;

                for (int meta = 0; meta < 4; meta++)
                {
                    try
                    {
                        ItemStack probe =
                            new ItemStack(item, 1, meta);
                        String dn = SortingConfig.norm(probe.func_82833_r());
                        if (dn.equals(want)) return probe;
                    }
                    catch (Throwable ignore) { }
                }

                try
                {
                    ResourceLocation rl =
                        Item.field_150901_e.func_177774_c(item);
                    if (rl != null)
                    {
                        String regName = rl.func_110623_a();
                        if (regName != null)
                        {
                            String inferred = SortingConfig.norm(regName.replace('_', ' '));
                            if (inferred.equals(want))
                                return new ItemStack(item, 1, 0);
                        }
                    }
                }
                catch (Throwable ignore) { }
            }
        }
        catch (Throwable t) { /* registry failure -> no icon */ }
        return null;
    }


    private static ItemStack fallbackIcon()
    {
        ItemStack s = ICON_CACHE.get("__fallback__");
        if (s == null)
        {
            s = new ItemStack(Items.field_151121_aF);
            ICON_CACHE.put("__fallback__", s);
        }
        return s;
    }

    private void drawItemIcon(int x, int y, ItemStack icon)
    {
        try
        {
            ItemStack stack = icon != null ? icon : fallbackIcon();
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            Minecraft.func_71410_x().func_175599_af().func_175042_a(stack, x, y);
        }
        catch (Throwable t)
        {
        }
    }


    private void drawRoundedButton(
        int x, int y, int w, int h, int colour, boolean hover, String label)
    {
        UiUtil.drawRoundedRect(x, y, w, h, 5,
            hover ? UiUtil.lighten(colour, 35) : colour);
        if (hover)
            UiUtil.drawRoundedOutline(x, y, w, h, 5, 0x88FFFFFF);
        else
            UiUtil.drawRoundedOutline(x, y, w, h, 5, 0x66000000);

        int lw = field_146289_q.func_78256_a(label);
        func_73731_b(field_146289_q, label,
            x + Math.max(3, (w - lw) / 2),
            y + (h - 8) / 2 + 1,
            0xFFFFFFFF);
    }

    private void drawCloseButton(int x, int y, int mouseX, int mouseY)
    {
        int sz = 16;
        UiUtil.drawRoundedRect(x, y, sz, sz, 4,
            isHover(mouseX, mouseY, x, y, sz, sz) ? 0xFF40444B : 0xFF36393F);
        int xw = field_146289_q.func_78256_a("X");
        func_73731_b(field_146289_q, "X", x + (sz - xw) / 2, y + 4, 0xFFFFFFFF);
    }

    private void drawRight(String text, int rightEdge, int y)
    {
        func_73731_b(field_146289_q, text,
            rightEdge - field_146289_q.func_78256_a(text), y, 0xFFFFFFFF);
    }

    private boolean isHover(int mx, int my, int bx, int by, int bw, int bh)
    {
        return mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
    }

    private String fitText(String text, int maxWidth)
    {
        if (text == null) return "";
        if (maxWidth <= 0) return "";
        if (field_146289_q.func_78256_a(text) <= maxWidth) return text;
        String ell = "...";
        String out = text;
        while (!out.isEmpty() && field_146289_q.func_78256_a(out + ell) > maxWidth)
            out = out.substring(0, out.length() - 1);
        return out + ell;
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode)
    {
        if (qtyField != null && qtyField.func_146206_l())
        {
            if (keyCode == 1)
            {
                qtyField.func_146195_b(false);
                editingFactory = null;
                return;
            }
            qtyField.func_146201_a(typedChar, keyCode);
            if (keyCode == 28 || keyCode == 156) addCurrentRow();
            return;
        }
        if (keyCode == 1)
            Minecraft.func_71410_x().func_147108_a(null);
    }

    @Override
    public boolean func_73868_f()
    {
        return false;
    }

    private static int factoryColour(String factory)
    {
        Integer c = FACTORY_COLOURS.get(factory);
        return c != null ? c : 0xFFFFFFFF;
    }
}

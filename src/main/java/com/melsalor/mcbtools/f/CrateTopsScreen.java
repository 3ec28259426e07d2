/*
 * Shows a tabbed crate leaderboard screen: three per-gun tabs, a spend tab, a rare-gun tab and a
 * summary of the player's and everyone's totals. Any thread can call requestOpen to set a shared
 * flag, and the client tick handler opens a fresh screen from that flag. Each time the screen is
 * set up it asks the mod API for data, and the reply is applied on the client thread. Drawing and
 * click handling both derive every position from the same panel layout helpers, so hit boxes line
 * up with what is drawn. The mouse wheel moves a shared scroll offset, which is clamped to the
 * current tab's list size before each draw.
 */
package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.a.a.CrateTops;
import com.melsalor.mcbtools.h.PlayerStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

public class CrateTopsScreen extends GuiScreen {

    /**
     * Volatile so that a request set on another thread is seen by the client tick thread.
     */
    private static volatile boolean pendingOpen = false;
    public static void requestOpen() { pendingOpen = true; }

    /**
     * Null until a fetch succeeds, and set back to null when a fetch fails.
     */
    private CrateTops data;
    /**
     * Starts true so the first frames show the loading text until the API reply arrives.
     */
    private boolean loading = true;
    private String error = null;
    /**
     * tab indexes TAB_LABELS and matches the TAB_ constants; scroll is the index of the first list
     * row shown.
     */
    private int tab = 0, scroll = 0;

    private static final int ROW_H = 16, RADIUS = 10;
    /**
     * The order must match TAB_LABELS, because a click stores the label index straight into tab.
     */
    private static final int TAB_BARRETT = 0, TAB_MINIGUN = 1, TAB_HCAR = 2, TAB_SPEND = 3, TAB_WEIGHTED = 4, TAB_SUMMARY = 5;
    private static final String[] TAB_LABELS = { "Barrett", "Minigun", "HCAR", "Spend", "Rare guns", "Summary" };

    /**
     * Only an instance registered on an event bus receives these ticks; any such instance opens a
     * new screen rather than itself.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        // Ticks come in two phases, and acting on only one keeps a single check per tick.
        if (e.phase != TickEvent.Phase.END) return;

        if (!com.melsalor.mcbtools.MCBToolsMod.isPublicAccess()) return;
        if (!pendingOpen) return;
        // The flag is cleared before the screen opens, so one request opens the screen at most
        // once, even if opening throws.
        pendingOpen = false;
        try {
            Minecraft.func_71410_x().func_147108_a(new CrateTopsScreen());
        } catch (Throwable ignored) {}
    }

    /**
     * Every setup starts a new fetch, so the screen never shows data from an earlier fetch at
     * first.
     */
    @Override
    public void func_73866_w_() { reload(); }

    /**
     * Resets the status, fetches leaderboards for the stored username and client id, and returns
     * at once; the result lands later through the callback.
     */
    private void reload() {
        loading = true; error = null;
        String u = PlayerStore.getInstance().getMinecraftUsername();
        String cid = PlayerStore.getInstance().getClientId();
        com.melsalor.mcbtools.a.a api = MCBToolsMod.getApiClient();
        // Without an API client, the error is set and loading ends at once, so the screen shows
        // the message instead of waiting.
        if (api == null) { error = "Mod API is not available."; loading = false; return; }
        // The callback is wrapped in a scheduled client task, so data, error and loading change on
        // the client thread whatever thread the API replies on.
        api.getCrateTops(u, cid, (ok, msg, result) -> Minecraft.func_71410_x().func_152344_a(() -> {
            // A call that reports success but returns a null result counts as a failure, and a
            // null message falls back to the default text.
            if (ok && result != null) data = result; else { data = null; error = msg != null ? msg : "Couldn't load crate tops."; }
            loading = false;
        }));
    }

    /**
     * The panel is capped at 500x420 with a 12px side margin and a 24px top and bottom margin; for
     * example, a width of 400 gives a 376px panel.
     */
    private int panelW() { return Math.min(500, this.field_146294_l - 24); }
    private int panelH() { return Math.min(420, this.field_146295_m - 48); }
    /**
     * Centres the panel; the offsets use the same clamped sizes that the draw code uses.
     */
    private int panelX() { return (this.field_146294_l - panelW()) / 2; }
    private int panelY() { return (this.field_146295_m - panelH()) / 2; }
    private int panelR() { return panelX() + panelW(); }
    private int panelB() { return panelY() + panelH(); }
    /**
     * A 42px header holds the title and close button above the tabs, and the content starts 26px
     * lower, under the 18px tabs.
     */
    private int tabY() { return panelY() + 42; }
    private int contentY() { return tabY() + 26; }

    /**
     * The footer holds the 24px refresh button; one description line sits 18px above it, and the
     * list stops 6px above that line.
     */
    private int footerTop() { return panelB() - 34; }
    private int descTop() { return footerTop() - 18; }
    private int listBottom() { return descTop() - 6; }
    private int listTop() { return contentY(); }
    /**
     * listH works out to panelH - 126; with a screen height of 240, panelH is 192, so listH is 66.
     */
    private int listH() { return Math.max(60, listBottom() - listTop()); }
    /**
     * The column title takes the first row, so in the example above listH is 66 and visibleRows is
     * 3, as many as drawScrollColumn draws; the floors of 60px and 3 rows keep a usable list on very
     * small screens.
     */
    private int visibleRows() { return Math.max(3, (listH() - ROW_H) / ROW_H); }

    /**
     * The largest first row that still fills the view; for example, 10 entries with 3 visible rows
     * allow a scroll of up to 7, and short lists give 0.
     */
    private int maxScrollFor(int total) { return Math.max(0, total - visibleRows()); }

    /**
     * Picks the list that the current tab scrolls; the summary tab has no list, so its limit is 0.
     */
    private int currentMaxScroll() {
        if (data == null) return 0;
        switch (tab) {
            case TAB_BARRETT: return maxScrollFor(sizeOf(data.tops.barrett.abs));
            case TAB_MINIGUN: return maxScrollFor(sizeOf(data.tops.minigun.abs));
            case TAB_HCAR:    return maxScrollFor(sizeOf(data.tops.hcar.abs));
            case TAB_SPEND:   return maxScrollFor(sizeOf(data.tops.spend.top));
            case TAB_WEIGHTED:return maxScrollFor(sizeOf(data.tops.weighted.rare));
            default: return 0;
        }
    }
    private static int sizeOf(List<?> l) { return l == null ? 0 : l.size(); }
    /**
     * Runs before each draw of a list and after each wheel step, so scroll stays valid after a tab
     * switch, a refresh or a smaller window.
     */
    private void clampScroll() { scroll = Math.max(0, Math.min(scroll, currentMaxScroll())); }

    /**
     * Dims the whole screen, then scales the drawing around the screen centre and maps the mouse
     * into the same scaled space. The outer catch swaps the screen for a one-line error message if
     * any drawing step throws.
     */
    @Override
    public void func_73863_a(int mx, int my, float pt) {
        try {
            this.func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, 0xCC000000);
            float s = UiUtil.uiScale();
            if (s != 1.0f) {
                GL11.glPushMatrix();
                GL11.glTranslatef(field_146294_l / 2.0f, field_146295_m / 2.0f, 0f);
                GL11.glScalef(s, s, 1f);
                GL11.glTranslatef(-field_146294_l / 2.0f, -field_146295_m / 2.0f, 0f);
                mx = UiUtil.scaledMouseX(mx, this.field_146294_l, s);
                my = UiUtil.scaledMouseY(my, this.field_146295_m, s);
            }
            // The pop sits in finally, so the matrix stack stays balanced even when the inner
            // drawing throws.
            try {
                drawScreenInner(mx, my, pt);
            } finally {
                if (s != 1.0f) GL11.glPopMatrix();
            }
        } catch (Throwable t) {
            // The fallback drawing is guarded too, so a failure here cannot escape the render
            // call.
            try {
                this.func_146276_q_();
                this.func_73732_a(this.field_146289_q, "§cCrate tops error: " + t, this.field_146294_l / 2, this.field_146295_m / 2, 0xFFFFFF);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Draws the shadow, panel, outline and accent first, then the tabs, then one of the status
     * texts or the active tab, and finally the refresh button.
     */
    private void drawScreenInner(int mx, int my, float pt) {
        int px = panelX(), py = panelY(), pw = panelW(), ph = panelH();
        UiUtil.drawRoundedRect(px + 3, py + 4, pw, ph, RADIUS, 0x55000000);
        UiUtil.drawRoundedRect(px, py, pw, ph, RADIUS, 0xFF2C2F33);
        UiUtil.drawRoundedOutline(px, py, pw, ph, RADIUS, 0xFF3E434B);
        // The accent strip runs between the rounded corners, so it is 2*RADIUS narrower than the
        // panel.
        UiUtil.drawRoundedRect(px + RADIUS, py,     pw - RADIUS * 2, 3, 2, 0xFF7289DA);
        func_73731_b(this.field_146289_q, "§l◆ Crate Tops", px + 14, py + 10, 0xFFA3B3FF);
        drawCloseButton(panelR() - 26, py + 9, mx, my);

        int tabs_y = tabY();
        // Fits six tabs and five 4px gaps into the panel width less 24px; with pw 500, each tab is
        // (500-24-20)/6 = 76px wide. The click handler repeats this formula.
        int tabW = (pw - 24 - 5 * 4) / 6;
        int tx = px + 12;
        for (int i = 0; i < TAB_LABELS.length; i++) {
            boolean sel = i == tab;
            boolean hover = isHover(mx, my, tx, tabs_y, tabW, 18);
            UiUtil.drawRoundedRect(tx, tabs_y, tabW, 18, 4, sel ? 0xFF7289DA : hover ? 0xFF40444B : 0xFF36393F);
            UiUtil.drawRoundedOutline(tx, tabs_y, tabW, 18, 4, sel ? 0x88FFFFFF : 0x55000000);
            // The label is clipped to fit inside the tab, but never to less than 20px.
            String tlabel = clip(TAB_LABELS[i], Math.max(20, tabW - 2));
            func_73731_b(this.field_146289_q, tlabel, tx + (tabW - this.field_146289_q.func_78256_a(tlabel)) / 2, tabs_y + 5, 0xFFFFFFFF);
            tx += tabW + 4;
        }

        int cy = contentY();
        // The status checks run in order: loading first, then error, then missing data, so a stale
        // error is hidden while a refresh is running.
        if (loading) this.func_73732_a(this.field_146289_q, "§7Loading crate tops...", this.field_146294_l / 2, cy + 40, 0xFFFFFFFF);
        else if (error != null) this.func_73732_a(this.field_146289_q, "§c" + error, this.field_146294_l / 2, cy + 40, 0xFFFFFFFF);
        else if (data == null) this.func_73732_a(this.field_146289_q, "§7No data yet.", this.field_146294_l / 2, cy + 40, 0xFFFFFFFF);
        else {
            clampScroll();
            switch (tab) {
                case TAB_BARRETT: drawGunTab(data.tops.barrett, "Barrett", data.you.rank.barrettAbs, data.you.rank.barrettPct, data); break;
                case TAB_MINIGUN: drawGunTab(data.tops.minigun, "Minigun", data.you.rank.minigunAbs, data.you.rank.minigunPct, data); break;
                case TAB_HCAR:    drawGunTab(data.tops.hcar,    "HCAR",    data.you.rank.hcarAbs,    data.you.rank.hcarPct, data); break;
                case TAB_SPEND:   drawSpendTab(data); break;
                case TAB_WEIGHTED:drawWeightedTab(data); break;
                case TAB_SUMMARY: drawSummaryTab(data); break;
            }
        }

        // The click handler uses the same button box (110x24, centred, at footerTop), so the two
        // must change together.
        int fy = footerTop();
        int btnW = 110, btnX = px + pw / 2 - btnW / 2;
        boolean hov = isHover(mx, my, btnX, fy, btnW, 24);
        UiUtil.drawRoundedRect(btnX, fy, btnW, 24, 5, hov ? UiUtil.lighten(0xFF7289DA, 35) : 0xFF7289DA);
        UiUtil.drawRoundedOutline(btnX, fy, btnW, 24, 5, hov ? 0x88FFFFFF : 0x66000000);
        func_73731_b(this.field_146289_q, "§lREFRESH", btnX + (btnW - this.field_146289_q.func_78256_a("REFRESH")) / 2, fy + 8, 0xFFFFFFFF);
    }

    /**
     * Splits the content into a count column and a win-rate column, each with the player's own
     * rank, and puts the global total on the description line.
     */
    private void drawGunTab(CrateTops.GunTops gun, String gunLabel, int absRank, int pctRank, CrateTops d) {
        int px = panelX(), pw = panelW();
        int gap = 12;
        // With pw 500, each column is (476-12)/2 = 232px wide, and the right column starts 244px
        // after the left one.
        int colW = (pw - 24 - gap) / 2;
        int colTop = listTop();
        int leftX = px + 12;
        int rightX = leftX + colW + gap;
        String you = d.you.name;
        drawScrollColumn(leftX,  colTop, colW, "Most " + gunLabel + "s", gun.abs, you, new Formatters.Whole(), absRank);
        drawScrollColumn(rightX, colTop, colW, "Best " + gunLabel + " win %", gun.pct, you, new Formatters.Percent(), pctRank);
        String info = "Global: §f" + gun.total + " " + gunLabel + "s §7(" + String.format(Locale.US, "%.2f%%", gun.globalPct) + " of all crates)";
        func_73731_b(this.field_146289_q, "§7" + clip(info, pw - 24), px + 12, descTop(), 0xFFB9BBBE);
    }

    /**
     * Uses a single full-width column, so the spend tab scrolls the same offset as the other list
     * tabs.
     */
    private void drawSpendTab(CrateTops d) {
        int px = panelX(), pw = panelW();
        int colTop = listTop();
        String you = d.you.name;
        drawScrollColumn(px + 12, colTop, pw - 24, "Most spent", d.tops.spend.top, you, new Formatters.Dollars(), d.you.rank.spend);
        // Grouping with no decimals turns 1234567.8 into 1,234,568.
        String info = "Total spent on crates: §f$" + String.format(Locale.US, "%,.0f", d.tops.spend.globalTotal);
        func_73731_b(this.field_146289_q, "§7" + clip(info, pw - 24), px + 12, descTop(), 0xFFB9BBBE);
    }

    private void drawWeightedTab(CrateTops d) {
        int px = panelX(), pw = panelW();
        int colTop = listTop();
        int x = px + 12, w = pw - 24;
        String you = d.you.name;
        drawRareColumn(x, colTop, w, "Rare guns won", d.tops.weighted.rare, you, d.you.rank.weighted);
        String info = "§7Rare guns = §fBarrett §7· §fMinigun §7· §fHCAR §7won from crates";
        func_73731_b(this.field_146289_q, "§7" + clip(info, w), x, descTop(), 0xFFB9BBBE);
    }

    /**
     * Writes fixed text lines at fixed steps of 16, 14 and 20px from the list top, so nothing here
     * scrolls or clips except the last line.
     */
    private void drawSummaryTab(CrateTops d) {
        int px = panelX(), pw = panelW();
        CrateTops.PlayerCrateStats u = d.you;
        CrateTops.CrateStats g = d.global;
        int y = listTop() + 2;
        func_73731_b(this.field_146289_q, "§l§eYour crate stats", px + 12, y, 0xFFA3B3FF); y += 16;
        func_73731_b(this.field_146289_q, "§7Opened: §f" + u.crates + "§7  ·  §7Spent: §f$" + String.format(Locale.US, "%,.0f", u.spend), px + 12, y, 0xFFFFFFFF); y += 14;
        func_73731_b(this.field_146289_q, "§7Rare guns won: §f" + rareGunsSelf(u), px + 12, y, 0xFFFFFFFF); y += 14;
        func_73731_b(this.field_146289_q, "§7Ranks: §fBarrett #" + u.rank.barrettAbs + "§7 · §fMinigun #" + u.rank.minigunAbs + "§7 · §fHCAR #" + u.rank.hcarAbs + "§7 · §fSpend #" + u.rank.spend + "§7 · §fRare #" + u.rank.weighted, px + 12, y, 0xFFB9BBBE); y += 20;

        func_73731_b(this.field_146289_q, "§l§eGlobal (all players)", px + 12, y, 0xFFA3B3FF); y += 16;
        func_73731_b(this.field_146289_q, "§7Crates: §f" + g.crates + "§7  ·  §7Spent: §f$" + String.format(Locale.US, "%,.0f", g.spend), px + 12, y, 0xFFFFFFFF); y += 14;
        String line = "Barrett: " + g.Barrett + " (" + String.format(Locale.US, "%.2f%%", g.pct.b) + ")   "
                    + "Minigun: " + g.Minigun + " (" + String.format(Locale.US, "%.2f%%", g.pct.m) + ")   "
                    + "HCAR: " + g.HCAR + " (" + String.format(Locale.US, "%.2f%%", g.pct.h) + ")";
        func_73731_b(this.field_146289_q, "§7" + clip(line, pw - 24), px + 12, y, 0xFFFFFFFF);
    }

    /**
     * Draws the title, then up to rows entries from scroll onward, with the rank, the clipped name
     * and the value aligned right. The player's row is found by a case-insensitive name match.
     * When that row is not in view, a footer shows the player's rank instead.
     */
    private void drawScrollColumn(int x, int top, int w, String title, List<CrateTops.TopEntry> entries, String you, ValueFormatter fmt, int yourRank) {
        func_73731_b(this.field_146289_q, "§7§l" + title, x, top, 0xFFB9BBBE);
        int y0 = top + ROW_H;
        // This gives the same row count as visibleRows, so the drawn window agrees with the limit
        // that clampScroll enforces.
        int innerH = listBottom() - (top + ROW_H);
        int rows = Math.max(3, innerH / ROW_H);
        // An empty or null list still shows the player's rank when the server reports one.
        if (entries == null || entries.isEmpty()) { func_73731_b(this.field_146289_q, "§8No one yet", x, y0, 0xFFB9BBBE); if (yourRank > 0) func_73731_b(this.field_146289_q, "§fYou: §e#" + yourRank, x, y0 + 14, 0xFFFFFFFF); return; }

        int youIdx = -1;
        // Only the first name match counts as the player's row.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).name != null && entries.get(i).name.equalsIgnoreCase(you)) { youIdx = i; break; }
        // Visibility is judged against the full row count; for example, with rows 5 and scroll 0,
        // index 4 counts as visible and keeps all five rows.
        boolean youVisible = youIdx >= 0 && youIdx >= scroll && youIdx < scroll + rows;
        // When the player's own row is out of view, give up the last row to show their rank instead
        int drawRows = rows; int youFootY = -1;
        // For example, with rows 5 and the player ranked 12th out of view, only 4 entries are
        // drawn, and the footer sits at y0 + 66.
        if (yourRank > 0 && !youVisible) { drawRows = Math.max(1, rows - 1); youFootY = y0 + drawRows * ROW_H + 2; }

        int y = y0;
        // The upper bound stops a short list early, so no empty rows are drawn.
        for (int i = scroll; i < Math.min(entries.size(), scroll + drawRows); i++) {
            CrateTops.TopEntry e = entries.get(i); boolean isYou = e.name != null && e.name.equalsIgnoreCase(you);
            // Highlighting the player's row replaces the stripe that even indexes get.
            if (isYou) UiUtil.drawRoundedRect(x, y, w, ROW_H, 3, 0x5522A6FF);
            else if ((i & 1) == 0) UiUtil.drawRoundedRect(x, y, w, ROW_H, 3, 0xFF2F3238);
            int rank = i + 1;
            // Ranks 1 to 3 get gold, silver and bronze tints, and every later rank shares the
            // grey.
            int rankColor = rank == 1 ? 0xFFDAA520 : rank == 2 ? 0xFFC0C0C0 : rank == 3 ? 0xFFCD7F32 : 0xFFB9BBBE;
            func_73731_b(this.field_146289_q, String.valueOf(rank), x + 4, y + 4, rankColor);
            String val = fmt.format(e.value); int valW = this.field_146289_q.func_78256_a(val);
            func_73731_b(this.field_146289_q, val, x + w - valW - 4, y + 4, 0xFFA3B3FF);
            // The name may use the width left between the rank (18px) and the value, but never
            // less than 16px.
            func_73731_b(this.field_146289_q, clip(e.name, Math.max(16, w - valW - 22)), x + 18, y + 4, isYou ? 0xFF7FD4FF : 0xFFFFFFFF);
            y += ROW_H;
        }
        // The scrollbar measures the full row count, not drawRows, so the thumb matches the scroll
        // range.
        drawScrollbar(x + w - 3, y0, innerH, entries.size(), rows, scroll);
        if (youFootY > 0) func_73731_b(this.field_146289_q, "§fYou: §e#" + yourRank, x, youFootY, 0xFFFFFFFF);
    }

    /**
     * Follows drawScrollColumn's layout and scroll rules, but the value is a list of gun counts,
     * and an empty list shows no rank footer.
     */
    private void drawRareColumn(int x, int top, int w, String title, List<CrateTops.RareGunCounts> entries, String you, int yourRank) {
        func_73731_b(this.field_146289_q, "§7§l" + title, x, top, 0xFFB9BBBE);
        int y0 = top + ROW_H;
        int innerH = listBottom() - (top + ROW_H);
        int rows = Math.max(3, innerH / ROW_H);
        if (entries == null || entries.isEmpty()) { func_73731_b(this.field_146289_q, "§8No rare wins yet", x, y0, 0xFFB9BBBE); return; }

        int youIdx = -1;
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).name != null && entries.get(i).name.equalsIgnoreCase(you)) { youIdx = i; break; }
        boolean youVisible = youIdx >= 0 && youIdx >= scroll && youIdx < scroll + rows;
        int drawRows = rows; int youFootY = -1;
        if (yourRank > 0 && !youVisible) { drawRows = Math.max(1, rows - 1); youFootY = y0 + drawRows * ROW_H + 2; }

        int y = y0;
        for (int i = scroll; i < Math.min(entries.size(), scroll + drawRows); i++) {
            CrateTops.RareGunCounts e = entries.get(i); boolean isYou = e.name != null && e.name.equalsIgnoreCase(you);
            if (isYou) UiUtil.drawRoundedRect(x, y, w, ROW_H, 3, 0x5522A6FF);
            else if ((i & 1) == 0) UiUtil.drawRoundedRect(x, y, w, ROW_H, 3, 0xFF2F3238);
            int rank = i + 1;
            int rankColor = rank == 1 ? 0xFFDAA520 : rank == 2 ? 0xFFC0C0C0 : rank == 3 ? 0xFFCD7F32 : 0xFFB9BBBE;
            func_73731_b(this.field_146289_q, String.valueOf(rank), x + 4, y + 4, rankColor);
            String val = rareGunsLabel(e); int valW = this.field_146289_q.func_78256_a(val);
            func_73731_b(this.field_146289_q, val, x + w - valW - 4, y + 4, 0xFFA3B3FF);
            func_73731_b(this.field_146289_q, clip(e.name, Math.max(16, w - valW - 22)), x + 18, y + 4, isYou ? 0xFF7FD4FF : 0xFFFFFFFF);
            y += ROW_H;
        }
        drawScrollbar(x + w - 3, y0, innerH, entries.size(), rows, scroll);
        if (youFootY > 0) func_73731_b(this.field_146289_q, "§fYou: §e#" + yourRank, x, youFootY, 0xFFFFFFFF);
    }

    /**
     * Lists only the guns with a count above zero; for example, 2 Barretts and 1 HCAR give "x2
     * Barrett · x1 HCAR".
     */
    private String rareGunsLabel(CrateTops.RareGunCounts e) {
        List<String> parts = new ArrayList<>();
        if (e.barrett > 0) parts.add("x" + e.barrett + " Barrett");
        if (e.minigun > 0) parts.add("x" + e.minigun + " Minigun");
        if (e.hcar > 0)    parts.add("x" + e.hcar + " HCAR");
        return parts.isEmpty() ? "§8No rare wins" : String.join(" · ", parts);
    }

    /**
     * Same joining as rareGunsLabel, but reads the player's own totals and has a longer hint when
     * they are all zero.
     */
    private String rareGunsSelf(CrateTops.PlayerCrateStats u) {
        List<String> parts = new ArrayList<>();
        if (u.Barrett > 0) parts.add("x" + u.Barrett + " Barrett");
        if (u.Minigun > 0) parts.add("x" + u.Minigun + " Minigun");
        if (u.HCAR > 0)    parts.add("x" + u.HCAR + " HCAR");
        return parts.isEmpty() ? "§8none yet - spin some crates at the weapon crate NPC" : String.join(" · ", parts);
    }

    /**
     * Draws nothing when every entry fits.
     */
    private void drawScrollbar(int x, int top, int height, int total, int visible, int off) {
        if (total <= visible) return;
        int trackH = Math.max(8, height - 4);
        // The thumb is sized by the share of entries visible, with an 8px minimum; for example,
        // 76px of track with 5 of 20 visible gives a 19px thumb.
        int thumbH = Math.max(8, trackH * visible / total);
        int maxOff = total - visible;
        // The thumb moves in proportion to off/maxOff; at off 15 of 15, it reaches top+59 and ends
        // exactly at the track bottom.
        int thumbY = top + 2 + (maxOff > 0 ? (trackH - thumbH) * off / maxOff : 0);
        UiUtil.drawRoundedRect(x, top + 2, 2, trackH, 1, 0x33000000);
        UiUtil.drawRoundedRect(x, thumbY,  2, thumbH,  1, 0xFF8A8F98);
    }

    /**
     * The click handler tests the same 16x16 box at panelR()-26, panelY()+9.
     */
    private void drawCloseButton(int bx, int by, int mx, int my) {
        boolean hov = isHover(mx, my, bx, by, 16, 16);
        UiUtil.drawRoundedRect(bx, by, 16, 16, 5, hov ? 0xFFF04747 : 0xFF40444B);
        UiUtil.drawRoundedOutline(bx, by, 16, 16, 5, 0xFF2A2D31);
        func_73731_b(this.field_146289_q, "x", bx + 5, by + 4, 0xFFFFFFFF);
    }

    @Override
    protected void func_73864_a(int mx, int my, int btn) {
        // Only the left button (button 0) acts; other buttons are ignored.
        if (btn != 0) return;

        // The mouse is mapped into scaled space just as the draw code does, so clicks land on the
        // shapes as they were drawn.
        float s = UiUtil.uiScale();
        if (s != 1.0f) {
            mx = UiUtil.scaledMouseX(mx, this.field_146294_l, s);
            my = UiUtil.scaledMouseY(my, this.field_146295_m, s);
        }
        int px = panelX(), pw = panelW();
        // Clearing the current screen closes this one.
        if (isHover(mx, my, panelR() - 26, panelY() + 9, 16, 16)) { Minecraft.func_71410_x().func_147108_a(null); return; }
        int tabs_y = tabY();
        int tabW = (pw - 24 - 5 * 4) / 6;
        int tx = px + 12;
        for (int i = 0; i < TAB_LABELS.length; i++) {
            // Switching tabs resets scroll, because the offset of one list has no meaning for
            // another.
            if (isHover(mx, my, tx, tabs_y, tabW, 18)) { tab = i; scroll = 0; return; }
            tx += tabW + 4;
        }
        int fy = footerTop(); int btnW = 110;
        // Refresh restarts the fetch and shows the loading text again until the reply arrives.
        if (isHover(mx, my, px + pw / 2 - btnW / 2, fy, btnW, 24)) reload();
    }

    /**
     * Both edges count as inside, so the hit area is one pixel larger than w by h.
     */
    private boolean isHover(int mx, int my, int x, int y, int w, int h) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }

    /**
     * Returns text unchanged when it fits; otherwise it drops one character at a time until text
     * plus "..." fits. Null becomes an empty string, and if nothing fits, just "..." is returned.
     */
    private String clip(String text, int maxW) {
        if (text == null) return ""; if (this.field_146289_q.func_78256_a(text) <= maxW) return text;
        String e = "..."; while (text.length() > 0 && this.field_146289_q.func_78256_a(text + e) > maxW) text = text.substring(0, text.length() - 1);
        return text + e;
    }

    /**
     * Each wheel step of 120 moves three rows, and rolling up lowers the offset; deltas under 120
     * turn into zero.
     */
    @Override
    public void func_146274_d() { super.func_146274_d(); int w = Mouse.getEventDWheel(); if (w != 0) { scroll -= (w / 120) * 3; clampScroll(); } }
    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean func_73868_f() { return false; }

    /**
     * Turns a leaderboard value into the text shown at the right edge of a row.
     */
    private interface ValueFormatter { String format(double v); }
    private static class Formatters {
        /**
         * The cast truncates toward zero, so 12.9 shows as 12.
         */
        static class Whole implements ValueFormatter { public String format(double v) { return String.valueOf((long) v); } }
        /**
         * Two fixed decimals in US format, so 7.5 shows as 7.50%.
         */
        static class Percent implements ValueFormatter { public String format(double v) { return String.format(Locale.US, "%.2f%%", v); } }
        /**
         * Whole values drop the decimal, so 3.0 shows as 3 and 2.5 stays 2.5.
         */
        static class OneDecimalOrWhole implements ValueFormatter { public String format(double v) { return v == (long) v ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v); } }
        /**
         * Always four decimals, so 0.5 shows as 0.5000.
         */
        static class FourDecimals implements ValueFormatter { public String format(double v) { return String.format(Locale.US, "%.4f", v); } }
        /**
         * Rounds to whole dollars with US grouping, so 1234567.8 shows as $1,234,568.
         */
        static class Dollars implements ValueFormatter { public String format(double v) { return "$" + String.format(Locale.US, "%,.0f", v); } }
    }
}

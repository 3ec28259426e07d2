/*
 * Shows a modal panel of coinflip leaderboards. Opening the screen or pressing refresh asks
 * CoinflipManager for the records and swaps the results in on the client thread. Drawing and
 * clicking both derive every position from the same layout helpers, so hit boxes line up with what
 * is drawn. The rows for the selected category are sorted once and reused until the data or the
 * category changes. A stale scroll offset is clamped at draw time.
 */
package com.melsalor.mcbtools.f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Rankings screen - scrollable leaderboards over the coinflip records:
 * six metric categories, rank #, player, and the selected stat, sorted
 * best-first. Loads the board every time it opens or refresh is pressed.
 */
public class RankingsScreen extends GuiScreen {

    /**
     * Height of one leaderboard row; the row loop, the visible-row count and the scrollbar all
     * step by this.
     */
    private static final int ROW_H = 18;
    private static final int RADIUS = 10;

    /** Category tabs: label + which stat they rank by. */
    private static final String[][] CATS = {
        {"Highest Profit", "profit"}, {"Most flips", "flipped"},
        {"Most wins", "won"}, {"Best streak", "bestStreak"},
        {"Biggest win", "bestWin"}, {"Worst loss", "worstLoss"}
    };

    /**
     * Replaced with a new list object on every load, success or failure, so the identity check in
     * sortedEntries rebuilds the sort.
     */
    private List<Map<String, Object>> entries = new ArrayList<>();
    private boolean loading = true;
    private String error = null;
    private int category = 0;
    /**
     * Index of the first row shown. It can go stale when data or size changes, so drawing clamps
     * it again.
     */
    private int scroll = 0;

    /** Sort cache: the sorted copy is only rebuilt when the data or the
     * selected category changes. */
    private List<Map<String, Object>> rankCache = Collections.emptyList();
    /**
     * The entries list the cache was built from, compared by reference rather than content.
     */
    private List<Map<String, Object>> rankCacheSrc = null;
    private int rankCacheCat = -1;

    @Override
    public void func_73866_w_() {
        // Each time the screen is set up, the board loads again and shows the loading text until
        // the callback runs.
        reload();
    }

    /**
     * Fires an asynchronous load; the callback is handed to Minecraft's scheduled-task queue so
     * the fields change on the client thread, not the loader's.
     */
    private void reload() {
        loading = true;
        error = null;
        CoinflipManager.loadRankings((ok, message, result) ->
            Minecraft.func_71410_x().func_152344_a(() -> {
                if (ok && result != null) {
                    entries = result;
                } else {
                    entries = new ArrayList<>();
                    // A failed load with no message still shows readable text instead of "null".
                    error = message != null
                        ? message : "Couldn't load rankings.";
                }
                loading = false;
            }));
    }

    // ============================================================
    // LAYOUT
    // ============================================================

    private int panelW() { return Math.min(480, field_146294_l - 24); }
    /**
     * The panel shrinks with the window. For example, at a height of 240 it is min(400, 192) = 192
     * tall, so panelY is 24.
     */
    private int panelH() { return Math.min(400, field_146295_m - 48); }
    private int panelX() { return (field_146294_l - panelW()) / 2; }
    private int panelY() { return (field_146295_m - panelH()) / 2; }
    private int panelRight() { return panelX() + panelW(); }
    private int panelBottom() { return panelY() + panelH(); }

    private int tabsY() { return panelY() + 46; }
    private int headerY() { return tabsY() + 22; }
    private int listY() { return headerY() + 16; }
    private int rowsVisible() {
        // Rows between the list top and the space kept for the refresh button. With panelY 24,
        // listY is 108 and panelBottom is 216, so (216 - 48 - 108) / 18 gives 3 rows. It never
        // drops below 1.
        return Math.max(1, (panelBottom() - 48 - listY()) / ROW_H);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partial) {
        try {
            // The dimmed full-screen backdrop is drawn before any scaling, so it always covers the
            // whole window.
            func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, 0xCC000000);

            // Scales about the screen centre and maps the mouse into that scaled space, so hover
            // checks match the scaled drawing.
            float s = UiUtil.uiScale();
            boolean scaled = s != 1.0f;
            if (scaled) {
                GL11.glPushMatrix();
                GL11.glTranslatef(this.field_146294_l / 2F,
                    this.field_146295_m / 2F, 0);
                GL11.glScalef(s, s, 1);
                GL11.glTranslatef(-this.field_146294_l / 2F,
                    -this.field_146295_m / 2F, 0);
                mouseX = UiUtil.scaledMouseX(
                    mouseX, this.field_146294_l, s);
                mouseY = UiUtil.scaledMouseY(
                    mouseY, this.field_146295_m, s);
            }
            try {
                drawScreenInner(mouseX, mouseY, partial);
            } finally {
                // Pops the matrix even when drawing throws, so the GL stack stays balanced before
                // the error text is drawn.
                if (scaled) GL11.glPopMatrix();
            }
        } catch (Throwable t) {
            // Any failure in drawing is shown on screen as red text instead of being thrown out of
            // the render call.
            try {
                this.func_146276_q_();
                this.func_73732_a(this.field_146289_q,
                    "\u00a7cRankings error: " + t, this.field_146294_l / 2,
                    this.field_146295_m / 2, 0xFFFFFF);
            } catch (Throwable ignored) {}
        }
    }

    private void drawScreenInner(int mouseX, int mouseY, float partial) {
        int px = panelX(), py = panelY(), pw = panelW(), ph = panelH();
        UiUtil.drawRoundedRect(px + 3, py + 4, pw, ph, RADIUS, 0x55000000);
        UiUtil.drawRoundedRect(px, py, pw, ph, RADIUS, 0xFF2C2F33);
        UiUtil.drawRoundedOutline(px, py, pw, ph, RADIUS, 0xFF3E434B);
        UiUtil.drawRoundedRect(px + RADIUS, py, pw - RADIUS * 2, 3, 2, 0xFF7289DA);

        this.func_73731_b(this.field_146289_q, "\u00a7l\u25c6 Rankings",
            px + 14, py + 10, 0xFFA3B3FF);
        drawBackButton(panelRight() - 48, py + 9, mouseX, mouseY);
        drawCloseButton(panelRight() - 26, py + 9, mouseX, mouseY);

        // Category tabs - six across the panel
        int ty = tabsY();
        // Six tabs share the inner width after the 12 px margins and five 4 px gaps. For example,
        // pw 403 gives (403 - 44) / 6 = 59.
        int tabW = (pw - 24 - 5 * 4) / CATS.length;
        int tx = px + 12;
        for (int i = 0; i < CATS.length; i++) {
            boolean sel = (i == category);
            boolean hov = isHover(mouseX, mouseY, tx, ty, tabW, 18);
            UiUtil.drawRoundedRect(tx, ty, tabW, 18, 4,
                sel ? 0xFF7289DA : hov ? 0xFF40444B : 0xFF36393F);
            UiUtil.drawRoundedOutline(tx, ty, tabW, 18, 4,
                sel ? 0x88FFFFFF : 0x55000000);
            // Labels are cut to fit the tab, but the width allowed never goes below 20.
            String lbl = clip(CATS[i][0], Math.max(20, tabW - 2));
            this.func_73731_b(this.field_146289_q, lbl,
                tx + (tabW - this.field_146289_q.func_78256_a(lbl)) / 2,
                ty + 5, 0xFFFFFFFF);
            tx += tabW + 4;
        }

        // Column header
        int hy = headerY();
        UiUtil.drawRoundedRect(px + 12, hy, pw - 24, 14, 4, 0xFF23262B);
        this.func_73731_b(this.field_146289_q, "\u00a77\u00a7l#",
            px + 16, hy + 3, 0xFFB9BBBE);
        this.func_73731_b(this.field_146289_q, "\u00a77\u00a7lPlayer",
            px + 34, hy + 3, 0xFFB9BBBE);
        // The right-hand column header names the selected category and is right-aligned to the
        // same edge as the values.
        String statLabel = CATS[category][0];
        this.func_73731_b(this.field_146289_q, "\u00a77\u00a7l" + statLabel,
            panelRight() - 12 - this.field_146289_q.func_78256_a(statLabel),
            hy + 3, 0xFFB9BBBE);

        int ly = listY();
        if (loading) {
            this.func_73732_a(this.field_146289_q, "\u00a77Loading rankings...",
                this.field_146294_l / 2, ly + 40, 0xFFFFFFFF);
        } else if (error != null) {
            this.func_73732_a(this.field_146289_q, "\u00a7c" + error,
                this.field_146294_l / 2, ly + 40, 0xFFFFFFFF);
        } else if (entries.isEmpty()) {
            this.func_73732_a(this.field_146289_q,
                "\u00a77No coinflips yet - be the first!",
                this.field_146294_l / 2, ly + 40, 0xFFFFFFFF);
        } else {
            List<Map<String, Object>> rows = sortedEntries();
            // Keeps the last page full. For example, with 10 rows, 3 visible and scroll 9, the
            // first row shown is index 7.
            int first = Math.min(scroll,
                Math.max(0, rows.size() - rowsVisible()));
            int ry = ly;
            for (int i = first; i < rows.size()
                && i < first + rowsVisible(); i++) {
                Map<String, Object> e = rows.get(i);
                if ((i & 1) == 0) {
                    UiUtil.drawRoundedRect(px + 12, ry, pw - 24, ROW_H, 4, 0xFF2F3238);
                }
                // Ranks come from the position in the sorted list, so tied values still get
                // different numbers.
                int rank = i + 1;
                int rankColor = rank == 1 ? 0xFFDAA520
                    : rank == 2 ? 0xFFC0C0C0 : rank == 3 ? 0xFFCD7F32
                    : 0xFFB9BBBE;
                this.func_73731_b(this.field_146289_q, String.valueOf(rank),
                    px + 16, ry + 5, rankColor);

                String value = valueString(category, e);
                int vw = this.field_146289_q.func_78256_a(value);
                this.func_73731_b(this.field_146289_q, value,
                    panelRight() - 12 - vw, ry + 5, 0xFFA3B3FF);

                String name = String.valueOf(e.get("name"));
                // The space for the name runs from its start at px + 34 to 12 px short of the
                // value text. A long value therefore shortens the name, down to a width of 20.
                int nameMax = panelRight() - 12 - vw - (px + 16 + 18) - 12;
                this.func_73731_b(this.field_146289_q,
                    clip(name, Math.max(20, nameMax)), px + 34, ry + 5,
                    0xFFFFFFFF);
                ry += ROW_H;
            }
            if (rows.size() > rowsVisible()) {
                int barX = panelRight() - 8;
                int barTop = ly, barBot = ly + rowsVisible() * ROW_H;
                UiUtil.drawRoundedRect(barX, barTop, 2, barBot - barTop, 1,
                    0x2E3E434B);
                // The thumb is sized by the share of rows shown, with a minimum of 14 px. Its
                // offset follows first / maxScroll, and maxScroll is at least 1 here because there
                // are more rows than fit.
                int bh = Math.max(14, (barBot - barTop) * rowsVisible()
                    / rows.size());
                int maxScroll = rows.size() - rowsVisible();
                int by = barTop + (barBot - barTop - bh) * first
                    / Math.max(1, maxScroll);
                UiUtil.drawRoundedRect(barX, by, 2, bh, 1, 0xFF7289DA);
            }
        }

        // Refresh button
        int rb = panelBottom() - 34, rw = 110, rbx = px + pw / 2 - rw / 2;
        boolean hov = isHover(mouseX, mouseY, rbx, rb, rw, 24);
        UiUtil.drawRoundedRect(rbx, rb, rw, 24, 5,
            hov ? UiUtil.lighten(0xFF7289DA, 35) : 0xFF7289DA);
        UiUtil.drawRoundedOutline(rbx, rb, rw, 24, 5,
            hov ? 0x88FFFFFF : 0x66000000);
        this.func_73731_b(this.field_146289_q, "\u00a7lREFRESH",
            rbx + (rw - this.field_146289_q.func_78256_a("REFRESH")) / 2,
            rb + 8, 0xFFFFFFFF);
    }

    // ============================================================
    // SORT / FORMAT
    // ============================================================

    /** Current category sorted best-first, cached per data/category. */
    private List<Map<String, Object>> sortedEntries() {
        // The cache is reused only when both the same list object and the same category match.
        if (rankCacheSrc == entries && rankCacheCat == category) {
            return rankCache;
        }
        rankCacheSrc = entries;
        rankCacheCat = category;
        final String sortKey = CATS[category][1];
        List<Map<String, Object>> copy = new ArrayList<>(entries);
        // Sorts highest first. Collections.sort is stable, so equal values keep their load order.
        // Worst loss is also ordered from its largest value down.
        Collections.sort(copy, (a, b) -> {
            double va = statValue(a, sortKey), vb = statValue(b, sortKey);
            return Double.compare(vb, va);
        });
        rankCache = copy;
        return copy;
    }

    private double statValue(Map<String, Object> e, String sortKey) {
        if (sortKey.equals("profit")) {
            // Profit is derived rather than stored, as wonAmt minus lostAmt.
            return num(e.get("wonAmt")) - num(e.get("lostAmt"));
        }
        return num(e.get(sortKey));
    }

    private double num(Object o) {
        // Missing or non-numeric fields count as 0, so such entries still sort and display.
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    private String valueString(int cat, Map<String, Object> e) {
        String sortKey = CATS[cat][1];
        double v = statValue(e, sortKey);
        if (sortKey.equals("profit") || sortKey.equals("wonAmt")
            || sortKey.equals("lostAmt") || sortKey.equals("bestWin")
            || sortKey.equals("worstLoss")) {
            // Money is shown as an absolute value with thousands grouping and no decimals. Only
            // profit carries a minus sign, so -1234.6 becomes "-$1,235".
            String neg = (sortKey.equals("profit") && v < 0) ? "-" : "";
            return neg + "$" + String.format(Locale.US, "%,.0f",
                Math.abs(v));
        }
        if (sortKey.equals("streak") || sortKey.equals("bestStreak")) {
            // Streaks are truncated to a whole number and get a plus sign when zero or above, so 5
            // shows as "+5".
            return (v >= 0 ? "+" : "") + (long) v;
        }
        return String.valueOf((long) v);
    }

    // ============================================================
    // SHARED WIDGETS
    // ============================================================

    private void drawCloseButton(int bx, int by, int mouseX, int mouseY) {
        UiUtil.drawRoundedRect(bx, by, 16, 16, 5,
            isHover(mouseX, mouseY, bx, by, 16, 16) ? 0xFFF04747
                : 0xFF40444B);
        UiUtil.drawRoundedOutline(bx, by, 16, 16, 5, 0xFF2A2D31);
        this.func_73731_b(this.field_146289_q, "x", bx + 5, by + 4, 0xFFFFFFFF);
    }

    private void drawBackButton(int bx, int by, int mouseX, int mouseY) {
        UiUtil.drawRoundedRect(bx, by, 16, 16, 5,
            isHover(mouseX, mouseY, bx, by, 16, 16) ? 0xFF7289DA
                : 0xFF40444B);
        UiUtil.drawRoundedOutline(bx, by, 16, 16, 5, 0xFF2A2D31);
        String s = "\u2190";
        this.func_73731_b(this.field_146289_q, s,
            bx + (16 - this.field_146289_q.func_78256_a(s)) / 2, by + 4,
            0xFFFFFFFF);
    }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        // Each wheel event moves the list one row, upward when the wheel value is positive, and
        // the offset is clamped to the last full page.
        int dWheel = Mouse.getEventDWheel();
        if (dWheel != 0 && !entries.isEmpty() && entries.size() > rowsVisible()) {
            int max = Math.max(0, entries.size() - rowsVisible());
            scroll = Math.max(0, Math.min(max, scroll + (dWheel > 0 ? -1 : 1)));
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Only the left button acts, and the mouse is remapped the same way as in drawing so the
        // hit boxes match the scaled panel.
        if (button != 0) return;
        float s = UiUtil.uiScale();
        if (s != 1.0f) {
            mouseX = UiUtil.scaledMouseX(mouseX, this.field_146294_l, s);
            mouseY = UiUtil.scaledMouseY(mouseY, this.field_146295_m, s);
        }
        int px = panelX(), pw = panelW();

        // Close and back use the same coordinates as drawBackButton and drawCloseButton. Close
        // clears the screen, and back opens the coinflip screen.
        if (isHover(mouseX, mouseY, panelRight() - 26, panelY() + 9, 16, 16)) {
            Minecraft.func_71410_x().func_147108_a(null);
            return;
        }
        if (isHover(mouseX, mouseY, panelRight() - 48, panelY() + 9, 16, 16)) {
            Minecraft.func_71410_x().func_147108_a(new CoinflipScreen());
            return;
        }
        // Category tabs
        int ty = tabsY();
        int tabW = (pw - 24 - 5 * 4) / CATS.length;
        int tx = px + 12;
        for (int i = 0; i < CATS.length; i++) {
            if (isHover(mouseX, mouseY, tx, ty, tabW, 18)) {
                category = i;
                // Switching category resets the scroll to the top. The sort cache then sees the
                // new category and re-sorts.
                scroll = 0;
                return;
            }
            tx += tabW + 4;
        }
        // Refresh
        int rb = panelBottom() - 34, rw = 110, rbx = px + pw / 2 - rw / 2;
        if (isHover(mouseX, mouseY, rbx, rb, rw, 24)) {
            reload();
            return;
        }
    }

    @Override
    public boolean func_73868_f() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    private boolean isHover(int mx, int my, int x, int y, int w, int h) {
        // The bounds are inclusive on both sides, so a box accepts w + 1 by h + 1 pixels.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private String clip(String s, int maxWidth) {
        if (s == null) return "";
        if (this.field_146289_q.func_78256_a(s) <= maxWidth) return s;
        String tail = "...";
        // Characters are removed from the end until the text plus "..." fits. If nothing fits, the
        // result is just "...".
        while (s.length() > 0
            && this.field_146289_q.func_78256_a(s + tail) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + tail;
    }
}

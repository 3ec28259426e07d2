/*
 * Draws a Minecraft client screen for a coinflip board and turns its mouse input into
 * CoinflipManager calls. Each frame, func_73863_a applies the optional UiUtil scale and calls
 * drawScreenInner, which first runs layoutRows to size the open and own-flip lists from the screen
 * size. It then reads open flips, own flips, balance, stats and debt flags from CoinflipManager
 * through reference-checked caches. The click and wheel handlers rebuild the same geometry from
 * the same helpers and test hit boxes in a fixed order, so drawn and clickable positions must
 * change together. Joining takes two clicks tracked by pendingJoinId, which func_73876_c expires
 * after 3000 ms.
 */
package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.a.a.CoinFlip;
import com.melsalor.mcbtools.c.ConfigManager;
import com.melsalor.mcbtools.h.PlayerStore;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.GlStateManager;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Minecraft client screen for the coinflip board: a create bar, the open flips, your own
 * flips with stats, and footer actions, drawn with the rounded UI helpers.
 */
public class CoinflipScreen extends GuiScreen {

    // layout (pixels at scale 1)
    private static final int OPEN_ROW_H = 20;
    private static final int OWN_ROW_H = 20;
    /**
     * BTN_W and BTN_H size the JOIN and CANCEL buttons; the click handler tests boxes at px + pw -
     * 12 - BTN_W built from these same constants, so drawn and clickable areas match only while
     * both sides use them.
     */
    private static final int BTN_W = 70;
    private static final int BTN_H = 18;
    private static final int RADIUS = 10;
    private static final int HEAD_SIZE = 12;

    /**
     * Index of the first visible open-flip row; the wheel and track clicks clamp it to maxScroll,
     * and drawing clamps it again so a list that has shrunk never starts past its end.
     */
    private int scroll = 0;
    /**
     * Index of the first visible own-flip row, clamped to maxOwnScroll by the wheel handler.
     */
    private int ownScroll = 0;
    // Row counts by scroll region
    private int openRows = 4;
    private int ownRows = 3;
    /**
     * Id of the open flip armed by a first click, with pendingAt as the arming time; it drives the
     * row tint, the CONFIRM? label and the warning banner, and func_73876_c clears it once 3000 ms
     * have passed.
     */
    private String pendingJoinId = null;
    private long pendingAt = 0;

    // create-bar state: preset bet + side, sent to CoinflipManager.createFlip when GO is pressed
    private int createAmount = 5000;
    /**
     * Only func_73866_w_ and the two side toggles write this, so it holds "", "heads" or "tails".
     */
    private String createSide = "";

    /**
     * Text shown in place of the selection summary while less than 3000 ms have passed since
     * createFlashAt; only a successful createFlip callback sets it.
     */
    private String createFlash = "";
    private long createFlashAt = 0;

    // cached per-frame derived data: open flips are snapshotted against their source list,
    // ages are memoized and the memo is cleared at most once per second, and the own-flip
    // list is only re-sorted when its source list or show-done toggle changes.
    private List<CoinFlip> openCache = Collections.emptyList();
    private List<CoinFlip> openCacheSrc = null;
    /**
     * The pattern must match CoinFlip.created strings; any other shape makes parse throw, and
     * ageText then yields "".
     */
    private static final SimpleDateFormat AGE_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Keyed by flip id; rows whose id is null are recomputed on every call.
     */
    private final Map<String, String> ageCache = new HashMap<>();
    private long ageCacheAt = 0L;
    private List<CoinFlip> mineCache = Collections.emptyList();
    private List<CoinFlip> mineCacheSrc = null;
    /**
     * The show-done value mineCache was built with; a toggle flip differs from the live config and
     * forces a rebuild.
     */
    private boolean mineCacheShowResolved = false;

    @Override
    public void func_73866_w_() {
        // Paired with setGuiOpen(false) in func_146281_b; it runs before the refresh calls.
        CoinflipManager.setGuiOpen(true);
        CoinflipManager.refreshNow();
        CoinflipManager.refreshBalanceNow();
        // seed the bar with the side the player last used in the board
        String sd = ConfigManager.getInstance().getCfLastSide();
        // A stored "HEADS" becomes "heads", while a null or any other value leaves the bar
        // unselected.
        this.createSide = ("heads".equalsIgnoreCase(sd) || "tails".equalsIgnoreCase(sd))
                ? sd.toLowerCase() : "";  // "" = not chosen yet; GO then falls back to heads
        this.createFlash = "";
        this.createFlashAt = 0;
    }

    @Override
    public void func_146281_b() {
        CoinflipManager.setGuiOpen(false);
        super.func_146281_b();
    }

    @Override
    public void func_73876_c() {
        // Expires an armed join so the tint and banner drop even if the player never clicks again.
        if (pendingJoinId != null && System.currentTimeMillis() - pendingAt > 3000L) {
            pendingJoinId = null;
        }
    }

    // ---- geometry (derived from current screen size so it scales) ----

    private int panelW() { return Math.min(540, this.field_146294_l - 20); }
    private int panelH() { return Math.min(440, this.field_146295_m - 40); }
    /**
     * Centres the panel horizontally; panelY does the same vertically.
     */
    private int panelX() { return (this.field_146294_l - panelW()) / 2; }
    private int panelY() { return (this.field_146295_m - panelH()) / 2; }

    // shared right edge so every panel edge (header, bars, rows) lines up
    private int panelRight() { return panelX() + panelW(); }
    private int panelBottom() { return panelY() + panelH(); }

    /**
     * Fixed offsets from the panel top: create bar at +50, open header at +90, first open row 14
     * below that.
     */
    private int createBarY() { return panelY() + 50; }
    private int openHeaderY() { return panelY() + 90; }
    private int openStartY() { return openHeaderY() + 14; }

    /** Splits the fixed panel height between open and own-flip rows using a 70/30 row ratio. */
    private void layoutRows() {
        // The region runs from the first open row to 40 above the panel bottom, minus 30 for the
        // own header and stats. Example: field_146295_m 480 gives panelY 20, bottom 460,
        // openStartY 124, regionH 420 - 124 - 30 = 266, fit 13.
        int regionH = (panelBottom() - 40) - openStartY() - 30;
        int fit = Math.max(1, regionH / OPEN_ROW_H);
        // Continuing the example: 13 * 70 / 100 = 9, capped at 8 open rows, leaving ownRows 13 - 8
        // = 5.
        this.openRows = Math.max(1, Math.min(8, fit * 70 / 100));
        this.openRows = Math.min(this.openRows, fit);
        // When fit is 1, openRows is 1 and ownRows is still raised to 1, so both lists keep a row.
        this.ownRows = Math.max(1, fit - this.openRows);
    }

    private int openVisible() { return openRows; }
    private int ownVisible() { return ownRows; }
    /**
     * Depends on openRows, so layoutRows must run before this and the own-list helpers below are
     * used for hit tests.
     */
    private int ownHeaderY() { return openStartY() + openRows * OPEN_ROW_H + 8; }
    private int ownStatsY() { return ownHeaderY() + 11; }
    private int ownStartY() { return ownStatsY() + 11; }
    private int refreshBtnY() { return panelBottom() - 34; }

    /**
     * Example: 20 open flips with 8 visible gives a maximum start index of 12; fewer flips than
     * rows gives 0.
     */
    private int maxScroll() { return Math.max(0, openList().size() - openVisible()); }

    /** Snapshot of the open flips, re-copied only when the source list instance changes. */
    private List<CoinFlip> openList() {
        List<CoinFlip> src = CoinflipManager.getOpenFlips();
        // Compared by reference: a new list instance from CoinflipManager triggers a fresh copy,
        // while the same instance reuses the snapshot.
        if (src != openCacheSrc) { this.openCacheSrc = src; this.openCache = new ArrayList<>(src); }
        return openCache;
    }

    /** x positions and shared width for the 4 footer buttons (used by both draw and click). */
    private int[] footerXs() {
        // Four buttons share the panel width minus margins and three 8 px gaps; at panelW 540 each
        // is (540 - 48) / 4 = 123 wide.
        int footerW = (panelW() - 24 - 24) / 4;
        int bx = panelX() + 12;
        // Indices 0 to 3 are the button x positions and index 4 is the shared width; with the
        // example above the x values are px+12, px+143, px+274 and px+405.
        return new int[]{ bx, bx + footerW + 8, bx + 2 * (footerW + 8), bx + 3 * (footerW + 8), footerW };
    }

    /** Small on/off pill toggle. */
    private void drawSmallToggle(int x, int y, int w, int h, boolean on, String label, int mouseX, int mouseY) {
        boolean hover = isHover(mouseX, mouseY, x, y, w, h);
        // The accent fill marks the on state; when off, hovering lightens the grey.
        UiUtil.drawRoundedRect(x, y, w, h, 4,
                on ? 0xFF7289DA : (hover ? 0xFF40444B : 0xFF36393F));
        UiUtil.drawRoundedOutline(x, y, w, h, 4, on ? 0x88FFFFFF : 0x55000000);
        int tw = field_146289_q.func_78256_a(label);
        func_73731_b(field_146289_q, label, x + (w - tw) / 2, y + (h - 8) / 2, 0xFFFFFFFF);
    }

    /** Human-friendly age (e.g. "13m ago") from a yyyy-MM-dd HH:mm:ss timestamp. Empty when unparseable. */
    private String ageText(String id, String created) {
        // The memo is cleared once a second before it is read, so ages keep advancing. Empty
        // results for null or unparseable timestamps are cached too.
        long now = System.currentTimeMillis();
        if (now - ageCacheAt >= 1000L) { ageCacheAt = now; ageCache.clear(); }
        if (id != null && ageCache.containsKey(id)) return ageCache.get(id);
        String r = "";
        if (created != null && !created.isEmpty()) {
            try {
                // Example: created 780000 ms ago gives 13 minutes, "13m ago"; 7200000 ms gives 120
                // minutes, "2h ago".
                long ms = now - AGE_FMT.parse(created).getTime();
                // A timestamp later than the local clock gives a negative difference and reads
                // "new".
                if (ms < 0) r = "new";
                else if (ms / 60000 < 1) r = "just now";
                else if (ms / 60000 < 60) r = (ms / 60000) + "m ago";
                else r = (ms / 60000 / 60) + "h ago";
            } catch (Exception ignored) { r = ""; }
        }
        if (id != null) ageCache.put(id, r);
        return r;
    }

    /**
     * Counts every entry sortedMyFlips returns, so it follows the show-done filter.
     */
    private int maxOwnScroll() { return Math.max(0, sortedMyFlips().size() - ownVisible()); }

    @Override
    public void func_146274_d() {
        super.func_146274_d();
        // Zero means the event carried no wheel motion, so layout and scrolling are left alone.
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        layoutRows();
        // A positive wheel value moves toward the top of the list, a negative one toward the end.
        int dir = wheel > 0 ? -1 : 1;
        // Converts the raw LWJGL event position into the same coordinate space the draw code uses.
        int mx = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
        // LWJGL counts Y from the bottom of the window, so it is flipped before the scale.
        int my = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d;
        float ui = UiUtil.uiScale();
        if (ui != 1.0f) {
            mx = UiUtil.scaledMouseX(mx, field_146294_l, ui);
            my = UiUtil.scaledMouseY(my, field_146295_m, ui);
        }
        // wheel over the own-flips region scrolls that list, otherwise the open list
        if (isHover(mx, my, panelX() + 12, ownStartY(), panelW() - 24, ownRows * OWN_ROW_H)) {
            // The same one-step move and clamp applies to both lists; the other list keeps its
            // position.
            ownScroll = Math.max(0, Math.min(maxOwnScroll(), ownScroll + dir));
        } else {
            scroll = Math.max(0, Math.min(maxScroll(), scroll + dir));
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float ticks) {
        // a draw error must not propagate; the finally block keeps the GL matrix stack balanced
        try {
        // Dims the whole screen behind the panel before any scaling is applied.
        func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, 0xCC000000);
        float ui = UiUtil.uiScale();
        if (ui != 1.0f) {                               // global UI scale
            // Scales around the screen centre so the panel grows or shrinks in place instead of
            // toward a corner.
            GL11.glPushMatrix();
            GL11.glTranslatef(field_146294_l / 2f, field_146295_m / 2f, 0);
            GL11.glScalef(ui, ui, 1f);
            GL11.glTranslatef(-field_146294_l / 2f, -field_146295_m / 2f, 0);
            // map the mouse into scaled space so hover checks still line up
            mouseX = UiUtil.scaledMouseX(mouseX, field_146294_l, ui);
            mouseY = UiUtil.scaledMouseY(mouseY, field_146295_m, ui);
        }
        // The pop is conditional on the same ui value as the push, so the matrix stack stays
        // paired even when drawScreenInner throws.
        try {
            drawScreenInner(mouseX, mouseY, ticks);
        } finally {
            if (ui != 1.0f) GL11.glPopMatrix();
        }
        } catch (Throwable t) {
            // draw the error on screen instead of propagating it
            try {
                // Redraws a plain background first so the error text is readable over a half-drawn
                // panel.
                func_146276_q_();
                func_73732_a(field_146289_q, "\u00A7cCoinflip menu error: " + t, field_146294_l / 2, field_146295_m / 2, 0xFFFFFF);
            } catch (Throwable ignore) { }
        }
    }

    private void drawScreenInner(int mouseX, int mouseY, float ticks) {
        // Recomputing rows every frame keeps openRows and ownRows in step with resizes before any
        // row position is derived.
        layoutRows();

        // ---- outer shadow + panel ----
        int px = panelX(), py = panelY(), pw = panelW(), ph = panelH();
        // Shadow is the same rounded panel offset 3 right and 4 down, drawn first so the panel
        // covers most of it.
        UiUtil.drawRoundedRect(px + 3, py + 4, pw, ph, RADIUS, 0x55000000);
        UiUtil.drawRoundedRect(px, py, pw, ph, RADIUS, 0xFF2C2F33);
        UiUtil.drawRoundedOutline(px, py, pw, ph, RADIUS, 0xFF3E434B);
        UiUtil.drawRoundedRect(px + RADIUS, py, pw - RADIUS * 2, 3, 2, 0xFF7289DA); // accent strip at top

        // ---- header ----
        UiUtil.drawRoundedRect(px + 8, py + 3, pw - 16, 42, 8, 0x1E7289DA);
        func_73731_b(field_146289_q, "\u00A7l\u25C6 Coinflips", px + 14, py + 10, 0xFFA3B3FF);
        double bal = CoinflipManager.getBalance();
        // A negative balance shows "..." in white instead of a green dollar amount.
        String balTxt = (bal >= 0) ? "\u00A7l$" + fmtMoney((long) bal) : "...";
        func_73731_b(field_146289_q, "\u00A7lBalance", px + pw - 92, py + 10, 0xFFB9BBBE);
        // Clipped to 62 px so a large balance stays left of the close button at px + pw - 26.
        func_73731_b(field_146289_q, clip(balTxt, 62), px + pw - 92, py + 20, bal >= 0 ? 0xFF43B581 : 0xFFFFFFFF);

        // close button
        drawCloseButton(px + pw - 26, py + 9, mouseX, mouseY);

        // status banner: paused payout / scam debt / join-lock warning
        String banner = null;
        // Banners are tried in priority order: bank-full pause, scammer flag, money lock, armed
        // join, then the default command hint.
        int bcolor = 0xFFFAA61A;
        if (CoinflipManager.isBankFullPaused()) {
            banner = "\u00A7lThe winner's bank is full - payment paused. Use the PAY button below to retry now.";
        } else if (CoinflipManager.isScammerFlagged()) {
            double debt = CoinflipManager.getScammerDebt();
            // With a positive debt the red banner states the amount; otherwise it shows only the
            // flag message.
            if (debt > 0) banner = "\u00A7lYou have $" + fmtMoney((long) debt) + " unpaid debt - /cf is blocked until it's paid.";
            else banner = "\u00A7lYou are flagged as a coinflip scammer - /cf is blocked.";
            bcolor = 0xFFF04747;
        } else if (CoinflipManager.isMoneyLocked()) {
            banner = "\u00A7lMoney locked - you have a live coinflip or unpaid debt.";
        } else if (pendingJoinId != null) {
            banner = "\u00A7l\u00A7cJoining instantly starts the coin flip - both players are locked in until it lands.";
        }
        if (banner == null) {
            banner = "\u00A7l/cf create <amount> <heads|tails>";
            bcolor = 0xFFB9BBBE;
        }
        func_73731_b(field_146289_q, banner, px + 14, py + 34, bcolor);

        // ---- create bar ----
        int cy = createBarY();
        func_73731_b(field_146289_q, "\u00A7lCREATE", px + 14, cy + 7, 0xFFA3B3FF);
        // Presets sit at px+74, px+124 and px+174; after the loop bx is px+224 for HEADS, then
        // px+282 for TAILS and px+344 for GO, the same sequence the click handler walks.
        int bx = px + 74, bw = 46, gap = 4;
        for (int amt : new int[]{5000, 10000, 50000}) {
            boolean sel = createAmount == amt;
            int bg = sel ? 0xFF7289DA : 0xFF40444B;
            boolean h = isHover(mouseX, mouseY, bx, cy, bw, 20);
            // Amounts are shown in thousands, so 50000 reads "$50k".
            drawRoundedButton(bx, cy, bw, 20, bg, h, "$" + (amt / 1000) + "k");
            if (sel) UiUtil.drawRoundedOutline(bx, cy, bw, 20, RADIUS / 2, 0xFFFFFFFF);
            bx += bw + gap;
        }
        // side toggles: the selected one is green and outlined
        boolean headsSel = "heads".equals(createSide);
        boolean tailsSel = "tails".equals(createSide);
        drawRoundedButton(bx, cy, 54, 20, headsSel ? 0xFF43B581 : 0xFF40444B,
                isHover(mouseX, mouseY, bx, cy, 54, 20), "\u00A7lHEADS");
        if (headsSel) UiUtil.drawRoundedOutline(bx, cy, 54, 20, RADIUS / 2, 0xFFFFFFFF);
        bx += 54 + gap;
        drawRoundedButton(bx, cy, 54, 20, tailsSel ? 0xFF43B581 : 0xFF40444B,
                isHover(mouseX, mouseY, bx, cy, 54, 20), "\u00A7lTAILS");
        if (tailsSel) UiUtil.drawRoundedOutline(bx, cy, 54, 20, RADIUS / 2, 0xFFFFFFFF);
        bx += 54 + 8;
        // GO: sends the create request instantly, styled distinct + inset in its own frame
        int goW = 56, goH = 22, goY = cy - 1;
        boolean goHover = isHover(mouseX, mouseY, bx, goY, goW, goH);
        UiUtil.drawRoundedRect(bx, goY, goW, goH, 6, goHover ? UiUtil.lighten(0xFFFAA61A, 40) : 0xFFFAA61A);
        UiUtil.drawRoundedOutline(bx, goY, goW, goH, 6, 0xFF43B581);
        if (goHover) UiUtil.drawRoundedOutline(bx, goY, goW, goH, 6, 0xFFFFFFFF);
        String goLbl = "\u00A7l\u25B6 GO";
        // Width is measured without the bold code, so centring uses the plain label width.
        int gtw = field_146289_q.func_78256_a(goLbl.replace("\u00A7l", ""));
        func_73731_b(field_146289_q, goLbl, bx + (goW - gtw) / 2, goY + (goH - 8) / 2 + 1, 0xFFFFFFFF);
        // selection summary, or the result flash for 3s after a successful create
        String sideTxt = "tails".equals(createSide) ? "TAILS" : "HEADS";
        String sideColor = "tails".equals(createSide) ? "\u00A7c" : "\u00A7a";
        // The flash wins only while it is non-empty and under 3000 ms old; otherwise the current
        // selection is summarised, with HEADS shown when no side is chosen.
        String info = (System.currentTimeMillis() - createFlashAt < 3000 && !createFlash.isEmpty())
                ? createFlash
                : "\u00A77Selected: \u00A7f$" + (createAmount / 1000) + "k \u00A7r" + sideColor + sideTxt;
        // one row: the summary takes whatever room is left after GO instead of its own line
        int summaryX = bx + goW + 8;
        int maxW = (px + pw - 12) - summaryX;
        // Example: at panelW 540 the summary starts at px+408 with 120 px left, so it stays
        // inline; below 60 px (panelW under 480) it moves to a second line at cy + 26.
        if (maxW >= 60) {
            func_73731_b(field_146289_q, clip(info, maxW), summaryX, cy + 7, 0xFFFFFFFF);
        } else {
            func_73731_b(field_146289_q, clip(info, pw - 28), px + 14, cy + 26, 0xFFFFFFFF);
        }

        // ---- open flips ----
        List<CoinFlip> open = openList();
        int oy = openHeaderY();
        drawSectionLabel(px, oy, "OPEN FLIPS", open.size());
        if (open.isEmpty()) {
            func_73731_b(field_146289_q, "\u00A77No open flips - create one with \u00A7b/cf create <amount> <heads|tails>", px + 14, openStartY() + 4, 0xFFFFFFFF);
        } else {
            int y = openStartY();
            // Draw-time clamp: with 5 flips and 8 rows, any scroll value starts at 0.
            int start = Math.min(scroll, Math.max(0, open.size() - openVisible()));
            int cW = pw - 24;
            int joinW = BTN_W;
            // Room left in the row for name, stake, side and balance after the JOIN button and
            // padding.
            int avail = cW - joinW - 14;
            for (int i = start; i < open.size() && i < start + openVisible(); i++) {
                CoinFlip f = open.get(i);
                boolean pending = f.id.equals(pendingJoinId);
                boolean rowHover = isHover(mouseX, mouseY, px + 12, y, cW, OPEN_ROW_H);
                // row tint: hover, pending join, or default
                int rowBg = rowHover ? 0xFF40444B : (pending ? 0xFF4A4120 : 0xFF36393F);
                UiUtil.drawRoundedRect(px + 12, y, cW, OPEN_ROW_H, 6, rowBg);
                if (rowHover || pending)
                    UiUtil.drawRoundedRect(px + 12, y, 2, OPEN_ROW_H, 1, pending ? 0xFFFAA61A : 0xFF7289DA); // accent stripe
                if (rowHover || pending)
                    UiUtil.drawRoundedOutline(px + 12, y, cW, OPEN_ROW_H, 6, pending ? 0x88FAA61A : 0x887289DA);

                // player head + creator
                drawPlayerHead(px + 16, y + 4, HEAD_SIZE, f.creator);
                String creatorTxt = f.creator;
                String stakeTxt = "$" + fmtMoney(f.amount);
                String creatorSide = f.creatorSide;
                // creator's bank + age of the flip
                String vouch = "bal $" + fmtMoney((long) f.creatorBalance);
                String ageTxt = ageText(f.id, f.created);
                if (!ageTxt.isEmpty()) vouch = vouch + " \u00A78\u00B7 \u00A77" + ageTxt;
                // size guards: the name is clipped so name, stake, side and balance never collide;
                // the side is drawn at 1.25x
                int vouchW = field_146289_q.func_78256_a(vouch);
                int stakeW = field_146289_q.func_78256_a(stakeTxt);
                float sideScale = 1.25f;
                // sideW already includes the 1.25 factor, so vouchX below starts after the
                // enlarged side label, not its normal width.
                int sideW = (int) (field_146289_q.func_78256_a(creatorSide) * sideScale);
                int specialW = stakeW + vouchW + sideW;
                // The name gets what remains after the other texts and 24 px of spacing, but never
                // less than 20 px.
                int nameMax = Math.max(20, avail - specialW - 24);
                String nameShown = clip(creatorTxt, nameMax);
                int nameX = px + 34;
                func_73731_b(field_146289_q, nameShown, nameX, y + 6, 0xFFFFFFFF);
                // The stake follows the clipped name's real width, not nameMax, so short names
                // pull the rest of the row left.
                int stakeX = nameX + field_146289_q.func_78256_a(nameShown) + 6;
                func_73731_b(field_146289_q, stakeTxt, stakeX, y + 6, 0xFFA3B3FF);
                // creator's side drawn at 1.25x
                int sideX = stakeX + stakeW + 6;
                GlStateManager.func_179094_E();
                GlStateManager.func_179109_b(sideX, y + 6, 0);
                GlStateManager.func_179152_a(sideScale, sideScale, 1f);
                func_73731_b(field_146289_q, creatorSide, 0, 0, 0xFFA3B3FF);
                GlStateManager.func_179121_F();
                // vouch: bal + age
                int vouchX = sideX + sideW + 8;
                func_73731_b(field_146289_q, vouch, vouchX, y + 6, 0xFFB9BBBE);

                // JOIN button on the right
                int bxAccept = px + pw - 12 - BTN_W;
                int accColor = pending ? 0xFFFAA61A : 0xFF43B581;
                boolean accHover = isHover(mouseX, mouseY, bxAccept, y + 1, BTN_W, BTN_H);
                // your own flip -> show YOURS (no button)
                String me = PlayerStore.getInstance().getMinecraftUsername();
                // Case-insensitive; with no username known, no flip counts as yours and every row
                // gets a button.
                boolean yours = me != null && me.equalsIgnoreCase(f.creator);
                if (yours) {
                    func_73731_b(field_146289_q, "\u00A77YOURS", bxAccept + (BTN_W - field_146289_q.func_78256_a("YOURS")) / 2, y + 6, 0xFFB9BBBE);
                } else {
                    // The armed row shows CONFIRM? in amber; the second click on it in the handler
                    // performs the join.
                    drawRoundedButton(bxAccept, y + 1, BTN_W, BTN_H, accColor, accHover, pending ? "CONFIRM?" : "JOIN");
                }
                y += OPEN_ROW_H;
            }
        }

        // scroll indicator for open flips
        if (open.size() > openVisible()) {
            int sx = panelRight() - 8;
            int sc = openStartY(), sh = openVisible() * OPEN_ROW_H;
            UiUtil.drawRoundedRect(sx, sc, 2, sh, 1, 0x2E3E434B);
            int thumb = Math.max(14, sh * openVisible() / open.size());
            int tpos = sc + (sh - thumb) * Math.min(scroll, open.size() - openVisible()) / Math.max(1, open.size() - openVisible());
            UiUtil.drawRoundedRect(sx, tpos, 2, thumb, 1, 0xFF7289DA);
        }

        // ---- your flips ----
        List<CoinFlip> mine = sortedMyFlips();
        int myY = ownHeaderY();
        drawSectionLabel(px, myY, "YOUR FLIPS", mine.size());
        // divider accent line
        UiUtil.drawLine(px + 14, myY - 3, panelRight() - 12, myY - 3, 0xFF23262B);
        // stats line
        double profit = CoinflipManager.getStatsProfit();
        // Sign and colour come from the profit, then the absolute value is formatted, so -1500
        // becomes "-$1,500" in red.
        String pstr = (profit >= 0 ? "\u00A7a+$" : "\u00A7c-$") + fmtMoney((long) Math.abs(profit));
        String stats = "\u00A7a\u00A7lWon \u00A7f" + CoinflipManager.getStatsWon() + "   \u00A7c\u00A7lLost \u00A7f" + CoinflipManager.getStatsLost()
                + "   \u00A77\u00A7lTotal \u00A7f" + CoinflipManager.getStatsFlipped() + "   \u00A7b\u00A7lProfit \u00A7f" + pstr;
        func_73731_b(field_146289_q, stats, px + 16, ownStatsY(), 0xFFFFFFFF);

        int my2 = ownStartY();
        if (mine.isEmpty()) {
            func_73731_b(field_146289_q, "\u00A77No flips yet.", px + 14, my2 + 4, 0xFFFFFFFF);
        } else {
            // Clamped like the open list, so a filter change that shortens the list cannot leave
            // the view empty.
            int start = Math.min(ownScroll, Math.max(0, mine.size() - ownVisible()));
            int cW2 = pw - 24;
            int radW = BTN_W;
            int avail2 = cW2 - radW - 14;
            for (int i = start; i < mine.size() && i < start + ownVisible(); i++) {
                CoinFlip f = mine.get(i);
                // Skipping without advancing my2 lets the next flip take this slot; the click loop
                // skips the same way so hit boxes line up.
                if ("CANCELLED".equals(f.state)) continue;
                UiUtil.drawRoundedRect(px + 12, my2, cW2, OWN_ROW_H, 6, 0xFF2C2F33);
                UiUtil.drawRoundedOutline(px + 12, my2, cW2, OWN_ROW_H, 6, 0xFF2F333A);

                String opponent = opponentOf(f);
                String statusText = statusText(f);
                int statusColor = statusColor(f);
                String pot = "$" + fmtMoney(f.amount);
                int potW = field_146289_q.func_78256_a(pot);
                // Opponent text gets the space left after pot, status and spacing, with a 20 px
                // floor like the open rows.
                int cxMax = Math.max(20, avail2 - potW - field_146289_q.func_78256_a(statusText) - 24);
                String oppShown = clip(opponent, cxMax);

                // player head: the opponent's face when you created the flip
                String facePlayer = f.creator;
                String me = PlayerStore.getInstance().getMinecraftUsername();
                // For a flip you created the face shown is the joiner's; otherwise it is the
                // creator's.
                if (me != null && me.equalsIgnoreCase(f.creator)) facePlayer = f.joiner;
                drawPlayerHead(px + 16, my2 + 4, HEAD_SIZE, facePlayer);
                int oppX = px + 34;
                // Rows are titled by id with any leading "cf" removed.
                String titleTxt = "#" + shortId(f.id);
                func_73731_b(field_146289_q, titleTxt, oppX, my2 + 6, 0xFFB9BBBE);
                int potX = oppX + field_146289_q.func_78256_a(titleTxt) + 8;
                func_73731_b(field_146289_q, pot, potX, my2 + 6, 0xFFA3B3FF);
                int opponentX = potX + potW + 8;
                func_73731_b(field_146289_q, oppShown, opponentX, my2 + 6, 0xFFFFFFFF);
                int statusX = opponentX + field_146289_q.func_78256_a(oppShown) + 8;
                func_73731_b(field_146289_q, statusText, statusX, my2 + 6, statusColor);

                // action button on the right
                if ("OPEN".equals(f.state)) {
                    int cx = px + pw - 12 - BTN_W;
                    drawRoundedButton(cx, my2 + 1, BTN_W, BTN_H, 0xFFF04747, isHover(mouseX, mouseY, cx, my2 + 1, BTN_W, BTN_H), "CANCEL");
                }
                my2 += OWN_ROW_H;
            }
            if (mine.size() > ownVisible()) {
                int sx = panelRight() - 8;
                int sc = ownStartY(), sh = ownVisible() * OWN_ROW_H;
                UiUtil.drawRoundedRect(sx, sc, 2, sh, 1, 0x2E3E434B);
                int thumb = Math.max(14, sh * ownVisible() / mine.size());
                // The thumb uses the stored ownScroll directly, relative to the maximum start
                // index.
                int tpos = sc + (sh - thumb) * ownScroll / Math.max(1, mine.size() - ownVisible());
                UiUtil.drawRoundedRect(sx, tpos, 2, thumb, 1, 0xFF7289DA);
            }
        }

        // ---- footer buttons ----
        int footY = refreshBtnY();
        int[] fx = footerXs();
        // The same config flag filters sortedMyFlips, so toggling it changes both this label and
        // the list.
        boolean showResolved = ConfigManager.getInstance().isCfShowResolved();
        drawRoundedButton(fx[0], footY, fx[4], 24, 0xFF40444B,
                isHover(mouseX, mouseY, fx[0], footY, fx[4], 24),
                showResolved ? "\u00A7a\u00A7lShow done" : "\u00A77Show done");
        drawRoundedButton(fx[1], footY, fx[4], 24, 0xFFFAA61A, isHover(mouseX, mouseY, fx[1], footY, fx[4], 24), "\u00A7lRANKINGS");
        drawRoundedButton(fx[2], footY, fx[4], 24, 0xFF7289DA, isHover(mouseX, mouseY, fx[2], footY, fx[4], 24), "\u00A7lREFRESH");

        // pay debt button is active only while there is a debt (scammer flag or bank-full pause)
        boolean paidActive = (CoinflipManager.isScammerFlagged() && CoinflipManager.getScammerDebt() > 0) || CoinflipManager.isBankFullPaused();
        // A bank-full pause takes precedence over scammer debt for the amount shown; the debt is
        // truncated to int.
        int debtAmt = CoinflipManager.isBankFullPaused() ? CoinflipManager.getPausedAmount() : (int) CoinflipManager.getScammerDebt();
        int payBg = paidActive ? 0xFFF04747 : 0xFF40444B;
        String payLbl = paidActive ? "\u00A7lPAY DEBT $" + fmtMoney(debtAmt) : "\u00A77No debt to pay";
        drawRoundedButton(fx[3], footY, fx[4], 24, payBg, isHover(mouseX, mouseY, fx[3], footY, fx[4], 24), payLbl);
    }

    // ---- drawing helpers ----

    /** Draws an accent chip section label plus an optional count badge. */
    private void drawSectionLabel(int px, int y, String label, int count) {
        // Thin accent chip left of the label, vertically aligned with the 8 px font.
        UiUtil.drawRoundedRect(px + 8, y + 1, 3, 8, 2, 0xFF7289DA);
        func_73731_b(field_146289_q, "\u00A7l" + label, px + 16, y, 0xFFA3B3FF);
        // A zero count hides the badge entirely.
        if (count > 0) {
            String cnt = String.valueOf(count);
            int cw = field_146289_q.func_78256_a(cnt);
            // Badge starts 8 px after the label's plain width and the number is inset 4 px inside
            // it.
            UiUtil.drawRoundedRect(px + 16 + field_146289_q.func_78256_a(label) + 8, y, cw + 8, 9, 5, 0xFF40444B);
            func_73731_b(field_146289_q, cnt, px + 16 + field_146289_q.func_78256_a(label) + 12, y, 0xFFA3B3FF);
        }
    }

    /** Small rounded square "x" close button. */
    private void drawCloseButton(int x, int y, int mouseX, int mouseY) {
        int size = 16;
        boolean hover = isHover(mouseX, mouseY, x, y, size, size);
        UiUtil.drawRoundedRect(x, y, size, size, size / 3, hover ? 0xFFF04747 : 0xFF40444B);
        UiUtil.drawRoundedOutline(x, y, size, size, size / 3, 0xFF2A2D31);
        // Offsets of 3 and 4 roughly centre the single "x" glyph in the 16 px square.
        func_73731_b(field_146289_q, "x", x + size / 2 - 3, y + size / 2 - 4, 0xFFFFFFFF);
    }

    /** Rounded button with hover tint and outline. */
    private void drawRoundedButton(int x, int y, int w, int h, int color, boolean hover, String text) {
        // Hover lightens the fill by 35 and swaps the dark outline for a light one.
        UiUtil.drawRoundedRect(x, y, w, h, RADIUS / 2, hover ? UiUtil.lighten(color, 35) : color);
        if (hover) {
            UiUtil.drawRoundedOutline(x, y, w, h, RADIUS / 2, 0x88FFFFFF);
        } else {
            UiUtil.drawRoundedOutline(x, y, w, h, RADIUS / 2, 0x66000000);
        }
        // Bold codes are removed before measuring so centring uses the plain width.
        int tw = field_146289_q.func_78256_a(text.replace("\u00A7l", ""));
        func_73731_b(field_146289_q, text, x + (w - tw) / 2, y + (h - 8) / 2 + 1, 0xFFFFFFFF);
    }

    private void drawPlayerHead(int x, int y, int size, String username) {
        UiUtil.drawPlayerHead(Minecraft.func_71410_x(), x, y, size, username);
    }

    private boolean isHover(int mx, int my, int x, int y, int w, int h) {
        // Both edges are inclusive, so a 46 px button at x 10 covers 10 to 56; with a 4 px gap the
        // next starts at 60 and the boxes do not overlap.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private static String fmtMoney(long amount) {
        // US grouping gives 1234567 as "1,234,567" regardless of the system locale.
        return String.format(Locale.US, "%,d", amount);
    }

    /** Truncates {@code text} with "..." so its pixel width fits {@code maxW}. */
    private String clip(String text, int maxW) {
        // Null becomes "", so callers can pass a missing name safely.
        if (text == null) return "";
        if (field_146289_q.func_78256_a(text) <= maxW) return text;
        String ell = "...";
        // Drops one character at a time until text plus "..." fits; if nothing fits the loop
        // empties the text and only "..." is returned.
        while (text.length() > 0 && field_146289_q.func_78256_a(text + ell) > maxW) {
            text = text.substring(0, text.length() - 1);
        }
        return text + ell;
    }

    /** Board id with a leading "cf" prefix stripped. */
    private String shortId(String id) {
        if (id == null) return "";
        // Only a leading cf in any case is removed: "cf123" becomes "123", "CF-9" becomes "-9",
        // and "abc" stays as is.
        return id.replaceFirst("^[cC][fF]", "");
    }

    /**
     * Your flips, newest first (by resolve time, else creation time). Resolved and paid flips
     * are hidden unless show-done is on. Cached until the source list or the toggle changes.
     */
    private List<CoinFlip> sortedMyFlips() {
        List<CoinFlip> src = CoinflipManager.getMyFlips();
        boolean show = ConfigManager.getInstance().isCfShowResolved();
        // Rebuilds when CoinflipManager hands out a new list instance or the show-done flag
        // changes; otherwise the previous sorted copy is reused.
        if (src != mineCacheSrc || show != mineCacheShowResolved) {
            this.mineCacheSrc = src; this.mineCacheShowResolved = show;
            List<CoinFlip> list = new ArrayList<>(src);
            // With show-done off, RESOLVED and PAID flips are removed; other states, CANCELLED
            // included, stay in the list.
            if (!show) list.removeIf(flip -> "RESOLVED".equals(flip.state) || "PAID".equals(flip.state));
            // Second is compared to first, giving newest first; flips with no timestamps get ""
            // and sort to the end.
            Collections.sort(list, (first, second) -> flipTime(second).compareTo(flipTime(first))); // timestamps sort naturally
            this.mineCache = list;
        }
        return mineCache;
    }

    private String flipTime(CoinFlip f) {
        // A non-empty resolve time takes precedence over the creation time.
        return f.resolved != null && !f.resolved.isEmpty() ? f.resolved
                : (f.created != null ? f.created : "");
    }

    private String opponentOf(CoinFlip f) {
        String me = PlayerStore.getInstance().getMinecraftUsername();
        // Without a known username there is no way to tell sides apart, so the opponent text is
        // empty.
        if (me == null) return "";
        if (me.equalsIgnoreCase(f.creator)) {
            // For your own flip with no joiner yet the row reads "waiting for a player..." instead
            // of a name.
            return (f.joiner != null && !f.joiner.isEmpty()) ? "vs " + f.joiner : "waiting for a player...";
        }
        return "vs " + f.creator;
    }

    private String statusText(CoinFlip f) {
        String s = f.state;
        if ("RESOLVED".equals(s)) {
            // PAID needs either the paid flag or both confirmations; only the payer's confirmation
            // gives the awaiting-confirm text.
            if (f.paid || (f.confirmedPaid && f.confirmedReceived)) return "PAID";
            if (f.confirmedPaid) return "PAID (awaiting confirm)";
            return "AWAITING PAYMENT";
        }
        if ("SCAMMED".equals(s)) return "SCAMMER (unpaid)";
        if ("OPEN".equals(s)) return "open";
        // States without a mapping are shown as their raw state string.
        return s;
    }

    private int statusColor(CoinFlip f) {
        String s = f.state;
        if ("RESOLVED".equals(s)) {
            // Green only when the flip counts as paid by the same rule as statusText; any other
            // resolved flip is amber.
            return (f.paid || (f.confirmedPaid && f.confirmedReceived)) ? 0xFF43B581 : 0xFFFAA61A;
        }
        if ("SCAMMED".equals(s)) return 0xFFF04747;
        return 0xFFFFFFFF;
    }

    // ---- input ----

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Only button 0 is handled; other buttons fall through with no effect.
        if (button != 0) return;
        float ui = UiUtil.uiScale();
        // Maps the click into the same scaled space the draw code uses, so hit boxes match what is
        // on screen.
        if (ui != 1.0f) {
            mouseX = UiUtil.scaledMouseX(mouseX, field_146294_l, ui);
            mouseY = UiUtil.scaledMouseY(mouseY, field_146295_m, ui);
        }
        int px = panelX(), py = panelY(), pw = panelW();

        // close
        if (isHover(mouseX, mouseY, panelRight() - 26, py + 9, 16, 16)) {
            Minecraft.func_71410_x().func_147108_a(null);
            return;
        }

        // create bar: amount presets (matches drawn bx layout)
        int cy = createBarY();
        int bx = px + 74, bw = 46, gap = 4;
        for (int amt : new int[]{5000, 10000, 50000}) {
            // Clicking a preset only stores the amount; nothing is sent until GO.
            if (isHover(mouseX, mouseY, bx, cy, bw, 20)) { createAmount = amt; return; }
            bx += bw + gap;
        }
        // side toggles
        if (isHover(mouseX, mouseY, bx, cy, 54, 20)) { createSide = "heads"; return; }
        bx += 54 + gap;
        if (isHover(mouseX, mouseY, bx, cy, 54, 20)) { createSide = "tails"; return; }
        bx += 54 + 8;
        // GO: fire the create request the moment it is clicked
        if (isHover(mouseX, mouseY, bx, cy - 1, 56, 22)) {
            // HEADS stays the default even if the player never touched the toggles
            final String sideFinal = "tails".equals(this.createSide) ? "tails" : "heads";
            final int amtFinal = this.createAmount;
            // The callback only reports the result; a null or false result leaves the previous
            // flash unchanged.
            CoinflipManager.createFlip(amtFinal, sideFinal, ok -> {
                if (ok != null && ok) {
                    this.createFlash = "\u00A7a\u00A7l\u2713 Created $" + (amtFinal / 1000) + "k " + sideFinal.toUpperCase();
                    this.createFlashAt = System.currentTimeMillis();
                }
            });
            return;
        }

        // Footer boxes come from footerXs, the same positions the draw code uses.
        int y = refreshBtnY();
        int[] fx = footerXs();
        if (isHover(mouseX, mouseY, fx[0], y, fx[4], 24)) {
            ConfigManager sc = ConfigManager.getInstance();
            // Flipping the flag also makes sortedMyFlips rebuild on its next call, since the flag
            // no longer matches mineCacheShowResolved.
            sc.setCfShowResolved(!sc.isCfShowResolved()); return;
        }
        // RANKINGS -> the leaderboard page
        if (isHover(mouseX, mouseY, fx[1], y, fx[4], 24)) {
            // Replaces this screen, so func_146281_b runs and the GUI-open flag is cleared.
            Minecraft.func_71410_x().func_147108_a(new RankingsScreen());
            return;
        }
        // REFRESH
        if (isHover(mouseX, mouseY, fx[2], y, fx[4], 24)) {
            CoinflipManager.refreshNow(); return;
        }
        // PAY DEBT
        if (isHover(mouseX, mouseY, fx[3], y, fx[4], 24)) {
            // A click while no debt or pause is active is swallowed without calling payDebtNow.
            if ((CoinflipManager.isScammerFlagged() && CoinflipManager.getScammerDebt() > 0) || CoinflipManager.isBankFullPaused()) CoinflipManager.payDebtNow();
            return;
        }

        // scroll-indicator track jump: click above/below the middle to page the open list
        List<CoinFlip> open = openList();
        if (open.size() > openVisible()) {
            int sx = panelRight() - 8;
            int sc = openStartY(), sh = openVisible() * OPEN_ROW_H;
            // The hit strip spans sx - 3 to sx + 5, wider than the 2 px track. Example: 20 flips,
            // 8 rows, scroll 2: a click in the lower half jumps to min(12, 10) = 10, the upper
            // half to max(0, -6) = 0.
            if (mouseX >= sx - 3 && mouseX <= sx + 5 && mouseY >= sc && mouseY <= sc + sh) {
                if (mouseY < sc + sh / 2) scroll = Math.max(0, scroll - openVisible());
                else scroll = Math.min(maxScroll(), scroll + openVisible());
                return;
            }
        }
        // Same start clamp as drawing, so row i here is the row drawn at the same y.
        int start = Math.min(scroll, Math.max(0, open.size() - openVisible()));
        int cy2 = openStartY();
        for (int i = start; i < open.size() && i < start + openVisible(); i++) {
            CoinFlip f = open.get(i);
            // click the row to join (instant: starts the flip); joining your own = no-op
            if (isHover(mouseX, mouseY, px + 12, cy2, pw - 24, OPEN_ROW_H)) {
                String me = PlayerStore.getInstance().getMinecraftUsername();
                // A click on your own row is consumed without arming anything.
                if (me == null || !me.equalsIgnoreCase(f.creator)) {
                    // first click arms the join, a second click on the same row within 3s confirms it
                    long nowMs = System.currentTimeMillis();
                    // Confirming requires the same id and no more than 3000 ms since arming; the
                    // tick handler also clears expired arms.
                    if (f.id.equals(pendingJoinId) && nowMs - pendingAt <= 3000L) {
                        pendingJoinId = null;
                        // Closing the screen first runs func_146281_b, so CoinflipManager.setGuiOpen(false)
                        // happens before CoinflipManager.acceptFlip.
                        Minecraft.func_71410_x().func_147108_a(null);
                        CoinflipManager.acceptFlip(f);
                    } else {
                        // Clicking another row, or the same row after the window, re-arms with a
                        // fresh time.
                        pendingJoinId = f.id; pendingAt = nowMs;
                    }
                }
                return;
            }
            cy2 += OPEN_ROW_H;
        }

        // own flip cancel buttons
        layoutRows();
        // layoutRows runs just above so ownStartY and ownVisible reflect the current screen size
        // before the own rows are hit-tested.
        List<CoinFlip> mine = sortedMyFlips();

        int my2 = ownStartY();
        int mstart = Math.min(ownScroll, Math.max(0, mine.size() - ownVisible()));
        for (int i = mstart; i < mine.size() && i < mstart + ownVisible(); i++) {
            CoinFlip f = mine.get(i);
            // cancelled flips take no row when drawn, so they take none here either
            if ("CANCELLED".equals(f.state)) continue;
            // Only OPEN flips have a live cancel box, matching the CANCEL button drawn at the same
            // x and y + 1.
            if ("OPEN".equals(f.state) && isHover(mouseX, mouseY, px + pw - 12 - BTN_W, my2 + 1, BTN_W, BTN_H)) {
                CoinflipManager.cancelFlip(f.id);
                return;
            }
            // Advances only for non-cancelled flips, keeping y positions aligned with the drawn
            // rows.
            my2 += OWN_ROW_H;
        }
    }

    @Override
    public boolean func_73868_f() {
        return false; // do not pause the single-player game
    }
}

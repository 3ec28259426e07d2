/*
 * Shows a timed coin-flip animation for a bet between two named players, then the outcome. The
 * constructor fixes a start time, and each draw derives a 0 to 1 progress from the wall clock
 * against it. That progress picks one of three states: a waiting countdown, a spinning coin, or
 * the landed result with sound, stats and Replay/Close buttons. Drawing and clicking apply the
 * same UI scale around the screen centre, so click tests line up with the drawn buttons. After
 * landing plus a grace period, the losing side reports the reveal to CoinflipManager once per
 * screen instance.
 */
package com.melsalor.mcbtools.f;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/** The animated coin-flip reveal screen. */
public class CoinFlipResultScreen extends GuiScreen {

    public static final long DURATION_MS = 2600;
    /**
     * Extra wait after the animation ends before the reveal is reported, so the report comes 3800
     * ms after start.
     */
    private static final long REVEAL_GRACE_MS = 1200;
    private static final int RADIUS = 10;

    private final String flipId;
    private final String result;
    private final String winner;
    private final String loser;
    private final int amount;
    private final boolean iAmWinner;
    private final long start;
    /**
     * Once-only latches for this instance; a Replay builds a new instance, so both latches start
     * false again.
     */
    private boolean landedSoundPlayed = false;
    private boolean admitFired = false;
    /**
     * Refreshed on every draw call, including while the buttons are still hidden.
     */
    private boolean replayHover = false;
    private boolean closeHover = false;

    public CoinFlipResultScreen(String flipId, String result, String winner, String loser,
                                int amount, boolean iAmWinner) {
        // A start time of 0 means the animation starts at construction time.
        this(flipId, result, winner, loser, amount, iAmWinner, 0L);
    }

    /**
     * Starts the flip at the given wall-clock time, or immediately if the time is not positive.
     */
    public CoinFlipResultScreen(String flipId, String result, String winner, String loser,
                                int amount, boolean iAmWinner, long startAtMillis) {
        this.flipId = flipId == null ? "" : flipId;
        this.result = (result == null || result.isEmpty()) ? "heads" : result;
        this.winner = winner == null ? "?" : winner;
        this.loser = loser == null ? "?" : loser;
        this.amount = amount;
        this.iAmWinner = iAmWinner;
        // An absolute start lets the landing moment be fixed ahead of time; until then the waiting
        // state is shown.
        this.start = startAtMillis > 0 ? startAtMillis : System.currentTimeMillis();
    }

    /**
     * Caps the panel at 360x340 but keeps a margin on small screens; a screen 300 wide gives
     * min(360, 276) = 276 and an x of (300-276)/2 = 12.
     */
    private int panelW() { return Math.min(360, field_146294_l - 24); }
    private int panelH() { return Math.min(340, field_146295_m - 48); }
    private int panelX() { return (field_146294_l - panelW()) / 2; }
    private int panelY() { return (field_146295_m - panelH()) / 2; }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Dimmed backdrop
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0x99000000);

        // Apply the UI scale around the screen centre and remap the cursor
        float us = UiUtil.uiScale();
        // The matrix is pushed only when scaling, and the finally below pops only under the same
        // condition, so push and pop stay balanced.
        if (us != 1.0f) {
            GL11.glPushMatrix();
            GL11.glTranslatef(field_146294_l / 2f, field_146295_m / 2f, 0f);
            GL11.glScalef(us, us, 1f);
            GL11.glTranslatef(-field_146294_l / 2f, -field_146295_m / 2f, 0f);
            // The cursor is remapped so hover tests in drawContent compare against the scaled
            // layout.
            mouseX = UiUtil.scaledMouseX(mouseX, field_146294_l, us);
            mouseY = UiUtil.scaledMouseY(mouseY, field_146295_m, us);
        }
        try {
            drawContent(mouseX, mouseY, partialTicks);
        } finally {
            if (us != 1.0f) GL11.glPopMatrix();
        }
    }

    private void drawContent(int mouseX, int mouseY, float partialTicks) {
        try {
            long now = System.currentTimeMillis();
            boolean waiting = now < start;
            // Negative elapsed time clamps to 0 while waiting. For example, 1300 ms after start
            // gives progress 0.5.
            float progress = Math.min(1f, Math.max(0L, now - start) / (float) DURATION_MS);
            boolean done = progress >= 1f;

            int px = panelX(), py = panelY(), pw = panelW(), ph = panelH();

            // Shadow + card + outline
            UiUtil.drawRoundedRect(px + 3, py + 4, pw, ph, RADIUS, 0x55000000);
            UiUtil.drawRoundedRect(px, py, pw, ph, RADIUS, 0xF22C2F33);
            UiUtil.drawRoundedOutline(px, py, pw, ph, RADIUS, 0xFF3E434B);
            UiUtil.drawRoundedRect(px + RADIUS, py, pw - 2 * RADIUS, 3, 2, 0xFF7289DA);

            // Header
            func_73732_a(field_146289_q, "§lCoin Flip", field_146294_l / 2, py + 12, 0xFFA3B3FF);
            // Locale.US fixes the grouping separator, so 1234567 always shows as 1,234,567.
            String amt = String.format(Locale.US, "%,d", amount);
            // The names appear in the header only after landing; while waiting they are shown in
            // the body instead.
            if (done) {
                func_73732_a(field_146289_q, "§7$" + amt + "  §8·  §f" + winner + " §7vs §f" + loser,
                        field_146294_l / 2, py + 24, 0xFFFFFFFF);
            } else {
                func_73732_a(field_146289_q, "§7$" + amt, field_146294_l / 2, py + 24, 0xFFFFFFFF);
            }
            UiUtil.drawLine(px + 16, py + 38, px + pw - 16, py + 38, 0xFF2F333A);

            // ---- Coin area --------------------------------------------------------
            float coinCY = py + ph * 0.42f;
            float coinCX = field_146294_l / 2f;
            // Arc of the hop: at progress 0.5, sin(pi/2) times -38 lifts the coin 38 px, and it is
            // back at rest at 0 and 1.
            float hop = (float) Math.sin(progress * Math.PI) * -38f;
            float coinY = coinCY + hop;
            // The coin radius follows the smaller panel side, so it shrinks along with the panel.
            float coinR = Math.min(pw, ph) / 5.2f;

            if (waiting) {
                // The flip has not started yet.
                int remainSec = (int) Math.max(1, (start - now + 999) / 1000);
                func_73732_a(field_146289_q, "§e§lWaiting for the toss...", field_146294_l / 2, (int) coinCY, 0xFFFFFFFF);
                func_73732_a(field_146289_q,
                        "§7The coin starts in §f" + remainSec + "s§7 - both players see it land at the same time.",
                        field_146294_l / 2, (int) coinCY + 22, 0xFFFFFFFF);
                // The bet preview, so both players know what they're waiting on
                func_73732_a(field_146289_q,
                        "§7$" + amt + " §8·  §f" + winner + " §7vs §f" + loser,
                        field_146294_l / 2, (int) coinCY + 42, 0xFFFFFFFF);
            } else if (!done) {
                // 3D flip illusion: horizontal squash driven by |cos| over several spins
                double rot = progress * 10 * Math.PI;            // 5 full turns
                // At progress 0.5, rot is 5 pi, cos is -1, squash is 1 and front is false, so the
                // loser's face is drawn at full width.
                float squash = (float) Math.abs(Math.cos(rot));
                boolean front = Math.cos(rot) > 0;                   // alternate head / tail
                String face = front ? winner : loser;       // winner's head on one side, loser's on the other
                // Near the zero crossings of cos the coin is drawn as a thin edge rather than a
                // collapsed disc.
                if (squash < 0.18f) {
                    drawEdge(coinCX, coinY, coinR);
                } else {
                    drawCoin(coinCX, coinY, coinR, Math.max(squash, 0.08f), face);
                }
                func_73732_a(field_146289_q, "§7Flipping...", field_146294_l / 2, (int) coinY + (int) coinR + 26, 0xFFFFFFFF);
            } else {
                // Landed
                if (!landedSoundPlayed) {
                    landedSoundPlayed = true;
                    playResultSound();
                }
                // Report the reveal once, after the animation plus a grace period.
                if (!admitFired && now >= start + DURATION_MS + REVEAL_GRACE_MS) {
                    admitFired = true;
                    if (!iAmWinner) {
                        // Only the losing side reports the result.
                        CoinflipManager.onResultRevealed(flipId, winner, amount);
                    }
                }
                // Settled coin face
                drawCoin(coinCX, coinY, coinR, 1f, winner);
                func_73732_a(field_146289_q, "§l" + result.toUpperCase(), field_146294_l / 2, (int) coinY + (int) coinR + 16, 0xFFFAA61A);
                String verdict = iAmWinner ? "§lYou WIN +$" + amt + "!" : "§lYou LOSE -$" + amt;
                int verdictColor = iAmWinner ? 0xFF43B581 : 0xFFF04747;
                func_73732_a(field_146289_q, verdict, field_146294_l / 2, (int) coinY + (int) coinR + 28, verdictColor);
                // players
                int chipY = (int) coinY + (int) coinR + 42;
                // The winner chip ends 40 px left of centre and the loser chip starts 40 px right
                // of it.
                drawPlayerChip(field_146294_l / 2 - 40, chipY, winner, true, true);
                drawPlayerChip(field_146294_l / 2 + 40, chipY, loser, false, false);

                // Current overall stats
                int won = CoinflipManager.getStatsWon();
                int lost = CoinflipManager.getStatsLost();
                double net = CoinflipManager.getStatsProfit();
                String netPrefix = net >= 0 ? "§a+$" : "§c-$";
                // The sign comes from the prefix and the magnitude is truncated to whole units, so
                // a net of -12.7 shows as "-$12".
                String netText = String.format(Locale.US, "%,d",
                        (long) Math.abs(net));
                func_73732_a(field_146289_q, "§7Now: §a" + won + " won§7 · §c"
                                + lost + " lost§7 · " + netPrefix + netText,
                        field_146294_l / 2, chipY + 18, 0xFFFFFFFF);

                String fair = "§8Server-seeded 50/50 coin" + (flipId.isEmpty() ? "" : " · flip #" + flipId);
                func_73732_a(field_146289_q, fair, field_146294_l / 2, py + ph - 52, 0xFFFFFFFF);
            }

            // Buttons
            int by = py + ph - 34;
            int cx = field_146294_l / 2;
            // Replay covers cx-96..cx-8 and Close covers cx+8..cx+96. The edges are inclusive, and
            // func_73864_a uses the same rectangles.
            replayHover = isHover(mouseX, mouseY, cx - 96, by, 88, 24);
            closeHover = isHover(mouseX, mouseY, cx + 8, by, 88, 24);
            if (done) {
                drawRoundedButton(cx - 96, by, 88, 24, 0xFF40444B, replayHover, "§lReplay");
                drawRoundedButton(cx + 8, by, 88, 24, 0xFF7289DA, closeHover, "§lClose");
            }
        } catch (Throwable ex) {
            // Any failure while drawing is shown as an error line instead of being thrown out of
            // the draw call.
            try {
                func_146276_q_();
                func_73732_a(field_146289_q, "§cResult screen error: " + ex, field_146294_l / 2, field_146295_m / 2, 0xFFFFFF);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Only button 0 is handled. Coordinates are remapped the same way as in drawing, so the
        // rectangles match.
        if (button != 0) return;
        float us = UiUtil.uiScale();
        if (us != 1.0f) {
            mouseX = UiUtil.scaledMouseX(mouseX, field_146294_l, us);
            mouseY = UiUtil.scaledMouseY(mouseY, field_146295_m, us);
        }
        // Clicks are ignored until the animation has finished. This also covers the waiting state,
        // where elapsed time is negative.
        if (System.currentTimeMillis() - start < DURATION_MS) return; // not finished yet
        int by = panelY() + panelH() - 34;
        int cx = field_146294_l / 2;
        if (isHover(mouseX, mouseY, cx - 96, by, 88, 24)) {
            // Replay opens a fresh screen through the 6-argument constructor, so the new animation
            // starts now rather than at the original start time.
            Minecraft.func_71410_x().func_147108_a(new CoinFlipResultScreen(flipId, result, winner, loser, amount, iAmWinner));
        } else if (isHover(mouseX, mouseY, cx + 8, by, 88, 24)) {
            Minecraft.func_71410_x().func_147108_a(null);
        }
    }

    private boolean isHover(int mx, int my, int bx, int by, int bw, int bh) {
        return mx >= bx && mx <= bx + bw && my >= by && my <= by + bh;
    }

    private void drawRoundedButton(int x, int y, int w, int h, int color, boolean hover, String text) {
        // Hover lightens the fill by 35 and brightens the outline.
        int fill = hover ? UiUtil.lighten(color, 35) : color;
        UiUtil.drawRoundedRect(x, y, w, h, 5, fill);
        UiUtil.drawRoundedOutline(x, y, w, h, 5, hover ? 0x88FFFFFF : 0x66000000);
        // The text is measured without the bold code. With h = 24, the text sits (24-8)/2+1 = 9 px
        // below the top.
        int tw = field_146289_q.func_78256_a(text.replace("§l", ""));
        func_73731_b(field_146289_q, text, x + (w - tw) / 2, y + (h - 8) / 2 + 1, 0xFFFFFFFF);
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    // ---------- drawing primitives ----------

    /** Full coin: shadow + gold rim and face, the player head when wide enough, and a gold tint on top. */
    private void drawCoin(float cx, float cy, float r, float squashX, String face) {
        // Clamps the horizontal scale to at least 0.05 so the ellipse never collapses to zero
        // width.
        float sx = Math.max(squashX, 0.05f);
        GL11.glPushMatrix();
        GL11.glTranslatef(cx, cy, 0);
        GL11.glScalef(sx, 1f, 1f);
        // Shadow
        drawEllipse(1.5, 2.0, r, r, 0x50000000);
        // Gold rim
        drawEllipse(0, 0, r, r, 0xFFB8860B);
        // Gold face
        drawEllipse(0, 0, r * 0.9, r * 0.9, 0xFFE6B800);
        GL11.glPopMatrix();
        GL11.glColor4f(1f, 1f, 1f, 1f);

        // Face image (player head) when the coin is wide enough to read
        if (squashX > 0.45f && face != null) {
            GL11.glPushMatrix();
            GL11.glTranslatef(cx, cy, 0);
            GL11.glScalef(sx, 1f, 1f);
            int size = (int) (r * 0.7);
            UiUtil.drawPlayerHead(Minecraft.func_71410_x(), -size / 2, -size / 2, size, face);
            GL11.glPopMatrix();
        }
        // Translucent gold tint over the face
        GL11.glPushMatrix();
        GL11.glTranslatef(cx, cy, 0);
        GL11.glScalef(sx, 1f, 1f);
        drawEllipse(0, 0, r - 1, r - 1, 0x28B8860B);
        GL11.glPopMatrix();
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    private void drawPlayerChip(int x, int y, String player, boolean highlighted, boolean alignRight) {
        int size = 14;
        int width = size + 6 + field_146289_q.func_78256_a(player);
        // With alignRight the chip ends at x, and its width is the head, a 6 px gap and the name.
        int startX = alignRight ? x - width : x;
        UiUtil.drawPlayerHead(Minecraft.func_71410_x(), startX, y, size, player);
        func_73731_b(field_146289_q, player, startX + size + 6, y + 3, highlighted ? 0xFFFAA61A : 0xFFB9BBBE);
    }

    /** The coin edge-on during the flip — a thin strip. */
    private void drawEdge(float cx, float cy, float r) {
        GL11.glPushMatrix();
        GL11.glTranslatef(cx, cy, 0);
        // The outer and inner ellipses ignore the squash and keep a fixed narrow width with the
        // full radius as height.
        drawEllipse(0, 0, 1.8, r, 0xFFB8860B);
        drawEllipse(0, 0, 0.7, r, 0xFF6B4A00);
        GL11.glPopMatrix();
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    /** Filled ellipse drawn as a 48-segment triangle fan. */
    private void drawEllipse(double cx, double cy, double rx, double ry, int color) {
        // Splits the packed colour into alpha, red, green and blue bytes for glColor4f.
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        GL11.glEnable(GL11.GL_BLEND);
        // Texturing is turned off so the fan is filled with the flat colour only.
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(r / 255f, g / 255f, b / 255f, a / 255f);
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glVertex2d(cx, cy);
        int segments = 48;
        // The loop runs to i <= segments, so 49 rim vertices plus the centre close the fan back
        // onto its first point.
        for (int i = 0; i <= segments; i++) {
            double ang = i * 2.0 * Math.PI / segments;
            GL11.glVertex2d(cx + Math.cos(ang) * rx, cy + Math.sin(ang) * ry);
        }
        GL11.glEnd();
        // Afterwards texturing is on, blending is off and the colour is white, whatever the state
        // was before the call.
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    private void playResultSound() {
        try {
            // Respects the configured sound toggle. Any error here is swallowed, so a sound
            // failure cannot break the result screen.
            if (!com.melsalor.mcbtools.c.ConfigManager.getInstance().isSoundEnabled()) return;
            String id = iAmWinner ? "random.levelup" : "note.bass";
            Minecraft.func_71410_x().func_147118_V().func_147682_a(
                    PositionedSoundRecord.func_147674_a(new ResourceLocation(id), 1.0f));
        } catch (Throwable ignored) {
        }
    }
}

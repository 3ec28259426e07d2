/*
 * Shows a modal countdown while the player joins another player's coinflip, then hands off to the
 * result screen. Two seconds after the screen opens, the tick method calls
 * CoinflipManager.doAccept once. Its callback either stores the result and its reveal time or
 * marks the join failed with a message. Drawing reads those same fields to show either a countdown
 * with a status line, or the error with a Close button. Once a result is stored and the reveal
 * time passes, the tick closes the screen and calls CoinflipManager.openResult.
 */
package com.melsalor.mcbtools.f;

import java.util.Locale;

import com.melsalor.mcbtools.a.a.CoinFlip;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.opengl.GL11;

public class CoinflipJoinScreen extends GuiScreen {
    private static final long DURATION_MS = 3000;
    /**
     * Delay after opening before the accept request is made.
     */
    private static final long CHECK_AT_MS = 2000;
    /**
     * Fallback reveal delay, used while the result carries no reveal time.
     */
    private static final long REVEAL_AT_MS = 3000;
    private static final int  RADIUS      = 10;

    private final CoinFlip flip;
    private final long start;
    /**
     * Zero means no reveal time has been received yet; volatile makes the callback's write visible
     * to whichever thread reads it.
     */
    private volatile long revealAtLocal = 0;
    private boolean fired = false;
    private boolean failed = false;
    private boolean resultReady = false;
    private String errorMsg = null;
    private CoinFlip result = null;

    public CoinflipJoinScreen(CoinFlip flip) {
        this.flip = flip;
        this.start = System.currentTimeMillis();
    }

    /**
     * Before a result arrives, a screen opened at t gives t + 3000; afterwards the result's
     * revealAt is used.
     */
    private long revealEnd() { return revealAtLocal > 0 ? revealAtLocal : start + REVEAL_AT_MS; }

    public boolean func_73868_f() { return false; }

    public void func_73876_c() {
        long elapsed = System.currentTimeMillis() - start;
        // fired is set before the call, so later ticks never call doAccept again, whether or not
        // the callback has run yet.
        if (!fired && !failed && elapsed >= CHECK_AT_MS) {
            fired = true;
            CoinflipManager.doAccept(flip, (res, detail) -> {
                // A true result with null detail is still treated as a failure.
                if (res && detail != null) {
                    result = detail;
                    revealAtLocal = detail.revealAt;
                    resultReady = true;
                } else {
                    failed = true;
                    errorMsg = "Couldn't join - the flip may have already been taken or cancelled.";
                }
            });
        }

        if (resultReady && result != null) {
            if (System.currentTimeMillis() >= revealEnd()) {
                // Cleared first so the close-and-open handoff happens only once.
                resultReady = false;    
                // The win check compares the name from func_110432_I().func_111285_a() with the
                // winner, ignoring case.
                boolean won = Minecraft.func_71410_x().func_110432_I().func_111285_a().equalsIgnoreCase(result.winner);
                Minecraft.func_71410_x().func_147108_a(null);
                CoinflipManager.openResult(result.id, result.result,
                        result.winner, result.loser, result.amount, won, result.revealAt);
            }
        }
    }

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73734_a(0, 0, this.field_146294_l, this.field_146295_m, 0x99000000);

        float s = UiUtil.uiScale();
        // Scales about the screen centre and maps the mouse into the same space so hover tests
        // line up. s is read once, so the pop in finally matches the push.
        if (s != 1.0f) {
            GL11.glPushMatrix();
            GL11.glTranslatef(this.field_146294_l / 2.0f, this.field_146295_m / 2.0f, 0.0f);
            GL11.glScalef(s, s, 1.0f);
            GL11.glTranslatef(-this.field_146294_l / 2.0f, -this.field_146295_m / 2.0f, 0.0f);
            mouseX = UiUtil.scaledMouseX(mouseX, this.field_146294_l, s);
            mouseY = UiUtil.scaledMouseY(mouseY, this.field_146295_m, s);
        }
        try {
            drawContent(mouseX, mouseY, partialTicks);
        } finally {
            if (s != 1.0f) GL11.glPopMatrix();
        }
    }

    private void drawContent(int mouseX, int mouseY, float partialTicks) {
       try {

        long elapsed = System.currentTimeMillis() - start;
        // The panel is centred. A screen width of 300 gives pw = min(360, 276) = 276 and px = 12.
        int px = (this.field_146294_l - panelW()) / 2;
        int py = (this.field_146295_m - panelH()) / 2;
        int pw = panelW(), ph = panelH();

        UiUtil.drawRoundedRect(px + 3, py + 4, pw, ph, RADIUS, 0x55000000);
        UiUtil.drawRoundedRect(px, py, pw, ph, RADIUS, 0xFB2C2F33);
        UiUtil.drawRoundedOutline(px, py, pw, ph, RADIUS, 0xFF3E434B);
        UiUtil.drawRoundedRect(px + RADIUS, py, pw - RADIUS * 2, 3, 2, 0xFF7289DA);

        this.func_73732_a(this.field_146289_q, "\u00a7lCoinflip", this.field_146294_l / 2, py + 12, 0xFFA3B3FF);
        // The joiner takes the opposite side: any creatorSide other than "heads" (ignoring case)
        // gives "heads".
        String joinSide = "heads".equalsIgnoreCase(flip.creatorSide) ? "tails" : "heads";
        // US grouping, so 1234567 shows as "1,234,567".
        String amt = String.format(Locale.US, "%,d", flip.amount);
        this.func_73732_a(this.field_146289_q,
                "Joining \u00a7f" + flip.creator + "\u00a77's flip - \u00a7b$" + amt + "\u00a77 on \u00a7f" + joinSide,
                this.field_146294_l / 2, py + 24, -1);

        UiUtil.drawLine(px + 16, py + 38, px + pw - 16, py + 38, 0xFF2F333A);

        int head = 26;
        UiUtil.drawPlayerHead(Minecraft.func_71410_x(), this.field_146294_l / 2 - head / 2, py + 46, head, flip.creator);
        this.func_73732_a(this.field_146289_q, "\u00a7f" + flip.creator, this.field_146294_l / 2, py + 46 + head + 6, -1);

        int mid = py + ph / 2 - 2;
        if (failed) {
            this.func_73732_a(this.field_146289_q, "\u00a7c\u00a7l" + errorMsg, this.field_146294_l / 2, mid - 20, -1);
            boolean hot = isHover(mouseX, mouseY, this.field_146294_l / 2 - 44, py + ph - 34, 88, 24);
            drawRoundedButton(this.field_146294_l / 2 - 44, py + ph - 34, 88, 24, 0xFF7289DA, hot, "\u00a7lClose");
        } else {
            this.func_73732_a(this.field_146289_q, "\u00a7e\u00a7lThe coin is tossed as soon", this.field_146294_l / 2, mid - 36, -1);
            this.func_73732_a(this.field_146289_q, "\u00a7e\u00a7las this ends - you're locked in!", this.field_146294_l / 2, mid - 26, -1);

            long msLeft = Math.max(0L, revealEnd() - System.currentTimeMillis());
            // Rounds the remaining milliseconds up to whole seconds, clamped to 1..3. 2500 ms
            // gives 3, 0 gives 1, and 4200 gives 5, clamped to 3.
            int secs = Math.max(1, Math.min(3, (int) ((msLeft + 999L) / 1000L))); 
            drawBigCentered(String.valueOf(secs), this.field_146294_l / 2, mid, 3.0F, -1);

            String status;
            int scol;
            // The branch order sets which status wins; resultReady is checked before the time
            // test, so it replaces the verifying text as soon as the callback succeeds.
            if (!fired) {
                status = "Checking your balance...";
                scol = 0xFFB9BBBE;
            } else if (resultReady) {
                status = "Balance verified - revealing the result...";
                scol = 0xFFA3B3FF;
            } else if (elapsed >= CHECK_AT_MS) {
                status = "Verifying balance and locking the flip...";
                scol = 0xFFB9BBBE;
            } else {
                status = "Joining in progress...";
                scol = 0xFFB9BBBE;
            }
            this.func_73732_a(this.field_146289_q, status, this.field_146294_l / 2, mid + 34, scol);

            // Cancel appears only before the accept call, which matches the condition in the click
            // handler.
            if (!fired) {
                boolean hot = isHover(mouseX, mouseY, this.field_146294_l / 2 - 44, py + ph - 34, 88, 24);
                drawRoundedButton(this.field_146294_l / 2 - 44, py + ph - 34, 88, 24, 0xFFF04747, hot, "\u00a7lCancel");
            }
        }
       } catch (Throwable t) {
        // If drawing throws, this redraws the background with the error text, and any failure in
        // that fallback is ignored.
        try {
            func_146276_q_();
            this.func_73732_a(this.field_146289_q, "\u00a7cCountdown error: " + t, this.field_146294_l / 2, this.field_146295_m / 2, 0xFFFFFF);
        } catch (Throwable ignored) {}
       }
    }

    protected void func_73864_a(int mouseX, int mouseY, int button) {
        // Only button 0 is handled.
        if (button != 0) return;
        float s = UiUtil.uiScale();
        // Uses the same mapping as the draw method, so the click areas match the drawn buttons.
        if (s != 1.0f) {
            mouseX = UiUtil.scaledMouseX(mouseX, this.field_146294_l, s);
            mouseY = UiUtil.scaledMouseY(mouseY, this.field_146295_m, s);
        }
        int py = (this.field_146295_m - panelH()) / 2;
        int ph = panelH();
        // After a failure only the Close area acts. After a successful accept call, no click does
        // anything.
        if (failed) {
            if (isHover(mouseX, mouseY, this.field_146294_l / 2 - 44, py + ph - 34, 88, 24)) {
                Minecraft.func_71410_x().func_147108_a(null);
            }
            return;
        }
        if (!fired && isHover(mouseX, mouseY, this.field_146294_l / 2 - 44, py + ph - 34, 88, 24)) {
            Minecraft.func_71410_x().func_147108_a(null);
        }
    }

    /**
     * The panel is at most 360×260, with a 12-pixel margin on each side and 24 pixels above and
     * below on smaller screens.
     */
    private int panelW() { return Math.min(360, this.field_146294_l - 24); }
    private int panelH() { return Math.min(260, this.field_146295_m - 48); }
    /**
     * Edges are inclusive on all four sides.
     */
    private boolean isHover(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
    private void drawRoundedButton(int x, int y, int w, int h, int color, boolean hot, String text) {
        UiUtil.drawRoundedRect(x, y, w, h, 5, hot ? UiUtil.lighten(color, 35) : color);
        UiUtil.drawRoundedOutline(x, y, w, h, 5, hot ? 0x88FFFFFF : 0x66000000);
        int tw = this.field_146289_q.func_78256_a(text.replace("\u00a7l", ""));
        this.func_73731_b(this.field_146289_q, text, x + (w - tw) / 2, y + (h - 8) / 2 + 1, -1);
    }

    /**
     * Translating before scaling enlarges the text about (cx, cy) rather than about the screen
     * origin.
     */
    private void drawBigCentered(String text, int cx, int cy, float scale, int color) {
        GL11.glPushMatrix();
        GL11.glTranslatef(cx, cy, 0.0F);
        GL11.glScalef(scale, scale, 1.0F);
        this.func_73732_a(this.field_146289_q, text, 0, 0, color);
        GL11.glPopMatrix();
    }
}

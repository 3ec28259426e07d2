/*
 * Shows and edits the chat translation settings as a centred, rounded panel, writing every change
 * to the ConfigManager singleton the moment it is clicked, with no separate apply step here. The
 * panel has two states: collapsed, with colour swatches, style toggles and a sample line, and
 * expanded, a taller panel with a search box and a scrollable, filtered language list anchored
 * under the incoming or the outgoing picker. drawContent, the click handler and the wheel handler
 * each rebuild the same layout from the screen size and the dropdown flags, so a changed offset
 * has to be changed in all three. Picking a language writes that target, posts a chat confirmation
 * and closes the screen. While a list is open and the search field reports focus, keystrokes go to
 * the field instead of the screen.
 */
package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.c.ConfigManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.ChatComponentText;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Rounded, dark-themed panel for the chat translation settings.
 *
 * Drawn at the shared uiScale(); the mouse is mapped back into scaled space
 * so clicks line up with what is drawn.
 */
public class TranslateSettingsScreen extends GuiScreen {

   /**
    * Height of every language row and of both language triggers; the list drawing, the row hit
    * test and the wheel handler all step by this value.
    */
   private static final int ROW_H = 20;
   private static final int HEADER_H = 80;
   /**
    * Upper bound on panel width; narrower screens use the width minus 40, e.g. a width of 854
    * gives 380 and a width of 300 gives 260.
    */
   private static final int PANEL_W = 380;
   /**
    * Index into filtered() of the first row shown; it resets to 0 when a list opens or the search
    * text changes, and drawContent clamps it to the last full page.
    */
   private int scroll = 0;
   private boolean wasDown = false;
   private GuiTextField searchField = null;
   /**
    * Besides showing the list, this selects the taller panel height, hides the colour and style
    * rows and moves the target trigger up from y+160 to y+80.
    */
   private boolean dropdownOpen = false;
   /**
    * Read only together with dropdownOpen: when true, the search box sits under the outgoing
    * picker and a picked code becomes the outgoing target rather than the incoming one.
    */
   private boolean dropdownIsOutgoing = false;

   /**
    * Swatch colour codes; COLOUR_RGB is read at the same index, so both arrays must keep the same
    * length and order.
    */
   private static final String[] COLOURS = { "f", "7", "6", "b", "a", "c", "9",
           "d", "e" };
   private static final String[] COLOUR_RGB = { "FFFFFF", "AAAAAA", "FFAA00",
           "55FFFF", "55FF55", "FF5555", "5555FF", "FF55FF", "FFFF55" };

   public TranslateSettingsScreen() {
   }

   @Override
   public void func_73866_w_() {
      // Each time this runs the panel starts collapsed at the top of the list, and a fresh search
      // field replaces the old one, so earlier search text does not carry over.
      this.scroll = 0;
      this.dropdownOpen = false;
      this.dropdownIsOutgoing = false;
      // Created at 0,0 with width 0; drawContent assigns its real position and width on every
      // frame while a list is open.
      this.searchField = new GuiTextField(0, this.field_146289_q, 0, 0, 0, 14);
      this.searchField.func_146203_f(24);
      this.searchField.func_146205_d(true);
      this.searchField.func_146195_b(false);
   }

   /** Languages filtered by the search box (by name OR code). */
   private List<String[]> filtered() {
      // With no field yet the query is empty, which keeps every language; trimming and
      // lower-casing make " FR " match any entry whose code or name contains "fr".
      String q = searchField == null ? "" : searchField.func_146179_b().trim().toLowerCase();
      List<String[]> out = new ArrayList<String[]>();
      // Each entry is read as code at [0] and display name at [1], and the result keeps the order
      // of ChatTranslator.LANGUAGES.
      for (String[] e : ChatTranslator.LANGUAGES) {
         if (q.isEmpty() || e[0].toLowerCase().contains(q) || e[1].toLowerCase().contains(q)) {
            out.add(e);
         }
      }
      return out;
   }

   @Override
   public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
      this.func_146276_q_();
      // Render at the shared uiScale, then map the mouse back to scaled space
      // so hits line up.
      float s = UiUtil.uiScale();
      // Push and pop happen only when the scale differs from 1.
      boolean scaled = s != 1.0F;
      if (scaled) {
         // Scales about the screen centre c, so a point p is drawn at c + s*(p - c); e.g. s=0.8 on
         // a width of 800 draws x=100 at 400 + 0.8*(100-400) = 160.
         GL11.glPushMatrix();
         GL11.glTranslatef(this.field_146294_l / 2.0F,
                 this.field_146295_m / 2.0F, 0.0F);
         GL11.glScalef(s, s, 1.0F);
         GL11.glTranslatef(-this.field_146294_l / 2.0F,
                 -this.field_146295_m / 2.0F, 0.0F);
         mouseX = UiUtil.scaledMouseX(mouseX, this.field_146294_l, s);
         mouseY = UiUtil.scaledMouseY(mouseY, this.field_146295_m, s);
      }
      try {
         drawContent(mouseX, mouseY, partialTicks);
      } finally {
         if (scaled) {
            GL11.glPopMatrix();
         }
      }
   }

   /**
    * Lays the rows out top to bottom, each y derived from the row above, in the coordinate space
    * that the mouse was mapped into.
    */
   private void drawContent(int mouseX, int mouseY, float partialTicks) {
      int sw = this.field_146294_l;
      int sh = this.field_146295_m;
      int w = Math.min(PANEL_W, sw - 40);
      // Collapsed height, kept between 180 and 300: a height of 480 gives min(300, 460) = 300, and
      // a height of 190 gives max(180, 170) = 180.
      int minH = Math.min(300, Math.max(180, sh - 20));
      // While the language dropdown is open the panel uses the larger height
      // so more of the list fits.
      int maxH = Math.min(Math.min(sh - 40, 1460), 560);
      // The expanded height is the smaller of 560 and the screen height minus 40; because y
      // centres on h, the panel top moves when the list opens, e.g. a height of 480 gives y=90
      // collapsed and y=20 expanded.
      int h = dropdownOpen ? maxH : minH;
      // Every hit test in the click and wheel handlers starts from this same x and y.
      int x = (sw - w) / 2;
      int y = (sh - h) / 2;

      // Shadow + panel
      UiUtil.drawRoundedRect(x + 3, y + 4, w, h, 10, 0x55000000);
      UiUtil.drawRoundedRect(x, y, w, h, 10, 0xFF2C2F33);
      UiUtil.drawRoundedOutline(x, y, w, h, 10, 0xFF3E434B);
      UiUtil.drawRoundedRect(x + 10, y, w - 20, 3, 2, 0xFF7289DA);

      // ── Title row ────────────────────────────────────────────────
      UiUtil.drawRoundedRect(x + 8, y + 3, w - 16, 31, 8, 0x1E7289DA);
      this.func_73731_b(this.field_146289_q,
              "\u00a7l\u00a7fChat Translation", x + 14, y + 9, 0xFFFFFFFF);

      // Config values are read fresh each frame, so a click shows its effect on the next frame
      // without any local copy.
      boolean on = ConfigManager.getInstance().isTranslateEnabled();
      String tgt = ConfigManager.getInstance().getTranslateTarget();
      String tgtName = ChatTranslator.languageName(tgt);
      String status = ((on ? "\u00a7aON" : "\u00a7cOFF") + "\u00a77  \u00b7  Target: \u00a7f")
              + tgtName;
      this.func_73731_b(this.field_146289_q, status, x + 14, y + 25, 0xFFB9BBBE);

      // Close X
      int cX = x + w - 24;
      // The close box is 16x16 at (x+w-24, y+9); the click handler tests the same square.
      int cY = y + 9;
      UiUtil.drawRoundedRect(cX, cY, 16, 16, 4, 0xFF36393F);
      this.func_73731_b(this.field_146289_q, "X",
              cX + (16 - this.field_146289_q.func_78256_a("X")) / 2, cY + 4,
              0xFFFFFFFF);

      // ── Toggle row ───────────────────────────────────────────────
      int tW = 64;
      int tH = 18;
      // The pill is right-aligned 14 px inside the panel edge at y+44 in both states; the click
      // handler repeats these four numbers.
      int tX = x + w - tW - 14;
      int tY = y + 44;
      String label = "\u00a7fTranslate other players' chat";
      this.func_73731_b(this.field_146289_q, label, x + 14, tY + 5, 0xFFFFFFFF);
      UiUtil.drawRoundedRect(tX, tY, tW, tH, 9, on ? 0xFF43B581 : 0xFF40444B);
      if (on) {
         UiUtil.drawRoundedOutline(tX, tY, tW, tH, 9, 0x66FFFFFF);
      }
      // Centred by subtracting the label's rendered width from the pill width and halving the
      // rest.
      this.func_73731_b(this.field_146289_q, on ? "ON" : "OFF",
              tX + (tW - this.field_146289_q.func_78256_a(on ? "ON" : "OFF"))
                      / 2, tY + 5, 0xFFFFFFFF);

      // ── Translation text colour & styling row ────────────────────
      // (Horizontal row of rounded colour swatches, then B / I / U style
      // toggles; hidden while the dropdown is open.)
      String col = ConfigManager.getInstance().getTranslateColour();
      // Shared left inset for labels and rows; the click handler writes it as the literal 14.
      int labelInset = 14;
      int curY;
      if (!dropdownOpen) {
         int cy = y + 66;
         this.func_73731_b(this.field_146289_q, "\u00a77TEXT COLOUR",
                 x + labelInset, cy, 0xFFB9BBBE);

         // Swatches step 32 px (24 plus an 8 px gap), so the ninth starts at x+270 and ends at
         // x+294.
         int sw2 = 24, gap = 8;
         int swY = cy + 14;
         for (int i = 0; i < COLOURS.length; i++) {
            int swX = x + labelInset + i * (sw2 + gap);
            // Parsed, then given a full alpha byte; the second rect below swaps that alpha for
            // 0xB3, so the colour is drawn partly see-through over the dark base rect.
            int rgb = (int) Long.parseLong(COLOUR_RGB[i], 16) | 0xFF000000;
            // The selected swatch is the one whose code matches the configured colour, ignoring
            // case; it gets the white outline.
            boolean selw = COLOURS[i].equalsIgnoreCase(col);
            UiUtil.drawRoundedRect(swX, swY, sw2, 20, 4, 0xFF2B2E33);
            UiUtil.drawRoundedRect(swX, swY, sw2, 20, 4, 0xB3000000 | (rgb & 0xFFFFFF));
            // The letter carries the bold code and the swatch's own colour code, so each swatch
            // previews its colour as text.
            this.func_73731_b(this.field_146289_q, "\u00a7l\u00a7" + COLOURS[i] + "A",
                    swX + (sw2 - this.field_146289_q.func_78256_a("A")) / 2, swY + 6, 0xFFFFFFFF);
            UiUtil.drawRoundedOutline(swX, swY, sw2, 20, 4,
                    selw ? 0xFFFFFFFF : 0xFF565B64);
         }

         // Bold / Italic / Underline — rounded toggle pills, clear ON/OFF
         // coloring (lit accent when on, dark when off).
         int ly2 = swY + 24;
         this.func_73731_b(this.field_146289_q, "\u00a77TEXT STYLE", x + labelInset, ly2, 0xFFB9BBBE);
         // Each pair is a label and the code used to draw it in its own style; the order must
         // match on2 and the click handler's idx branches (0 bold, 1 italic, 2 underline).
         String[][] styles = { { "Bold", "l" }, { "Italic", "o" }, { "Underline", "n" } };
         boolean[] on2 = { ConfigManager.getInstance().isTranslateBold(),
                 ConfigManager.getInstance().isTranslateItalic(),
                 ConfigManager.getInstance().isTranslateUnderline() };
         int bW = 72, bH = 20, bGap = 8;
         int bY = ly2 + 14;
         for (int i = 0; i < styles.length; i++) {
            // Buttons step 80 px (72 plus an 8 px gap), the stride the click handler divides by.
            int bX = x + labelInset + i * (bW + bGap);
            UiUtil.drawRoundedRect(bX, bY, bW, bH, 5, on2[i] ? 0xFF7289DA : 0xFF36393F);
            if (on2[i]) {
               UiUtil.drawRoundedOutline(bX, bY, bW, bH, 5, 0x88A3B3FF);
            }
            // This draw call is passed the button's centre x rather than its left edge.
            this.func_73732_a(this.field_146289_q,
                    "\u00a7" + styles[i][1] + styles[i][0], bX + bW / 2, bY + 5, 0xFFFFFFFF);
         }
         // y+146 puts the target trigger at y+146+14 = y+160, the collapsed value the click
         // handler hard-codes.
         curY = y + 66 + 80; // rows end after styles
      } else {
         // With the list open the target label takes the colour row's place, so its trigger lands
         // at y+80, the click handler's other value.
         curY = y + 66;
      }

      // ── Target row (dropdown trigger shows the current pick + arrow) ──
      // Drawn after the styles; when the dropdown is open it moves up to sit
      // directly above the search box.
      this.func_73731_b(this.field_146289_q, "\u00a77TARGET LANGUAGE",
              x + labelInset, curY, 0xFFB9BBBE);
      int dW = w - 28;
      int dH = ROW_H;
      int dX = x + labelInset;
      int dY = curY + 14;
      // Highlighted while the dropdown is open for this field; the arrow
      // shows ▲ when open and ▼ when closed.
      UiUtil.drawRoundedRect(dX, dY, dW, dH, 5, (dropdownOpen && !dropdownIsOutgoing) ? 0xFF1E2124 : 0xFF36393F);
      UiUtil.drawRoundedOutline(dX, dY, dW, dH, 5, (dropdownOpen && !dropdownIsOutgoing) ? 0x887289DA : 0x333E434B);
      // Shows the name from ChatTranslator with the code upper-cased, e.g. "fr" appears as "(FR)".
      this.func_73731_b(this.field_146289_q, "\u00a7f" + tgtName
                      + "\u00a77 (" + tgt.toUpperCase() + ")", dX + 6, dY + 5,
              0xFFDCDDDE);
      // Dropdown arrow
      this.func_73731_b(this.field_146289_q, "\u00a7f" + ((dropdownOpen && !dropdownIsOutgoing) ? "\u25B2" : "\u25BC"),
              x + w - 26, dY + 5, 0xFFB9BBBE);

      // ── Outgoing-translation rows ────────────────────────────────
      // Mirrors the target/dropdown rows for your OWN chat. Positions are
      // always computed (so the open-list y is stable); only DRAWN when the
      // dropdown is closed or was opened from the outgoing picker.
      int oLabelY = dY + dH + 8;           // "OUTGOING CHAT" header
      // Relative to dY these rows sit at +28, +46, +72 and +86; the click and wheel handlers
      // rebuild those sums by hand.
      int oToggleY = oLabelY + 18;         // ON/OFF pill
      int oTgtLabelY = oToggleY + 26;      // "OUTGOING TARGET LANGUAGE" header
      int oTgtY = oTgtLabelY + 14;         // outgoing target dropdown trigger
      // Skipped only while the incoming list is open, because its search box and rows fill this
      // space below dY.
      if (!dropdownOpen || dropdownIsOutgoing) {
         // divider + section header
         this.func_73731_b(this.field_146289_q,
                 "\u00a77\u2500\u2500\u2500 OUTGOING CHAT \u2500\u2500\u2500", x + labelInset, oLabelY, 0xFFB9BBBE);
         boolean oOn = ConfigManager.getInstance().isOutgoingTranslateEnabled();
         String oTgt = ConfigManager.getInstance().getOutgoingTranslateTarget();
         String oTgtName = ChatTranslator.languageName(oTgt);
         // Same x and size as the incoming pill, so both toggles line up on the right edge.
         int otX = x + w - tW - 14;
         this.func_73731_b(this.field_146289_q,
                 "\u00a7fTranslate my chat to " + oTgtName, x + labelInset, oToggleY + 5, 0xFFFFFFFF);
         UiUtil.drawRoundedRect(otX, oToggleY, tW, tH, 9, oOn ? 0xFF43B581 : 0xFF40444B);
         if (oOn) {
            UiUtil.drawRoundedOutline(otX, oToggleY, tW, tH, 9, 0x66FFFFFF);
         }
         this.func_73731_b(this.field_146289_q, oOn ? "ON" : "OFF",
                 otX + (tW - this.field_146289_q.func_78256_a(oOn ? "ON" : "OFF")) / 2,
                 oToggleY + 5, 0xFFFFFFFF);
         // outgoing target trigger
         this.func_73731_b(this.field_146289_q, "\u00a77OUTGOING TARGET LANGUAGE",
                 x + labelInset, oTgtLabelY, 0xFFB9BBBE);
         UiUtil.drawRoundedRect(dX, oTgtY, dW, dH, 5,
                 (dropdownOpen && dropdownIsOutgoing) ? 0xFF1E2124 : 0xFF36393F);
         UiUtil.drawRoundedOutline(dX, oTgtY, dW, dH, 5,
                 (dropdownOpen && dropdownIsOutgoing) ? 0x887289DA : 0x333E434B);
         this.func_73731_b(this.field_146289_q, "\u00a7f" + oTgtName
                         + "\u00a77 (" + oTgt.toUpperCase() + ")", dX + 6, oTgtY + 5, 0xFFDCDDDE);
         this.func_73731_b(this.field_146289_q, "\u00a7f" + ((dropdownOpen && dropdownIsOutgoing) ? "\u25B2" : "\u25BC"),
                 x + w - 26, oTgtY + 5, 0xFFB9BBBE);
      }

      // ── Dropdown: search box + filtered, scrollable list ─────────
      if (dropdownOpen) {
         // Anchor the search box under whichever picker was clicked.
         int listAnchorY = dropdownIsOutgoing ? oTgtY : dY;
         // Rounded search box under the opened dropdown.
         int sbX = x + 14;
         // The box sits 24 px below its anchor and the list starts 44 px below it, e.g. incoming
         // anchor y+80 gives list top y+124, and outgoing anchor y+166 gives y+210.
         int sbY = listAnchorY + dH + 4;
         int sbW = w - 28;
         int sbH = 16;
         UiUtil.drawRoundedRect(sbX, sbY, sbW, sbH, 4, 0xFF1E2124);
         UiUtil.drawRoundedOutline(sbX, sbY, sbW, sbH, 4, (searchField != null && searchField.func_146206_l()) ? 0x887289DA : 0x333E434B);
         if (searchField != null) {
            // Reassigned every frame because the box's y depends on which picker opened the list;
            // the field is drawn only inside this branch.
            searchField.field_146209_f = sbX + 3;
            searchField.field_146210_g = sbY + 1;
            searchField.field_146218_h = sbW - 6;
            searchField.func_146194_f();
            // The placeholder appears only while the text is empty and func_146206_l() is false,
            // the same check that picks the outline colour.
            if (searchField.func_146179_b().isEmpty() && !searchField.func_146206_l()) {
               this.func_73731_b(this.field_146289_q,
                       "\u00a77Search languages...", sbX + 5, sbY + 4, 0xFF72767D);
            }
         }

         List<String[]> list = filtered();
         int listTop = sbY + sbH + 4;
         int listBot = y + h - 16;
         int rowW = w - 28;
         // At least one row always counts as visible; e.g. with a height of 480 the incoming list
         // runs from 144 to 444, so 300 / 20 = 15 rows, and 40 matches give a maxScroll of 25.
         int visible = Math.max(1, (listBot - listTop) / ROW_H);
         int maxScroll = Math.max(0, list.size() - visible);
         // Clamping here covers a list shortened by typing and a panel that has shrunk since the
         // last scroll.
         if (scroll > maxScroll) {
            scroll = maxScroll;
         }

         int ry = listTop;
         // Stops at the list end or when the next full row would cross listBot, so no partial row
         // is drawn; the click handler walks the same loop to find the row hit.
         for (int i = scroll; i < list.size() && ry + ROW_H <= listBot; i++, ry += ROW_H) {
            String[] e = list.get(i);
            String code = e[0];
            String name = e[1];
            // Compared against the outgoing target when that picker opened the list, otherwise
            // against tgt read above.
            boolean sel = code.equalsIgnoreCase(dropdownIsOutgoing
                    ? ConfigManager.getInstance().getOutgoingTranslateTarget() : tgt);
            boolean hov = mouseX >= x + 12 && mouseX <= x + w - 12
                    && mouseY >= ry && mouseY <= ry + ROW_H;
            UiUtil.drawRoundedRect(x + 12, ry + 1, rowW, ROW_H - 2, 4,
                    sel ? 0xFF7289DA : (hov ? 0xFF40444B : 0xFF36393F));
            if (sel) {
               UiUtil.drawRoundedOutline(x + 12, ry + 1, rowW, ROW_H - 2, 4,
                       0x88A3B3FF);
               this.func_73731_b(this.field_146289_q,
                       "\u00a7l\u2713 " + name, x + 20, ry + 5, 0xFFFFFFFF);
            } else {
               this.func_73731_b(this.field_146289_q, name, x + 20, ry + 5,
                       0xFFDCDDDE);
            }
            String codeTxt = "\u00a77" + code.toUpperCase();
            // Right-aligned to x+w-20 using the width of the bare code, without its colour prefix.
            this.func_73731_b(this.field_146289_q, codeTxt,
                    x + w - 20 - this.field_146289_q.func_78256_a(code.toUpperCase()),
                    ry + 5, sel ? 0xCCffffff : 0xFF8A8E93);
         }
         // An empty match shows a message instead of rows; scroll has already been clamped to 0
         // above.
         if (list.isEmpty()) {
            this.func_73732_a(this.field_146289_q, "\u00a77No languages match your search.",
                    x + w / 2, listTop + 16, 0xFFB9BBBE);
         }
      }

      // ── Preview sample in the active text colour/style ─────────────────
      // Only drawn with the dropdown closed.
      if (!dropdownOpen) {
         String pre = "";
         if (ConfigManager.getInstance().isTranslateBold()) {
            pre += "\u00a7l";
         }
         if (ConfigManager.getInstance().isTranslateItalic()) {
            pre += "\u00a7o";
         }
         if (ConfigManager.getInstance().isTranslateUnderline()) {
            pre += "\u00a7n";
         }
         // The colour code comes before the style codes because a colour code clears earlier
         // formatting in Minecraft text, so the reverse order would lose the styles.
         String sample = "\u00a77SamplePlayer \u00a78--> \u00a77fr\u00a78: \u00a7"
                 + col + pre + "Bonjour!";
         int sx = x + w / 2 - this.field_146289_q.func_78256_a(sample) / 2;
         // Centred on the full string's width and placed 10 px above the panel's bottom edge.
         this.func_73731_b(this.field_146289_q, sample, sx, y + h - 10, 0xFFFFFFFF);
      }
   }

   @Override
   public void func_73864_a(int mouseX, int mouseY, int button) {
      // Any exception from a click is swallowed.
      float s = UiUtil.uiScale();
      // Mapped with the same UiUtil calls as drawing, so hit tests compare against drawn
      // positions; this mapping runs before the try.
      if (s != 1.0F) {
         mouseX = UiUtil.scaledMouseX(mouseX, this.field_146294_l, s);
         mouseY = UiUtil.scaledMouseY(mouseY, this.field_146295_m, s);
      }
      try {
      int sw = this.field_146294_l;
      int sh = this.field_146295_m;
      // This geometry repeats drawContent's; a layout change there must be mirrored here and in
      // the wheel handler.
      int w = Math.min(PANEL_W, sw - 40);
      int minH = Math.min(300, Math.max(180, sh - 20));
      int maxH = Math.min(Math.min(sh - 40, 1460), 560);
      int h = dropdownOpen ? maxH : minH;
      int x = (sw - w) / 2;
      int y = (sh - h) / 2;

      // Close
      if (mouseX >= x + w - 24 && mouseX <= x + w - 8 && mouseY >= y + 9
              && mouseY <= y + 25) {
         // Passing null to func_147108_a is also how a language pick and ESC leave this screen.
         Minecraft.func_71410_x().func_147108_a(null);
         return;
      }
      // Toggle
      int tW = 64;
      int tH = 18;
      int tX = x + w - tW - 14;
      int tY = y + 44;
      // Tested before anything state-dependent, since the pill sits at y+44 whether or not a list
      // is open.
      if (mouseX >= tX && mouseX <= tX + tW && mouseY >= tY
              && mouseY <= tY + tH) {
         ConfigManager.getInstance()
                 .setTranslateEnabled(
                         !ConfigManager.getInstance().isTranslateEnabled());
         // Keep panel open.
         return;
      }
      // Text colour swatches
      int bX0 = x + 14, bW2 = 24, bY = y + 66 + 14, bGap = 8;
      // Swatches and style buttons answer only while collapsed, matching when drawContent draws
      // them; otherwise they would catch clicks aimed at the list.
      if (!dropdownOpen) {
         for (int i = 0; i < COLOURS.length; i++) {
            int bX = bX0 + i * (bW2 + bGap);
            if (mouseX >= bX && mouseX <= bX + bW2 && mouseY >= bY && mouseY <= bY + 20) {
               ConfigManager.getInstance().setTranslateColour(COLOURS[i]);
               return;
            }
         }
         // Bold / Italic / Underline buttons (below the swatch row)
         int bY2 = (y + 66 + 14) + 24 + 14, bBW = 72, bBH = 20, bBG = 8;
         // The whole 232 px strip (3*72 + 2*8) is tested at once, and the button is then picked by
         // division.
         if (mouseX >= x + 14 && mouseX <= x + 14 + 3 * bBW + 2 * bBG
                 && mouseY >= bY2 && mouseY <= bY2 + bBH) {
            // idx is the offset divided by 80: a click 100 px past x+14 gives 1, toggling italic;
            // the 8 px gap after a button counts toward that button, and the right edge at 232
            // gives 2.
            int idx = (mouseX - (x + 14)) / (bBW + bBG);
            if (idx == 0) {
               ConfigManager.getInstance().setTranslateBold(!ConfigManager.getInstance().isTranslateBold());
            } else if (idx == 1) {
               ConfigManager.getInstance().setTranslateItalic(!ConfigManager.getInstance().isTranslateItalic());
            } else {
               ConfigManager.getInstance().setTranslateUnderline(
                       !ConfigManager.getInstance().isTranslateUnderline());
            }
            return;
         }
      }
      // Dropdown trigger (toggle open/closed). Locate it by its rendered y
      // (it shifts up when the styling row is hidden under the dropdown).
      int dW = w - 28, dH = ROW_H;
      int dX = x + 14;
      // y+80 and y+160 are where drawContent puts the trigger via curY + 14 in the two states.
      int dY = y + (dropdownOpen ? 80 : 160);
      if (mouseX >= dX && mouseX <= dX + dW && mouseY >= dY
              && mouseY <= dY + dH) {
         // Toggling here always clears dropdownIsOutgoing, so clicking the incoming trigger while
         // the outgoing list is open closes the list rather than switching it.
         dropdownOpen = !dropdownOpen;
         dropdownIsOutgoing = false;
         if (dropdownOpen) {
            scroll = 0;
            if (searchField != null) {
               // Opening clears the search text and calls func_146195_b(true), so each newly
               // opened list starts unfiltered at row 0.
               searchField.func_146180_a("");
               searchField.func_146195_b(true);
            }
         }
         return;
      }
      // ── Outgoing rows: ON/OFF toggle + outgoing target trigger ───────
      // Geometry mirrors func_73863_a: "OUTGOING CHAT" header, the 18px-tall
      // ON/OFF pill, "OUTGOING TARGET" header, then the outgoing trigger.
      int oToggleY = dY + dH + 8 + 18;      // oLabelY + 18
      int oTgtY = oToggleY + 26 + 14;       // oTgtLabelY + 14
      // The outgoing rows are tested only in the states where drawContent draws them.
      if (!dropdownOpen || dropdownIsOutgoing) {
         int otX = x + w - tW - 14;
         if (mouseX >= otX && mouseX <= otX + tW
                 && mouseY >= oToggleY && mouseY <= oToggleY + tH) {
            ConfigManager.getInstance().setOutgoingTranslateEnabled(
                    !ConfigManager.getInstance().isOutgoingTranslateEnabled());
            return;
         }
         if (mouseX >= dX && mouseX <= dX + dW && mouseY >= oTgtY
                 && mouseY <= oTgtY + dH) {
            // Unlike the incoming trigger this always opens, so clicking it while its own list is
            // open clears the search and scroll but keeps the list showing.
            dropdownOpen = true;
            dropdownIsOutgoing = true;
            scroll = 0;
            if (searchField != null) {
               searchField.func_146180_a("");
               searchField.func_146195_b(true);
            }
            return;
         }
      }
      // Dropdown list: search box + filtered rows.
      if (dropdownOpen) {
         // Same anchor as drawContent, so the search box and rows are hit where they were drawn.
         int listAnchorY = dropdownIsOutgoing ? oTgtY : dY;
         int sbX = x + 14, sbY = listAnchorY + dH + 4, sbW = w - 28, sbH = 16;
         // Clicking inside the search box only calls func_146195_b(true) and keeps the list open.
         if (mouseX >= sbX && mouseX <= sbX + sbW && mouseY >= sbY
                 && mouseY <= sbY + sbH) {
            if (searchField != null) {
               searchField.func_146195_b(true);
            }
            return;
         }
         List<String[]> list = filtered();
         int listTop = sbY + sbH + 4;
         int listBot = y + h - 16;
         int visible = Math.max(1, (listBot - listTop) / ROW_H);
         int ry = listTop;
         // Same bounds as the drawing loop; the first row whose inclusive range contains the
         // pointer wins.
         for (int i = scroll; i < list.size() && ry + ROW_H <= listBot; i++, ry += ROW_H) {
            if (mouseX >= x + 12 && mouseX <= x + w - 12 && mouseY >= ry
                    && mouseY <= ry + ROW_H) {
               String code = list.get(i)[0];
               // The chosen code goes to the outgoing or incoming target, and a confirmation is
               // sent only when field_71439_g is not null.
               if (dropdownIsOutgoing) {
                  ConfigManager.getInstance().setOutgoingTranslateTarget(code);
                  if (Minecraft.func_71410_x().field_71439_g != null) {
                     Minecraft.func_71410_x().field_71439_g
                             .func_145747_a(new ChatComponentText(
                             "\u00a73[\u00a7bMCBTools\u00a73] \u00a7aOutgoing translation target set to \u00a7f"
                                     + ChatTranslator.languageName(code)
                                     + "\u00a7a."));
                  }
               } else {
                  ConfigManager.getInstance().setTranslateTarget(code);
                  if (Minecraft.func_71410_x().field_71439_g != null) {
                     Minecraft.func_71410_x().field_71439_g
                             .func_145747_a(new ChatComponentText(
                             "\u00a73[\u00a7bMCBTools\u00a73] \u00a7aTranslation target set to \u00a7f"
                                     + ChatTranslator.languageName(code)
                                     + "\u00a7a."));
                  }
               }
               dropdownOpen = false;
               // Close the screen once a language is picked.
               Minecraft.func_71410_x().func_147108_a(null);
               return;
            }
         }
         // Any click that hit nothing above collapses the list without changing a target; a
         // collapsed click that hits nothing does nothing.
         dropdownOpen = false; // click outside collapses
         return;
      }
      } catch (Throwable t) {
         // Swallow — never crash the game from this panel.
      }
   }

   @Override
   public void func_146274_d() {
      // Mouse wheel scrolls the language list; errors are swallowed.
      super.func_146274_d();
      if (!dropdownOpen) {
         return;
      }
      try {
         // Only the sign of the delta matters: each event moves the list one row.
         int wheel = Mouse.getEventDWheel();
         if (wheel == 0) {
            return;
         }
         int sw = this.field_146294_l;
         int sh = this.field_146295_m;
         int w = Math.min(PANEL_W, sw - 40);
         int maxH = Math.min(Math.min(sh - 40, 1460), 560);
         int x2 = (sw - w) / 2;
         int y2 = (sh - maxH) / 2;
         int dY2 = y2 + 80; // trigger row of the expanded panel
         // anchor + 44 equals drawContent's listTop, e.g. a height of 480 gives y2=20 and an
         // incoming list top of 20+80+44 = 144, matching the drawn list.
         int anchor = (dropdownIsOutgoing ? dY2 + 86 : dY2) + 24 + 20; // list top below the search box
         int visible = Math.max(1, ((y2 + maxH - 16) - anchor) / ROW_H);
         // Upper bound so the wheel stops at the last full page; drawContent clamps the same way.
         int maxScroll = Math.max(0, filtered().size() - visible);
         if (wheel > 0) {
            scroll = Math.max(0, scroll - 1);
         } else {
            scroll = Math.min(maxScroll, scroll + 1);
         }
      } catch (Throwable t) {
         // Swallow — never crash on a wheel event.
      }
   }

   // ESC first collapses the dropdown, then closes the screen. While the
   // search box has focus it owns the keyboard.
   @Override
   protected void func_73869_a(char c, int keyCode) {
      // Keys are routed to the search field only while a list is open and func_146206_l() reports
      // true.
      if (dropdownOpen && searchField != null && searchField.func_146206_l()) {
         if (keyCode == 1) { // ESC collapses the dropdown, not the screen
            dropdownOpen = false;
            searchField.func_146195_b(false);
            return;
         }
         // 28 and 156 are LWJGL's Return and numpad Enter codes; Enter leaves the list open and
         // keeps the typed filter.
         if (keyCode == 28 || keyCode == 156) { // Enter keeps the dropdown open
            searchField.func_146195_b(false);
            return;
         }
         searchField.func_146201_a(c, keyCode);
         // Each keystroke passed to the field resets scroll, so the filtered list shows from its
         // first match.
         scroll = 0;
         return;
      }
      // Once the field no longer reports focus, for example after Enter, ESC takes this branch and
      // closes the whole screen even while a list is open.
      if (keyCode == 1) { // ESC with no dropdown closes the screen
         Minecraft.func_71410_x().func_147108_a(null);
         return;
      }
      // All other keys go to the base class.
      super.func_73869_a(c, keyCode);
   }
}

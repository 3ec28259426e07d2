// Stand-in for Minecraft 1.8.9's GuiTextField: a one-line text box with cursor, focus and max length (no selection).
package net.minecraft.client.gui;

public class GuiTextField extends Gui {
    public int field_146209_f;
    public int field_146210_g;
    public int field_146218_h;
    private final int field_146219_i;
    private String text = "";
    private int maxLength = 32;
    /** draws its own background (and so pads the text) */
    boolean field_146215_m = true;
    private boolean canLoseFocus = true;
    private boolean focused;
    private int field_146225_q;
    private int cursor;

    public GuiTextField(int id, FontRenderer font, int x, int y, int width, int height) {
        field_146209_f = x;
        field_146210_g = y;
        field_146218_h = width;
        field_146219_i = height;
    }

    public String func_146179_b() { return text; }

    public void func_146180_a(String s) {
        text = s.length() > maxLength ? s.substring(0, maxLength) : s;
        cursor = text.length();
    }

    public int func_146198_h() { return cursor; }

    public void func_146190_e(int pos) { cursor = Math.max(0, Math.min(pos, text.length())); }

    public void func_146203_f(int max) {
        maxLength = max;
        if (text.length() > max) func_146180_a(text);
    }

    public void func_146205_d(boolean b) { canLoseFocus = b; }

    public void func_146195_b(boolean b) { focused = b; }

    public boolean func_146206_l() { return focused; }

    public int func_146200_o() { return field_146215_m ? field_146218_h - 8 : field_146218_h; }

    /**
     * Empty in this stub; Minecraft advances the cursor-blink counter here.
     */
    public void func_146194_f() {}

    /** textboxKeyTyped: editing keys and printable characters; false if not focused or not handled */
    public boolean func_146201_a(char c, int key) {
        if (!focused) return false;
        // Unlike Minecraft, there is no Ctrl select-all, copy, paste, cut or word deletion, and
        // Shift does not extend a selection.
        switch (key) {
            case 14:
                if (cursor > 0) { text = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; }
                return true;
            case 211:
                if (cursor < text.length()) text = text.substring(0, cursor) + text.substring(cursor + 1);
                return true;
            case 199: cursor = 0; return true;
            case 207: cursor = text.length(); return true;
            case 203: func_146190_e(cursor - 1); return true;
            case 205: func_146190_e(cursor + 1); return true;
            default:
                if (c < ' ' || c == '\u00a7' || c == 127) return false;
                if (text.length() < maxLength) {
                    text = text.substring(0, cursor) + c + text.substring(cursor);
                    cursor++;
                }
                return true;
        }
    }
}

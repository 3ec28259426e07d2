// Stand-in for Minecraft 1.8.9's FontRenderer: 6 px per visible character, colour codes are 0 wide, 9 px high; draws nothing.
package net.minecraft.client.gui;

public class FontRenderer {
    public int field_78288_b = 9;

    public int func_78256_a(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else w += 6;
        }
        return w;
    }

    /** the longest prefix that fits in width */
    public String func_78269_a(String text, int width) {
        int w = 0, i = 0;
        for (; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else if ((w += 6) > width) break;
        }
        return text.substring(0, Math.min(i, text.length()));
    }

    public int func_175063_a(String text, float x, float y, int color) {
        return func_175065_a(text, x, y, color, true);
    }

    public int func_175065_a(String text, float x, float y, int color, boolean shadow) {
        return (int) x + func_78256_a(text) + (shadow ? 1 : 0);
    }
}

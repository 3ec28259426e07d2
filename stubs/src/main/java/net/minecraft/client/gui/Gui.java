// Stand-in for Minecraft 1.8.9's Gui: drawing helpers, all no-ops (nothing is drawn).
package net.minecraft.client.gui;

public class Gui {
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {}

    public void func_73731_b(FontRenderer font, String text, int x, int y, int color) {}

    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) {}
}

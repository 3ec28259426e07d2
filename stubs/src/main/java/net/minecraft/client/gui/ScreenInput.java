// Console-host helper (no Minecraft counterpart): hands key and mouse input to a screen's protected handlers.
package net.minecraft.client.gui;

public final class ScreenInput {
    private ScreenInput() {}

    public static void keyTyped(GuiScreen screen, char c, int keyCode) {
        screen.func_73869_a(c, keyCode);
    }

    /** The text in a chat screen's input box. */
    public static String chatText(GuiChat chat) {
        return chat.field_146415_a == null ? "" : chat.field_146415_a.func_146179_b();
    }

    public static void mouseInput(GuiScreen screen) {
        screen.func_146274_d();
    }
}

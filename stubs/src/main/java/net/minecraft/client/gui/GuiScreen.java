// Stand-in for Minecraft 1.8.9's GuiScreen: the screen lifecycle and input handlers the mod overrides.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    public FontRenderer field_146289_q;

    /** setWorldAndResolution: mc, font and size, then initGui */
    public void func_146280_a(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        func_73866_w_();
    }

    public void func_73866_w_() {}

    public void func_73876_c() {}

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {}

    public void func_146281_b() {}

    public boolean func_73868_f() { return true; }

    public void func_146276_q_() {}

    /** keyTyped: ESC closes the screen */
    protected void func_73869_a(char typedChar, int keyCode) {
        if (keyCode == 1) field_146297_k.func_147108_a(null);
    }

    protected void func_73864_a(int mouseX, int mouseY, int button) {}

    /** handleMouseInput: a button press in the current mouse event becomes mouseClicked */
    public void func_146274_d() {
        if (Mouse.getEventButtonState()) {
            int x = Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c;
            int y = field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1;
            func_73864_a(x, y, Mouse.getEventButton());
        }
    }

    public static boolean func_146272_n() { return Keyboard.isKeyDown(42) || Keyboard.isKeyDown(54); }
}

// Stand-in for Minecraft 1.8.9's GuiContainer: a window onto a container; guiLeft/guiTop/xSize are read by reflection.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;

public abstract class GuiContainer extends GuiScreen {
    protected int field_146999_f = 176;
    protected int field_147000_g = 166;
    protected int field_147003_i;
    protected int field_147009_r;
    public Container field_147002_h;

    public GuiContainer(Container container) {
        field_147002_h = container;
    }

    @Override
    public void func_73866_w_() {
        field_146297_k.field_71439_g.field_71070_bA = field_147002_h;
        field_147003_i = (field_146294_l - field_146999_f) / 2;
        field_147009_r = (field_146295_m - field_147000_g) / 2;
    }

    /** ESC or the inventory key (E) closes the window */
    @Override
    protected void func_73869_a(char c, int key) {
        if (key == 1 || key == 18) field_146297_k.func_147108_a(null);
    }

    /** A click on a slot is a window click (shift held = mode 1); outside the window drops the cursor stack. */
    @Override
    protected void func_73864_a(int x, int y, int button) {
        int slot = -1;
        for (Slot s : field_147002_h.field_75151_b) {
            int sx = field_147003_i + s.field_75223_e, sy = field_147009_r + s.field_75221_f;
            if (x >= sx - 1 && x < sx + 17 && y >= sy - 1 && y < sy + 17) slot = s.field_75222_d;
        }
        boolean outside = x < field_147003_i || y < field_147009_r
                || x >= field_147003_i + field_146999_f || y >= field_147009_r + field_147000_g;
        if (slot < 0 && !outside) return;
        field_146297_k.field_71442_b.func_78753_a(field_147002_h.field_75152_c, outside ? -999 : slot, button,
                !outside && func_146272_n() ? 1 : 0, field_146297_k.field_71439_g);
    }

    /** The container closes and the player's own inventory becomes the open container again. */
    @Override
    public void func_146281_b() {
        EntityPlayer p = field_146297_k.field_71439_g;
        if (p == null) return;
        field_147002_h.func_75134_a(p);
        p.field_71070_bA = p.field_71069_bz;
    }

    @Override
    public boolean func_73868_f() { return false; }
}

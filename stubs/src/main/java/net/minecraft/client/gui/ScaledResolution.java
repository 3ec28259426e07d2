// Stand-in for Minecraft 1.8.9's ScaledResolution: GUI size from the display size and the GUI scale (854x480 -> 427x240 at 2).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final double width, height;
    private final int scale;

    public ScaledResolution(Minecraft mc) {
        int w = mc.field_71443_c, h = mc.field_71440_d, limit = mc.field_71474_y.field_74335_Z;
        int s = 1;
        if (limit == 0) limit = 1000;
        while (s < limit && w / (s + 1) >= 320 && h / (s + 1) >= 240) s++;
        scale = s;
        width = (double) w / s;
        height = (double) h / s;
    }

    public int func_78326_a() { return (int) Math.ceil(width); }

    public int func_78328_b() { return (int) Math.ceil(height); }

    public double func_78327_c() { return width; }

    public double func_78324_d() { return height; }

    public int func_78325_e() { return scale; }
}

// Stand-in for Minecraft 1.8.9's RenderHelper: no-op lighting switch.
package net.minecraft.client.renderer;

public class RenderHelper {
    public static void func_74518_a() {}
}

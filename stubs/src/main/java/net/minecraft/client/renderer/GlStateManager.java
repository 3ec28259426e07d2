// Stand-in for Minecraft 1.8.9's GlStateManager: no-op GL state calls (nothing is drawn).
package net.minecraft.client.renderer;

/**
 * All methods are empty in this stub; in Minecraft each changes OpenGL state such as blending,
 * matrices or colour.
 */
public class GlStateManager {
    public static void func_179084_k() {}
    public static void func_179090_x() {}
    public static void func_179094_E() {}
    public static void func_179096_D() {}
    public static void func_179097_i() {}
    public static void func_179098_w() {}
    public static void func_179103_j(int mode) {}
    public static void func_179109_b(float x, float y, float z) {}
    public static void func_179118_c() {}
    public static void func_179120_a(int a, int b, int c, int d) {}
    public static void func_179121_F() {}
    public static void func_179126_j() {}
    public static void func_179128_n(int mode) {}
    public static void func_179130_a(double l, double r, double b, double t, double n, double f) {}
    public static void func_179131_c(float r, float g, float b, float a) {}
    public static void func_179141_d() {}
    public static void func_179147_l() {}
    public static void func_179152_a(float x, float y, float z) {}
}

package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiCrafting;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.inventory.ContainerWorkbench;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Mouse;

/**
 * Draws a "Craft Blocks" button above an open crafting table and starts
 * a block craft when it is clicked.
 */
@SideOnly(Side.CLIENT)
public class CraftButtonOverlay {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    private static final int BTN_H = 12;
    private static final int BTN_PAD = 6;
    private static final String BTN_LABEL = "Craft Blocks";

    private static boolean wasMouseDown = false;
    private static String lastScreen = "";
    private static int[] cachedRect = null;

    public static boolean enabled() {
        return MCBToolsMod.isPublicAccess()
            && com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()
            && FeatureFlags.blockCraft();
    }

    private static boolean craftingOpen(Minecraft mc) {
        if (mc.field_71439_g == null || mc.field_71462_r == null) return false;
        if (!(mc.field_71462_r instanceof GuiContainer)) return false;
        return ((GuiContainer) mc.field_71462_r).field_147002_h
            instanceof ContainerWorkbench;
    }

    private static int[] buttonRect(Minecraft mc) {
        int guiLeft = intField(mc.field_71462_r, "guiLeft", "field_147003_i");
        int guiTop = intField(mc.field_71462_r, "guiTop", "field_147009_r");
        int guiW = intField(mc.field_71462_r, "xSize", "field_146999_f");
        ScaledResolution sr = new ScaledResolution(mc);
        int w = btnWidth(mc);
        int x = guiLeft + (guiW - w) / 2;
        int y = guiTop - BTN_H - 4;
        // Keep the button inside the visible screen.
        x = Math.max(2, Math.min(x, sr.func_78326_a() - w - 2));
        y = Math.max(2, Math.min(y, sr.func_78328_b() - BTN_H - 2));
        return new int[]{x, y};
    }

    // Detects a fresh left click on the button while a crafting table is
    // open, using the same rect the button is drawn at.
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // With no player or screen, state resets so the next screen starts fresh.
        if (mc.field_71439_g == null || mc.field_71462_r == null) {
            lastScreen = "";
            wasMouseDown = false;
            return;
        }
        String cls = mc.field_71462_r.getClass().getName();
        // A new screen class resets edge detection and the cached rect. Only GuiCrafting gets a
        // cached rect (refreshed every tick); other workbench screens recompute it every call.
        if (!cls.equals(lastScreen)) {
            lastScreen = cls;
            wasMouseDown = false;
            cachedRect = null;
            if (mc.field_71462_r instanceof GuiCrafting) {
                cachedRect = buttonRect(mc);
                LOGGER.info("Crafting table opened; craft button at {}",
                    cachedRect != null
                        ? "x=" + cachedRect[0] + " y=" + cachedRect[1]
                        : "null");
            }
        } else if (cachedRect != null) {
            // Same table: a resize or GUI scale change moves it, so the rect follows each tick.
            cachedRect = buttonRect(mc);
        }
        if (!craftingOpen(mc)) return;
        if (!enabled()) return;
        int[] rect = cachedRect != null ? cachedRect : buttonRect(mc);
        boolean now = Mouse.isButtonDown(0);
        // Only the press edge fires, so holding the button starts one craft.
        if (now && !wasMouseDown) {
            // Raw mouse pixels, with the origin at the bottom-left, are mapped to GUI units with y
            // flipped. On a 1920 px window with a 480 unit GUI, x 960 maps to 240.
            int mx = Mouse.getX() * mc.field_71462_r.field_146294_l
                / mc.field_71443_c;
            int my = mc.field_71462_r.field_146295_m
                - Mouse.getY() * mc.field_71462_r.field_146295_m
                / mc.field_71440_d - 1;
            if (hit(mc, mx, my, rect[0], rect[1])) {
                LOGGER.info("Craft blocks button pressed");
                BlockCrafter.startCraft();
            }
        }
        // The button state is stored on every tick, hit or not, so a press that began elsewhere
        // never counts.
        wasMouseDown = now;
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!enabled()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (!craftingOpen(mc)) return;
        // Count our own pushes so a failure part-way still pops exactly
        // what was pushed.
        int pushed = 0;
        try {
            ScaledResolution sr = new ScaledResolution(mc);
            RenderHelper.func_74518_a();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            GlStateManager.func_179097_i();
            GlStateManager.func_179094_E(); pushed++;
            // Set up a fresh orthographic GUI projection and an identity
            // modelview matrix.
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179094_E(); pushed++;
            GlStateManager.func_179096_D();
            // The 1000 to 3000 depth range brackets the z -2000 translation below; anything drawn
            // outside it is clipped.
            GlStateManager.func_179130_a(0, sr.func_78327_c(),
                sr.func_78324_d(), 0, 1000, 3000);
            GlStateManager.func_179128_n(5888);
            GlStateManager.func_179094_E(); pushed++;
            GlStateManager.func_179096_D();
            // Move the button in front of the GUI.
            GlStateManager.func_179109_b(0, 0, -2000);
            int[] rect = cachedRect != null ? cachedRect : buttonRect(mc);
            drawButton(mc, rect[0], rect[1]);
        } catch (Exception e) {
            LOGGER.warn("Craft blocks button draw failed: {}",
                e.getMessage());
        } finally {
            // Pops run in reverse order: the third push was modelview, the second projection, and
            // the first is popped in modelview, leaving modelview active.
            while (pushed-- > 0) {
                if (pushed == 2 || pushed == 0) GlStateManager.func_179128_n(5888);
                if (pushed == 1) GlStateManager.func_179128_n(5889);
                GlStateManager.func_179121_F();
            }
            // Depth testing is restored even after a failed draw.
            GlStateManager.func_179126_j();
        }
    }

    private static boolean hit(Minecraft mc, int mx, int my, int bx, int by) {
        int w = btnWidth(mc);
        // Edges are inclusive, like the drawn rect.
        return mx >= bx && mx <= bx + w && my >= by && my <= by + BTN_H;
    }

    private static int btnWidth(Minecraft mc) {
        return mc.field_71466_p.func_78256_a(BTN_LABEL) + BTN_PAD * 2;
    }

    private static void drawButton(Minecraft mc, int bx, int by) {
        int w = btnWidth(mc);
        Gui.func_73734_a(bx, by, bx + w, by + BTN_H, 0x66202020);
        Gui.func_73734_a(bx, by, bx + w, by + 1, 0xB3909090);
        Gui.func_73734_a(bx, by + BTN_H - 1, bx + w, by + BTN_H,
            0x88404040);
        Gui.func_73734_a(bx, by, bx + 1, by + BTN_H, 0xB3909090);
        Gui.func_73734_a(bx + w - 1, by, bx + w, by + BTN_H,
            0x88404040);
        int tw = mc.field_71466_p.func_78256_a(BTN_LABEL);
        mc.field_71466_p.func_175065_a(BTN_LABEL, bx + (w - tw) / 2,
            by + (BTN_H - 8) / 2 + 1, 0xFFFFFFFF, true);
    }

    // Reads an int field by the first of the given names found, walking
    // up the class hierarchy; 0 when none is found.
    private static int intField(Object comp, String... names) {
        // Each name is tried across the whole hierarchy before the next name. When none is found,
        // 0 is returned, and the clamp puts the button near the top-left.
        for (String n : names) {
            Class<?> c = comp.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(n);
                    f.setAccessible(true);
                    return f.getInt(comp);
                } catch (Exception ignored) {}
                c = c.getSuperclass();
            }
        }
        return 0;
    }

}

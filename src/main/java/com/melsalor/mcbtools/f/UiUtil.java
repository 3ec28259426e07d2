/*
 * Shared drawing helpers for the mod's screens: a fixed ARGB palette, a GUI scale factor with
 * matching mouse-coordinate conversion, immediate-mode GL11 shapes, and player-head rendering.
 * Each shape routine enables blending, disables texturing and sets the colour before drawing.
 * Afterwards it re-enables texturing, disables blending and resets the colour to opaque white, so
 * callers can mix these shapes with textured drawing. warmHead runs at most one daemon thread per
 * lower-cased name at a time to fetch the profile in the background before the head is drawn.
 */
package com.melsalor.mcbtools.f;

import com.mojang.authlib.GameProfile;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.MinecraftServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

public final class UiUtil {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /**
     * Colours are 0xAARRGGBB, and every constant has alpha 0xFF.
     */
    public static final int PRIMARY = 0xFF7289DA;
    public static final int PRIMARY_DARK = 0xFF5B6EAE;
    public static final int PRIMARY_LIGHT = 0xFFA3B3FF;

    public static final int BG = 0xFF1E2124;
    public static final int SURFACE = 0xFF2C2F33;
    public static final int SURFACE_ALT = 0xFF36393F;
    public static final int SURFACE_HI = 0xFF40444B;
    public static final int TEXT_MUTED = 0xFFB9BBBE;

    public static final int SUCCESS = 0xFF43B581;
    public static final int DANGER = 0xFFF04747;
    public static final int WARNING = 0xFFFAA61A;

    /**
     * Holds the lower-cased names whose warm-up thread is in flight; a name is removed when its
     * thread ends, so it can be warmed again later.
     */
    private static final Set<String> HEAD_WARMING
            = Collections.newSetFromMap(
                    new ConcurrentHashMap<String, Boolean>());

    private UiUtil() {
    }

    /**
     * Returns 1 when there is no client. Otherwise the base factor is 2 divided by the
     * resolution's scale value: at or below 1 it is used as is, and above 1 it is capped by the
     * two resolution values divided by 560 and 600. A base of 2 with values 840 and 480 gives
     * min(2, 1.5, 0.8) = 0.8.
     */
    public static float uiScale() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null) {
            return 1f;
        }
        ScaledResolution sr = new ScaledResolution(mc);
        float worldScale = 2f / sr.func_78325_e();
        if (worldScale <= 1f) {
            return worldScale;
        }
        // Scaling up is capped so the GUI still fits on screen
        float byWidth = sr.func_78326_a() / 560f;
        float byHeight = sr.func_78328_b() / 600f;
        return Math.min(worldScale, Math.min(byWidth, byHeight));
    }

    /**
     * Undoes a scale about the GUI centre. With guiWidth 400, scale 0.8 and mouseX 280, the result
     * is 200 + 80 / 0.8 = 300; the cast truncates toward zero.
     */
    public static int scaledMouseX(int mouseX, int guiWidth, float scale) {
        if (scale == 1f) {
            return mouseX;
        }
        return (int) (guiWidth / 2.0f + (mouseX - guiWidth / 2.0f) / scale);
    }

    public static int scaledMouseY(int mouseY, int guiHeight, float scale) {
        if (scale == 1f) {
            return mouseY;
        }
        return (int) (guiHeight / 2.0f + (mouseY - guiHeight / 2.0f) / scale);
    }

    /**
     * The radius is clamped to between 0 and half the smaller side, so a 20x10 box with r 8 uses r
     * 5. Three quads fill the centre column and the left and right strips. Four triangle fans of 8
     * segments each, centred on the inner corner points, fill the corners.
     */
    public static void drawRoundedRect(int x, int y, int w, int h, int r,
            int color) {
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        setColor(color);

        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2i(x + r, y);
        GL11.glVertex2i(x + w - r, y);
        GL11.glVertex2i(x + w - r, y + h);
        GL11.glVertex2i(x + r, y + h);

        GL11.glVertex2i(x, y + r);
        GL11.glVertex2i(x + r, y + r);
        GL11.glVertex2i(x + r, y + h - r);
        GL11.glVertex2i(x, y + h - r);

        GL11.glVertex2i(x + w - r, y + r);
        GL11.glVertex2i(x + w, y + r);
        GL11.glVertex2i(x + w, y + h - r);
        GL11.glVertex2i(x + w - r, y + h - r);
        GL11.glEnd();

        drawCorner(x + r, y + r, r, 180, 270);
        drawCorner(x + w - r, y + r, r, 270, 360);
        drawCorner(x + w - r, y + h - r, r, 0, 90);
        drawCorner(x + r, y + h - r, r, 90, 180);

        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    /**
     * A radius of 0 or less draws nothing; otherwise the fan has the centre plus 9 rim points
     * spread over the angle range.
     */
    private static void drawCorner(float cx, float cy, float r,
            double start, double end) {
        if (r <= 0) {
            return;
        }
        GL11.glBegin(GL11.GL_TRIANGLE_FAN);
        GL11.glVertex2f(cx, cy);
        int segs = 8;
        for (int i = 0; i <= segs; i++) {
            double ang = start + (end - start) * i / segs;
            double rad = Math.toRadians(ang);
            GL11.glVertex2f(cx + (float) Math.cos(rad) * r,
                    cy + (float) Math.sin(rad) * r);
        }
        GL11.glEnd();
    }

    /**
     * Traces one closed line loop, starting along the top edge and turning each corner through 9
     * arc points, with the same radius clamp as drawRoundedRect. The line width is 1.5 while
     * drawing and is set back to 1 afterwards.
     */
    public static void drawRoundedOutline(int x, int y, int w, int h, int r,
            int color) {
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        setColor(color);
        GL11.glLineWidth(1.5f);
        GL11.glBegin(GL11.GL_LINE_LOOP);
        int segs = 8;

        GL11.glVertex2f(x + r, y);
        GL11.glVertex2f(x + w - r, y);
        for (int i = 0; i <= segs; i++) {
            double ang = Math.toRadians(270 + 90.0 * i / segs);
            GL11.glVertex2f(x + w - r + (float) Math.cos(ang) * r,
                    y + r + (float) Math.sin(ang) * r);
        }

        GL11.glVertex2f(x + w, y + h - r);
        for (int i = 0; i <= segs; i++) {
            double ang = Math.toRadians(0 + 90.0 * i / segs);
            GL11.glVertex2f(x + w - r + (float) Math.cos(ang) * r,
                    y + h - r + (float) Math.sin(ang) * r);
        }

        GL11.glVertex2f(x + r, y + h);
        for (int i = 0; i <= segs; i++) {
            double ang = Math.toRadians(90 + 90.0 * i / segs);
            GL11.glVertex2f(x + r + (float) Math.cos(ang) * r,
                    y + h - r + (float) Math.sin(ang) * r);
        }

        GL11.glVertex2f(x, y + r);
        for (int i = 0; i <= segs; i++) {
            double ang = Math.toRadians(180 + 90.0 * i / segs);
            GL11.glVertex2f(x + r + (float) Math.cos(ang) * r,
                    y + r + (float) Math.sin(ang) * r);
        }
        GL11.glEnd();
        GL11.glLineWidth(1f);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int color) {
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        setColor(color);
        GL11.glLineWidth(1.5f);
        GL11.glBegin(GL11.GL_LINES);
        GL11.glVertex2i(x1, y1);
        GL11.glVertex2i(x2, y2);
        GL11.glEnd();
        GL11.glLineWidth(1f);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glColor4f(1f, 1f, 1f, 1f);
    }

    /**
     * Splits 0xAARRGGBB into four floats from 0 to 1; PRIMARY 0xFF7289DA gives alpha 1 and red
     * 114/255.
     */
    public static void setColor(int color) {
        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        GL11.glColor4f(r, g, b, a);
    }

    // Result is always fully opaque
    public static int lighten(int color, int amount) {
        // Adds the amount to each channel and caps it at 255; lighten(0xFF2C2F33, 20) gives
        // 0xFF404347.
        int r = Math.min(255, ((color >> 16) & 0xFF) + amount);
        int g = Math.min(255, ((color >> 8) & 0xFF) + amount);
        int b = Math.min(255, (color & 0xFF) + amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Draws a skull item whose SkullOwner tag is the name. The size is relative to the 16-pixel
     * item, so a size of 32 scales by 2. When scaling, the origin moves to (x, y) first so the
     * scale does not shift the position. Any error is swallowed so a failed head does not break
     * the caller's drawing.
     */
    public static void drawPlayerHead(Minecraft mc, int x, int y, int size,
            String name) {
        try {
            if (name == null || name.isEmpty()) {
                return;
            }
            warmHead(mc, name);
            ItemStack skull = new ItemStack(Items.field_151144_bL, 1, 3);
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74778_a("SkullOwner", name);
            skull.func_77982_d(tag);
            float s = size / 16f;
            // Skips the matrix push when the scale is within 0.001 of 1.
            if (Math.abs(s - 1f) > 0.001f) {
                GL11.glPushMatrix();
                GL11.glTranslatef(x, y, 0f);
                GL11.glScalef(s, s, 1f);
                mc.func_175599_af().func_175042_a(skull, 0, 0);
                GL11.glPopMatrix();
            } else {
                mc.func_175599_af().func_175042_a(skull, x, y);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Returns at once while a warm-up for the same name, ignoring case, is still running. The
     * thread tries three lookups in order, each in its own catch, so one failing step does not
     * stop the next. hit is true only when the MinecraftServer lookup returns a profile with an
     * id, and it only picks the word that is logged.
     */
    public static void warmHead(final Minecraft mc, final String name) {
        if (mc == null || name == null || name.isEmpty()) {
            return;
        }
        final String key = name.toLowerCase();
        if (!HEAD_WARMING.add(key)) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hit = false;
                try {
                    GameProfile profile = new GameProfile(null, name);
                    try {
                        mc.func_152347_ac().fillProfileProperties(
                                profile, false);
                    } catch (Throwable ignored) {
                    }
                    try {
                        MinecraftServer srv = MinecraftServer.func_71276_C();
                        if (srv != null) {
                            GameProfile resolved = srv.func_147130_as()
                                    .fillProfileProperties(profile, false);
                            hit = (resolved != null
                                    && resolved.getId() != null);
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        mc.func_152342_ad().func_152790_a(
                                profile,
                                (type, location, texture) -> {
                                },
                                false);
                    } catch (Throwable ignored) {
                    }
                } catch (Throwable ignored) {
                } finally {
                    // Removing the name in finally frees it even if a step throws, so a later draw
                    // can start a new warm-up.
                    HEAD_WARMING.remove(key);
                }
                LOGGER.info("Head warm {} -> {}", name,
                        hit ? "cached" : "bg");
            }
        }, "MCBTools-Head");
        // Set as a daemon so a slow lookup does not keep the JVM running at exit.
        t.setDaemon(true);
        t.start();
    }
}

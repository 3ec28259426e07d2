/*
 * Draws chunk-border lines in the world, controlled by a key that cycles three states: off, a red
 * grid, and the grid plus a green fence. The grid is a set of vertical lines at the corners of 21
 * chunk-sized cells, and the fence covers the walls of the 0..16 cell at the grid's origin. Key
 * registration happens once, whichever instance is built first, and may restore a saved key code
 * from options.txt. The tick handler advances the state on key presses. The render handler draws
 * each frame while the state is not off; loading a world or any render error resets the state to
 * off.
 */
package com.melsalor.mcbtools.f;

import java.io.File;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public class ChunkEdgeIndicator {
    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /**
     * Shared by every instance; applySavedKeyCode may replace its default code with the one saved
     * in options.txt.
     */
    private static final KeyBinding KEY_BIND = new KeyBinding("Chunk Edge Indicator", 67, " MCBTools");

    private static final int STATE_OFF   = 0;
    private static final int STATE_GRID  = 1;
    private static final int STATE_FENCE = 2;

    /**
     * The 25 cells of a 5x5 block minus its four corners; the four coordinate arrays and
     * GRID_ALPHA are filled in parallel, one index per cell.
     */
    private static final int GRID_CELLS = 21;
    private static final double[] GRID_X1    = new double[GRID_CELLS];
    private static final double[] GRID_Z1    = new double[GRID_CELLS];
    private static final double[] GRID_X2    = new double[GRID_CELLS];
    private static final double[] GRID_Z2    = new double[GRID_CELLS];
    private static final float[]  GRID_ALPHA = new float[GRID_CELLS];
    // 5x5 chunk grid around the player without its corners; alpha fades with distance.
    static {
        // Cells are stored in z-major order: 3 + 5 + 5 + 5 + 3 = 21, so i ends exactly at
        // GRID_CELLS.
        int i = 0;
        for (int zc = -2; zc <= 2; ++zc) {
            for (int xc = -2; xc <= 2; ++xc) {
                if (Math.abs(xc) == 2 && Math.abs(zc) == 2) continue;
                // Offsets are in blocks from the grid origin, so xc = -2 spans x from -32 to -16.
                double x1 = xc * 16.0;
                double z1 = zc * 16.0;
                GRID_X1[i]    = x1;
                GRID_Z1[i]    = z1;
                GRID_X2[i]    = x1 + 16.0;
                GRID_Z2[i]    = z1 + 16.0;
                // Alpha is 1.25^-(xc²+zc²) rounded to sixths: the centre cell gets 6/6 = 1.0,
                // (1,0) gets round(4.8)/6 = 5/6, and (2,1) gets round(1.97)/6 = 2/6.
                GRID_ALPHA[i] = Math.round(6.0 * Math.pow(1.25, -(xc * xc + zc * zc))) / 6.0f;
                ++i;
            }
        }
    }

    /**
     * Cycles 0 → 1 → 2 → 0 on each key press. It is per instance, unlike the static key binding.
     */
    private int chunkEdgeState = STATE_OFF;
    /**
     * Static, so the guard holds across every instance.
     */
    private static boolean keyRegistered = false;

    public static void registerKey() {
        if (keyRegistered) return;
        // Set before the attempt, so a registration that throws is not retried.
        keyRegistered = true;
        try {
            ClientRegistry.registerKeyBinding(KEY_BIND);
            applySavedKeyCode();
            LOGGER.info("Chunk edge indicator key registered (code {})", KEY_BIND.func_151463_i());
        } catch (Exception e) {
            LOGGER.warn("Could not register chunk edge indicator key: {}", e.getMessage());
        }
    }

    // Reads this binding's saved key code from options.txt.
    private static void applySavedKeyCode() {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // With no directory or no file, the default key code stays in place.
            if (mc.field_71412_D == null) return;
            File options = new File(mc.field_71412_D, "options.txt");
            if (!options.isFile()) return;
            String prefix = "key_Chunk Edge Indicator:";
            for (String line : Files.readAllLines(options.toPath())) {
                if (line.startsWith(prefix)) {
                    // Only the first matching line is used. The text after the prefix is trimmed,
                    // so "key_Chunk Edge Indicator: 35" yields 35. A non-number throws and is
                    // caught below, which leaves the code unchanged.
                    int code = Integer.parseInt(line.substring(prefix.length()).trim());
                    KEY_BIND.func_151462_b(code);
                    KeyBinding.func_74508_b();
                    LOGGER.info("Chunk edge indicator key restored to code {}", code);
                    return;
                }
            }
        } catch (Throwable e) {
            // Any Throwable from reading or parsing is only logged, so a bad options file cannot
            // stop registration.
            LOGGER.warn("Could not restore chunk edge indicator key: {}", e.getMessage());
        }
    }

    public ChunkEdgeIndicator() {
        // Every construction calls this, but the static guard lets only the first one register.
        registerKey();
    }

    @SubscribeEvent
    public void onWorldLoad(WorldEvent.Load event) {
        // Each newly loaded world starts with the indicator off.
        chunkEdgeState = STATE_OFF;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase means a press advances the state at most once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) return;
        if (Minecraft.func_71410_x().field_71441_e == null) return;
        if (!KEY_BIND.func_151468_f()) return;
        chunkEdgeState = (chunkEdgeState + 1) % 3;
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderWorldLastEvent event) {
        if (chunkEdgeState == STATE_OFF) return;
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP cam = mc.field_71439_g;
        if (cam == null) return;
        try {
            render(mc, cam, event.partialTicks);
        } catch (Exception e) {
            LOGGER.warn("Chunk edge indicator error: {}", e.getMessage());
            // Switching off stops the same error from repeating every frame until the key is
            // pressed again.
            chunkEdgeState = STATE_OFF; 
        }
    }

    private void render(Minecraft mc, Entity cam, float partialTicks) {
        // Each axis blends the first field toward the second by partialTicks. For example, 10 and
        // 11 at partialTicks 0.5 give 10.5.
        double cx = cam.field_70142_S + (cam.field_70165_t - cam.field_70142_S) * partialTicks;
        double cy = cam.field_70137_T + (cam.field_70163_u - cam.field_70137_T) * partialTicks;
        double cz = cam.field_70136_U + (cam.field_70161_v - cam.field_70136_U) * partialTicks;

        Tessellator     tess = Tessellator.func_178181_a();
        WorldRenderer     wr = tess.func_178180_c();

        // The push comes before the try, so the pop in finally always matches it; texture and
        // blend state are also restored there if drawing throws.
        GL11.glPushMatrix();
        try {
            // Shifts the origin by the negated interpolated position, so the world coordinates
            // below are drawn relative to the viewer.
            GL11.glTranslated(-cx, -cy, -cz);
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glLineWidth(2.0f);

            // In GL_LINES mode each consecutive pair of vertices below forms one segment; the grid
            // and the fence share this single batch, which is flushed at the end.
            wr.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
            // The grid and fence coordinates after this point are offsets from (field_70176_ah ×
            // 16, 0, field_70164_aj × 16).
            GL11.glTranslatef(cam.field_70176_ah * 16.0f, 0.0f, cam.field_70164_aj * 16.0f);
            drawGrid(wr);
            if (chunkEdgeState == STATE_FENCE) {
                drawFence(wr, cam);
            }
            tess.func_78381_a();
        } finally {
            GL11.glPopMatrix();
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_BLEND);
        }
    }

    /**
     * Each cell contributes four vertical segments from y 0 to 256, one at each corner. Corners
     * shared by neighbouring cells get a segment from each of those cells.
     */
    private void drawGrid(WorldRenderer wr) {
        for (int i = 0; i < GRID_CELLS; ++i) {
            float r = 0.9f, g = 0.0f, b = 0.0f, a = GRID_ALPHA[i];
            double x1 = GRID_X1[i], z1 = GRID_Z1[i], x2 = GRID_X2[i], z2 = GRID_Z2[i];
            wr.func_181662_b(x1, 0.0, z1).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(x1, 256.0, z1).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(x2, 0.0, z1).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(x2, 256.0, z1).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(x1, 0.0, z2).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(x1, 256.0, z2).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(x2, 0.0, z2).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(x2, 256.0, z2).func_181666_a(r, g, b, a).func_181675_d();
        }
    }

    private void drawFence(WorldRenderer wr, Entity cam) {
        // For eyeY 70 the solid band is 54..86 and the faded rows run from 41 to 99. For eyeY 5
        // both lower bounds clamp to 0.
        int eyeY  = (int) Math.floor(cam.field_70163_u + cam.func_70047_e());
        int yMin  = Math.max(0, eyeY - 16);
        int yMax  = Math.min(256, eyeY + 16);
        int yFadeMin = Math.max(0, yMin - 13);
        int yFadeMax = Math.min(256, yMax + 13);
        for (int y = yFadeMin; y <= yFadeMax; ++y) {
            float r = 0.0f, g = 0.9f, b = 0.0f, a = 0.4f;
            // Alpha drops by the squared distance outside the band over 500. A row 10 below yMin
            // gets 0.4 - 0.2 = 0.2, and a row 13 away gets 0.062.
            if (y < yMin) a -= (float) (Math.pow(yMin - y, 2.0) / 500.0);
            if (y > yMax) a -= (float) (Math.pow(y - yMax,  2.0) / 500.0);
            if (a < 0.01f) continue;

            // Skipping y = 256 keeps the one-block uprights from reaching 257; that row still gets
            // its horizontal ring.
            if (y < 256) {
                // Positions 1..15 place one-block uprights along each of the four walls. The
                // corner columns at 0 and 16 come from the grid lines instead.
                for (int i = 1; i < 16; ++i) {
                    wr.func_181662_b(i,    y,   0.0 ).func_181666_a(r, g, b, a).func_181675_d();
                    wr.func_181662_b(i,    y+1, 0.0 ).func_181666_a(r, g, b, a).func_181675_d();
                    wr.func_181662_b(0.0,  y,   i   ).func_181666_a(r, g, b, a).func_181675_d();
                    wr.func_181662_b(0.0,  y+1, i   ).func_181666_a(r, g, b, a).func_181675_d();
                    wr.func_181662_b(i,    y,   16.0).func_181666_a(r, g, b, a).func_181675_d();
                    wr.func_181662_b(i,    y+1, 16.0).func_181666_a(r, g, b, a).func_181675_d();
                    wr.func_181662_b(16.0, y,   i   ).func_181666_a(r, g, b, a).func_181675_d();
                    wr.func_181662_b(16.0, y+1, i   ).func_181666_a(r, g, b, a).func_181675_d();
                }
            }

            // Four segments forming the square ring of the 0..16 cell at height y.
            wr.func_181662_b(0.0,  y, 0.0 ).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(16.0, y, 0.0 ).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(0.0,  y, 0.0 ).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(0.0,  y, 16.0).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(16.0, y, 0.0 ).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(16.0, y, 16.0).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(0.0,  y, 16.0).func_181666_a(r, g, b, a).func_181675_d();
            wr.func_181662_b(16.0, y, 16.0).func_181666_a(r, g, b, a).func_181675_d();
        }
    }
}

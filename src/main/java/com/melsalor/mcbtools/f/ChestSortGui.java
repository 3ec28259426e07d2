package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Mouse;

@SideOnly(Side.CLIENT)
public class ChestSortGui {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    // -- Button labels and sort modes ------------------------------------------------------------------------
    private static final int BTN_H   = 12;  // displayed button height in pixels
    private static final int BTN_PAD = 6;   // padding each side of the label
    private static final int BTN_GAP = 2;   // gap between buttons
    private static final String[] BTN_LABELS = {"Kits H", "Kits V", "Types", "Armour", "A-Z"};
    // sort mode passed to ChestSorter.startSort for each label above
    private static final int[] BTN_MODES = {ChestSorter.MODE_DEPO, ChestSorter.MODE_ROWS, ChestSorter.MODE_CATEGORY,
        ChestSorter.MODE_PROTECT, ChestSorter.MODE_ALPHA};

    // -- State ------------------------------------------------------------------------------------------------------
    private static boolean wasMouseDown = false;
    /**
     * Empty rather than null, so the equals check on screen change works when no screen is open.
     */
    private static String lastScreen = "";
    /**
     * Null means no rect has been computed for this screen, and users compute one on demand.
     */
    private static int[] cachedRect = null;

    private static boolean activeLogged = false;

    /** The sort buttons are active only with public access, on the target server, and with
     *  chest sorting switched on. */
    public static boolean enabled() {
        return MCBToolsMod.isPublicAccess() && com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer() && FeatureFlags.chestSort();
    }

    private static boolean isChestContainer(Minecraft mc) {
        if (mc.field_71439_g == null || mc.field_71462_r == null) return false;
        if (!(mc.field_71462_r instanceof GuiContainer)) return false;
        return ((GuiContainer) mc.field_71462_r).field_147002_h instanceof ContainerChest;
    }

    /**
     * Computes the button bar rect: top-left x (baseX) and y (y0).
     * y0 = guiTop - BTN_H - 4  (4px above the top of the container GUI)
     * baseX = guiLeft + (xSize - totalWidth) / 2  (centred horizontally)
     * Both are clamped to stay on screen.
     */
    private static int[] buttonRect(Minecraft mc) {
        int guiLeft = intField(mc.field_71462_r, "guiLeft", "field_147003_i");
        int guiTop  = intField(mc.field_71462_r, "guiTop",  "field_147009_r");
        int xSize   = intField(mc.field_71462_r, "xSize",   "field_146999_f");
        ScaledResolution sr = new ScaledResolution(mc);

        int totalW = btnBarWidth(mc);
        // Example: guiLeft 88, xSize 176 and a 200-pixel bar give 88 + (-24)/2 = 76.
        int baseX = guiLeft + (xSize - totalW) / 2;
        // 16 is BTN_H + 4. Example: guiTop 10 gives -6, which the clamp below raises to 2.
        int y0    = guiTop - 16;
        // If the bar is wider than the screen, the outer max wins and the bar starts at 2.
        baseX = Math.max(2, Math.min(baseX, sr.func_78326_a() - totalW - 2));
        y0    = Math.max(2, Math.min(y0,    sr.func_78328_b() - BTN_H - 2));
        return new int[]{baseX, y0};
    }

    /**
     * Poll for container GUI open on every client tick, update button rect cache,
     * and handle mouse click in one pass.
     */
    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Logged once per game session, to show the subscription fired.
        if (!activeLogged) {
            activeLogged = true;
            LOGGER.info("ChestSortGui tick handler active");
        }

        Minecraft mc = Minecraft.func_71410_x();
        // Clearing lastScreen makes reopening the same screen class count as a new screen.
        if (mc.field_71439_g == null || mc.field_71462_r == null) {
            lastScreen = "";
            wasMouseDown = false;
            return;
        }

        String currentScreen = mc.field_71462_r.getClass().getName();
        // Screens are told apart by class name, so replacing a screen with another of the same
        // class keeps the click state; its rect is refreshed below.
        if (!currentScreen.equals(lastScreen)) {
            lastScreen = currentScreen;
            wasMouseDown = false;  // reset click state on new screen
            cachedRect = null;
            LOGGER.info("Screen opened: {}", currentScreen);

            if (mc.field_71462_r instanceof GuiContainer) {
                Container container = ((GuiContainer) mc.field_71462_r).field_147002_h;
                if (container != null) {
                    LOGGER.info("Container opened: container={} slots={}",
                            container.getClass().getName(),
                            container.field_75151_b.size());
                }
                if (container instanceof ContainerChest) {
                    // Computed on screen open, then refreshed each tick below, so a resize while
                    // the chest stays open moves the buttons with it.
                    cachedRect = buttonRect(mc);
                    if (enabled()) {
                        LOGGER.info("Sort buttons at: guiLeft={} guiTop={} xSize={} -> x={} y={} screen={}x{}",
                                intField(mc.field_71462_r, "guiLeft", "field_147003_i"),
                                intField(mc.field_71462_r, "guiTop",  "field_147009_r"),
                                intField(mc.field_71462_r, "xSize",   "field_146999_f"),
                                cachedRect[0], cachedRect[1],
                                new ScaledResolution(mc).func_78326_a(), new ScaledResolution(mc).func_78328_b());
                    }
                }
            }
        } else if (cachedRect != null) {
            cachedRect = buttonRect(mc);
        }

        if (!(mc.field_71462_r instanceof GuiContainer)) return;
        if (!(((GuiContainer) mc.field_71462_r).field_147002_h instanceof ContainerChest)) return;
        // Gate before any input capture so a stale rect never swallows a click meant for the vanilla GUI.
        if (!enabled()) return;

        int[] rect = cachedRect != null ? cachedRect : buttonRect(mc);
        int x0 = rect[0];
        int y0 = rect[1];

        boolean mouseDown = Mouse.isButtonDown(0);
        // Edge-triggered: only the press transition clicks, so holding the button never repeats a
        // sort.
        if (mouseDown && !wasMouseDown) {
            // Scales raw mouse coordinates into GUI units, flipping y because LWJGL counts from
            // the bottom. Example: raw x 400 on an 854-pixel window with a 427-unit GUI width
            // gives 200.
            int mx = Mouse.getX() * mc.field_71462_r.field_146294_l / mc.field_71443_c;
            int my = mc.field_71462_r.field_146295_m - Mouse.getY() * mc.field_71462_r.field_146295_m / mc.field_71440_d - 1;

            // The first button hit wins, so at most one sort starts per press.
            for (int i = 0; i < BTN_LABELS.length; i++) {
                if (hit(mc, mx, my, x0, y0, i)) {
                    LOGGER.info("Chest sort button pressed: {}", BTN_LABELS[i]);
                    ChestSorter.startSort(BTN_MODES[i]);
                    break;
                }
            }
        }
        // Updated on every tick that reaches here, including ticks without a hit, so a press
        // outside the buttons is still consumed.
        wasMouseDown = mouseDown;
    }

    /**
     * Draws the buttons directly to the screen at RenderTickEvent END, using its own
     * 2D projection; every matrix pushed here is popped again afterwards.
     */
    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!enabled()) return;

        Minecraft mc = Minecraft.func_71410_x();
        if (!isChestContainer(mc)) return;
        // The finally block pops exactly this many matrices, so a failure halfway leaves the GL
        // stacks balanced.
        int pushed = 0; // number of matrices pushed so far
        try {
            ScaledResolution sr = new ScaledResolution(mc);

            RenderHelper.func_74518_a();
            GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
            GlStateManager.func_179097_i();       // depth test off
            GlStateManager.func_179094_E(); // push GL_MODELVIEW
            pushed++;
            // set up a proper 2D screen projection for button drawing
            GlStateManager.func_179128_n(5889);     // GL_PROJECTION
            GlStateManager.func_179094_E();
            pushed++;
            GlStateManager.func_179096_D();
            // With near 1000 and far 3000, the -2000 translate below puts z = 0 in the middle of
            // the depth range.
            GlStateManager.func_179130_a(0, sr.func_78327_c(), sr.func_78324_d(), 0,
                               1000.0, 3000.0);
            GlStateManager.func_179128_n(5888);     // GL_MODELVIEW

            GlStateManager.func_179094_E();
            pushed++;
            GlStateManager.func_179096_D();
            // move into the depth range of the projection above
            GlStateManager.func_179109_b(0.0f, 0.0f, -2000.0f);

            int[] rect = cachedRect != null ? cachedRect : buttonRect(mc);
            int x0 = rect[0];
            int y0 = rect[1];
            for (int i = 0; i < BTN_LABELS.length; i++) {
                drawButton(mc, BTN_LABELS[i], x0, y0, i);
            }
        } catch (Exception e) {
            LOGGER.warn("Chest sort button draw failed: {}", e.getMessage());
        } finally {
            // Pop only what was pushed, in reverse order, each in its own matrix mode.
            for (; pushed > 0; pushed--) {
                // Push order was modelview, projection, modelview. Counts 3 and 1 therefore pop
                // modelview, count 2 pops projection, and the last pop leaves modelview as the
                // current mode.
                if (pushed == 3 || pushed == 1) GlStateManager.func_179128_n(5888);
                if (pushed == 2) GlStateManager.func_179128_n(5889);
                GlStateManager.func_179121_F();
            }
            GlStateManager.func_179126_j();  // re-enable depth test
        }
    }

    /** Hit-test the i-th button against the mouse position. */
    private static boolean hit(Minecraft mc, int mx, int my, int x0, int y0, int i) {
        int bx = btnX(mc, x0, i);
        int bw = btnWidth(mc, i);
        // Bounds are inclusive, so a button covers bw + 1 pixels. The 2-pixel gap still keeps
        // neighbours from overlapping.
        return mx >= bx && mx <= bx + bw && my >= y0 && my <= y0 + BTN_H;
    }

    /**
     * Whether the mouse is over one of the chest sort buttons, using the same gate,
     * rect and hit-test as the click handling.
     */
    public static boolean isOverSortButton(Minecraft mc, int mx, int my) {
        if (!enabled()) return false;
        if (!isChestContainer(mc)) return false;
        // cachedRect is set on the first tick of a chest screen; before that the rect is computed
        // from the current screen's fields.
        int[] rect = cachedRect != null ? cachedRect : buttonRect(mc);
        int x0 = rect[0], y0 = rect[1];
        for (int i = 0; i < BTN_LABELS.length; i++)
            if (hit(mc, mx, my, x0, y0, i)) return true;
        return false;
    }

    /** Keeps the chest screen from handling a press on a sort button (outside its window it would drop the held stack). */
    @SubscribeEvent
    public void onMouseInput(GuiScreenEvent.MouseInputEvent.Pre event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!isChestContainer(mc)) return;
        int mx = Mouse.getX() * mc.field_71462_r.field_146294_l / mc.field_71443_c;
        int my = mc.field_71462_r.field_146295_m - Mouse.getY() * mc.field_71462_r.field_146295_m / mc.field_71440_d - 1;
        if (isOverSortButton(mc, mx, my)) event.setCanceled(true);
    }

    /** Width of the i-th button at the current font. */
    private static int btnWidth(Minecraft mc, int i) {
        return mc.field_71466_p.func_78256_a(BTN_LABELS[i]) + 2 * BTN_PAD;
    }

    /** Start-x of the i-th button, packed left-to-right from x0. */
    private static int btnX(Minecraft mc, int x0, int i) {
        int x = x0;
        for (int j = 0; j < i; j++) x += btnWidth(mc, j) + BTN_GAP;
        return x;
    }

    /** Packed bar width across all buttons. */
    private static int btnBarWidth(Minecraft mc) {
        int w = 0;
        for (int j = 0; j < BTN_LABELS.length; j++) w += btnWidth(mc, j);
        // Gaps sit only between buttons: with five labels that is 4 gaps, adding 8 pixels.
        w += BTN_GAP * (BTN_LABELS.length - 1);
        return w;
    }

    private static void drawButton(Minecraft mc, String label, int x0, int y0, int i) {
        int x  = btnX(mc, x0, i);
        int bw = btnWidth(mc, i);

        Gui.func_73734_a(x, y0, x + bw, y0 + BTN_H, 0x66202020);  // fill
        Gui.func_73734_a(x, y0,      x + bw, y0 + 1,      0xB3909090);  // top border
        Gui.func_73734_a(x, y0 + BTN_H - 1, x + bw, y0 + BTN_H, 0x88404040);  // bottom border
        Gui.func_73734_a(x, y0,      x + 1,  y0 + BTN_H,  0xB3909090);  // left border
        Gui.func_73734_a(x + bw - 1, y0, x + bw, y0 + BTN_H, 0x88404040);  // right border

        int textX = x + (bw - mc.field_71466_p.func_78256_a(label)) / 2;
        // With BTN_H 12 this is y0 + 1 + 2 = y0 + 3.
        int textY = y0 + 1 + (BTN_H - 8) / 2;
        mc.field_71466_p.func_175065_a(label, textX, textY, 0xFFFFFFFF, true);
    }

    private static int intField(Object obj, String... names) {
        for (String name : names) {
            // getDeclaredField only sees a class's own fields, so the loop climbs superclasses for
            // each name. If nothing matches, 0 is returned and the clamps in buttonRect decide the
            // position.
            Class<?> cls = obj.getClass();
            while (cls != null) {
                try {
                    Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.getInt(obj);
                } catch (Exception ignored) {}
                cls = cls.getSuperclass();
            }
        }
        return 0;
    }
}

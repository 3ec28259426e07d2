/*
 * Counts the line vertices drawn in one frame after each of three F9 presses, to show the
 * chunk-edge display cycling through grid, grid with fence, and off. The Tessellator's private
 * buffer field is swapped by reflection for a LineCounter and restored in a finally block.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.VertexFormat;

/** F9 (key code 67) steps f/ChunkEdgeIndicator through grid, grid with fence, and off. */
class ChunkEdgeIndicatorTest {

    /** Counts the line vertices drawn in one frame (the Tessellator stand-in draws nothing). */
    static final class LineCounter extends WorldRenderer {
        /**
         * mode keeps the last value passed to func_181668_a; vertices are counted only while it is
         * 1.
         */
        int mode, vertices;

        @Override
        public void func_181668_a(int mode, VertexFormat format) {
            this.mode = mode;
        }

        @Override
        public WorldRenderer func_181662_b(double x, double y, double z) {
            if (mode == 1) vertices++;
            return this;
        }
    }

    @Test
    void f9CyclesGridFenceOff() throws Exception {
        // Closing any screen lets the key presses reach the game.
        TestHost.run(":close", 1);
        Field buffer = Tessellator.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        Object original = buffer.get(Tessellator.func_178181_a());
        LineCounter lines = new LineCounter();
        buffer.set(Tessellator.func_178181_a(), lines);
        int[] drawn = new int[3];
        try {
            for (int i = 0; i < 3; i++) {
                // The second press is sent by raw code 67 to show that it matches the F9 name.
                TestHost.run(i == 1 ? ":key 67" : ":key F9", 1);
                // Reset just before the tick, so that only that one frame is counted.
                lines.vertices = 0;
                TestHost.get().tick(1);
                drawn[i] = lines.vertices;
            }
        } finally {
            // The original buffer goes back even on failure, so later rendering is unaffected.
            buffer.set(Tessellator.func_178181_a(), original);
        }
        assertEquals(21 * 8, drawn[0]); // 5x5 chunks without the corners, 4 vertical edges each
        assertTrue(drawn[1] > drawn[0], "fence: " + drawn[1]);
        // The third press turns the display off, so nothing is drawn.
        assertEquals(0, drawn[2]);
    }
}

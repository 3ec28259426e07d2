// Stand-in for LWJGL 2's GL11: the constants the mod uses and no-op calls (nothing is drawn).
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_LINES = 1, GL_LINE_LOOP = 2, GL_TRIANGLE_FAN = 6, GL_QUADS = 7;
    public static final int GL_SRC_ALPHA = 770, GL_ONE_MINUS_SRC_ALPHA = 771;
    public static final int GL_BLEND = 3042, GL_SCISSOR_TEST = 3089, GL_TEXTURE_2D = 3553;

    /**
     * Real GL11 hands these calls to the current OpenGL context, while here no matrix, colour or
     * enabled state is kept.
     */
    public static void glBegin(int mode) {}
    public static void glEnd() {}
    public static void glBlendFunc(int s, int d) {}
    public static void glColor4f(float r, float g, float b, float a) {}
    public static void glEnable(int cap) {}
    public static void glDisable(int cap) {}
    public static void glLineWidth(float w) {}
    public static void glPushMatrix() {}
    public static void glPopMatrix() {}
    public static void glScalef(float x, float y, float z) {}
    public static void glScissor(int x, int y, int w, int h) {}
    public static void glTranslated(double x, double y, double z) {}
    public static void glTranslatef(float x, float y, float z) {}
    public static void glVertex2d(double x, double y) {}
    public static void glVertex2f(float x, float y) {}
    public static void glVertex2i(int x, int y) {}
}

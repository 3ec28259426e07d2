// Stand-in for LWJGL 2's Display: only the window-focus flag, set by the console host.
package org.lwjgl.opengl;

public class Display {
    private static volatile boolean active = true;

    public static boolean isActive() { return active; }

    /** Console host: focus or unfocus the window. */
    public static void setActive(boolean a) { active = a; }
}

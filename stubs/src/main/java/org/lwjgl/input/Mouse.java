// Stand-in for LWJGL 2's Mouse: raw position (y from the bottom), buttons and the current event, set by the console host.
package org.lwjgl.input;

public class Mouse {
    private static int x, y, eventButton = -1, eventDWheel;
    private static boolean eventState;
    private static final boolean[] BUTTONS = new boolean[3];

    public static int getX() { return x; }
    public static int getY() { return y; }
    public static int getEventX() { return x; }
    public static int getEventY() { return y; }
    public static int getEventDWheel() { return eventDWheel; }
    public static int getEventButton() { return eventButton; }
    public static boolean getEventButtonState() { return eventState; }
    public static boolean isButtonDown(int b) { return b >= 0 && b < 3 && BUTTONS[b]; }

    /** Console host: move the pointer (raw pixels, y counted from the bottom). */
    public static void setPosition(int rawX, int rawY) { x = rawX; y = rawY; }

    /** Console host: press or release a button; this also becomes the current event. */
    public static void setButton(int b, boolean down) {
        if (b >= 0 && b < 3) BUTTONS[b] = down;
        eventButton = b;
        eventState = down;
        eventDWheel = 0;
    }

    /** Console host: make a wheel movement the current event. */
    public static void setWheel(int dWheel) {
        eventButton = -1;
        eventState = false;
        eventDWheel = dWheel;
    }

    /** Console host: release every button (no event). */
    public static void releaseAll() { java.util.Arrays.fill(BUTTONS, false); }
}

package com.melsalor.mcbtools.e;

/**
 * Auth-only chat listener. ServerChatTracker asks it whether a capture is running and hands it
 * each chat line while one is.
 */
public class a {
    public static boolean isCapturing() {
        return false;
    }

    /** True when the line was consumed by the running capture. */
    public static boolean onChatLine(String line) {
        return false;
    }
}

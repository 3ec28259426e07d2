// Stand-in for LWJGL 2's Keyboard: key state set by the console host.
package org.lwjgl.input;

import java.util.HashMap;
import java.util.Map;

public class Keyboard {
    private static final boolean[] DOWN = new boolean[256];
    private static final Map<String, Integer> NAMES = new HashMap<>();
    static {
        String[] t = ("1 ESCAPE 2 1 3 2 4 3 5 4 6 5 7 6 8 7 9 8 10 9 11 0 12 MINUS 13 EQUALS 14 BACK 15 TAB "
                + "16 Q 17 W 18 E 19 R 20 T 21 Y 22 U 23 I 24 O 25 P 28 RETURN 29 LCONTROL 30 A 31 S 32 D 33 F "
                + "34 G 35 H 36 J 37 K 38 L 42 LSHIFT 44 Z 45 X 46 C 47 V 48 B 49 N 50 M 52 PERIOD 53 SLASH "
                + "54 RSHIFT 56 LMENU 57 SPACE 59 F1 60 F2 61 F3 62 F4 63 F5 64 F6 65 F7 66 F8 67 F9 68 F10 "
                + "87 F11 88 F12 156 NUMPADENTER 157 RCONTROL 199 HOME 200 UP 201 PRIOR 203 LEFT 205 RIGHT "
                + "207 END 208 DOWN 209 NEXT 211 DELETE").split(" ");
        for (int i = 0; i < t.length; i += 2) NAMES.put(t[i + 1], Integer.parseInt(t[i]));
    }

    public static boolean isCreated() { return true; }

    public static boolean isKeyDown(int key) { return key >= 0 && key < 256 && DOWN[key]; }

    /** Key code for an LWJGL key name (e.g. "RETURN", "A", "F9"); 0 if unknown. */
    public static int getKeyIndex(String name) { return NAMES.getOrDefault(name, 0); }

    /** Console host: press or release a key. */
    public static void setKeyDown(int key, boolean down) { if (key >= 0 && key < 256) DOWN[key] = down; }

    /** Console host: release every key. */
    public static void releaseAll() { java.util.Arrays.fill(DOWN, false); }
}

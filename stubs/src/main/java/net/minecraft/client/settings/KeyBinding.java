// Stand-in for Minecraft 1.8.9's KeyBinding: a key code with a queue of presses.
package net.minecraft.client.settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyBinding {
    private static final List<KeyBinding> ALL = new CopyOnWriteArrayList<>();
    private final String description;
    private final String category;
    private int keyCode;
    private int pressTime;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        this.category = category;
        ALL.add(this);
    }

    /** isPressed: consumes one queued press. */
    public boolean func_151468_f() {
        if (pressTime == 0) return false;
        pressTime--;
        return true;
    }

    public int func_151463_i() { return keyCode; }

    public void func_151462_b(int code) { keyCode = code; }

    public static void func_74508_b() {}

    /** onTick: a key went down; queue a press on every binding with that code. */
    public static void func_74507_a(int code) {
        if (code == 0) return;
        for (KeyBinding k : ALL) if (k.keyCode == code) k.pressTime++;
    }
}

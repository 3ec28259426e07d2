// Stand-in for Minecraft 1.8.9's SoundHandler: a played sound becomes a "[sound] name" line on the console.
package net.minecraft.client.audio;

import net.minecraft.client.Minecraft;

public class SoundHandler {
    public void func_147682_a(ISound sound) {
        play(String.valueOf(sound.func_147650_b()));
    }

    /** Prints the sound's name (also used for entity sounds). */
    public void play(String name) {
        Minecraft.func_71410_x().hostOut.accept("[sound] " + name);
    }
}

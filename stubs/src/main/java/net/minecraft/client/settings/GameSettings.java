// Stand-in for Minecraft 1.8.9's GameSettings: the two options read here.
package net.minecraft.client.settings;

public class GameSettings {
    /** Advanced item tooltips (F3+H). */
    public boolean field_82882_x;
    /** GUI scale, 0 = auto. */
    public int field_74335_Z;
}

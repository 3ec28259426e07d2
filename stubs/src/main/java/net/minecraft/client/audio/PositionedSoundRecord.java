// Stand-in for Minecraft 1.8.9's PositionedSoundRecord: a UI sound (location and pitch).
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;

public class PositionedSoundRecord implements ISound {
    private final ResourceLocation location;
    final float pitch;

    private PositionedSoundRecord(ResourceLocation location, float pitch) {
        this.location = location;
        this.pitch = pitch;
    }

    /**
     * Stores only location and pitch; Minecraft's factory also sets volume and attenuation.
     */
    public static PositionedSoundRecord func_147674_a(ResourceLocation location, float pitch) {
        return new PositionedSoundRecord(location, pitch);
    }

    @Override
    public ResourceLocation func_147650_b() { return location; }
}

// Stand-in for Minecraft 1.8.9's SkinManager: no skins are fetched.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import net.minecraft.util.ResourceLocation;

public class SkinManager {
    public void func_152790_a(GameProfile profile, SkinAvailableCallback callback, boolean requireSecure) {}

    public interface SkinAvailableCallback {
        void func_180521_a(Object type, ResourceLocation location, Object texture);
    }
}

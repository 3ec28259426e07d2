// Stand-in for Minecraft 1.8.9's MinecraftServer: there is no integrated server on a multiplayer client.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public class MinecraftServer {
    public static MinecraftServer func_71276_C() { return null; }

    public MinecraftSessionService func_147130_as() { return null; }
}

// Stand-in for Minecraft 1.8.9's WorldClient: the client-side world.
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

public class WorldClient extends World {}

// Stand-in for Minecraft 1.8.9's BlockPos: only appears in command signatures.
package net.minecraft.util;

public class BlockPos {}

// Stand-in for Minecraft 1.8.9's Packet: marker for what travels through the NetworkManager's channel.
package net.minecraft.network;

public interface Packet {}

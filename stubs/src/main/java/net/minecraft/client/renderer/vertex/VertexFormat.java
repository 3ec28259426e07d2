// Stand-in for Minecraft 1.8.9's VertexFormat: a marker only.
package net.minecraft.client.renderer.vertex;

public class VertexFormat {}

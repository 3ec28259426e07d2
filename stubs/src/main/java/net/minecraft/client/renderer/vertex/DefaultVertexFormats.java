// Stand-in for Minecraft 1.8.9's DefaultVertexFormats: the POSITION_COLOR format the mod names.
package net.minecraft.client.renderer.vertex;

public class DefaultVertexFormats {
    public static final VertexFormat field_181706_f = new VertexFormat();
}

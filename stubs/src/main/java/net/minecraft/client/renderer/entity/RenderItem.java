// Stand-in for Minecraft 1.8.9's RenderItem: item icons are not drawn.
package net.minecraft.client.renderer.entity;

import net.minecraft.item.ItemStack;

public class RenderItem {
    public void func_175042_a(ItemStack stack, int x, int y) {}
}

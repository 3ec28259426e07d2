// Stand-in for Minecraft 1.8.9's Items: the two item constants the mod names.
package net.minecraft.init;

import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;

public class Items {
    public static final Item field_151121_aF = Item.field_150901_e.func_82594_a(new ResourceLocation("paper"));
    public static final Item field_151144_bL = Item.field_150901_e.func_82594_a(new ResourceLocation("skull"));
}

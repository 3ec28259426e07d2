// Stand-in for Minecraft 1.8.9's ItemBlock: the item form of a block.
package net.minecraft.item;

public class ItemBlock extends Item {
    public ItemBlock(String unlocalizedName, String displayName) {
        super("tile." + unlocalizedName, displayName, 64, 0);
    }
}

// Stand-in for Minecraft 1.8.9's ItemFood: an item that is eaten.
package net.minecraft.item;

public class ItemFood extends Item {
    public ItemFood(String unlocalizedName, String displayName) {
        super("item." + unlocalizedName, displayName, 64, 0);
    }

    @Override
    public EnumAction func_77661_b(ItemStack stack) { return EnumAction.EAT; }
}

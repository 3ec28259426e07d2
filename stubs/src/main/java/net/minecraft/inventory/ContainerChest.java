// Stand-in for Minecraft 1.8.9's ContainerChest: rows*9 chest slots, then the 36 player slots.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public class ContainerChest extends Container {
    private final int chestSlots;

    public ContainerChest(InventoryPlayer playerInv, int rows) {
        chestSlots = rows * 9;
        // Chest cells live in a fresh array; Minecraft's constructor takes the chest's IInventory
        // instead.
        ItemStack[] chest = new ItemStack[chestSlots];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++) func_75146_a(new Slot(chest, r * 9 + c, 8 + c * 18, 18 + r * 18));
        addPlayerSlots(playerInv, 103 + (rows - 4) * 18);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        return index < chestSlots ? transfer(player, index, chestSlots, field_75151_b.size(), true)
                : transfer(player, index, 0, chestSlots, false);
    }
}

// Stand-in for Minecraft 1.8.9's ContainerPlayer (the player's own window 0): result 0, 2x2 grid 1-4, armour 5-8, inventory 9-35, hotbar 36-44.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public class ContainerPlayer extends Container {
    private final ItemStack[] grid = new ItemStack[4];

    public ContainerPlayer(InventoryPlayer inv) {
        // No recipe ever fills this slot, unlike Minecraft's 2x2 crafting.
        func_75146_a(new Slot(new ItemStack[1], 0, 144, 36) {
            @Override
            public boolean func_75214_a(ItemStack stack) { return false; }
        });
        for (int r = 0; r < 2; r++)
            for (int c = 0; c < 2; c++) func_75146_a(new Slot(grid, r * 2 + c, 88 + c * 18, 26 + r * 18));
        // Armour slots accept any stack, unlike Minecraft's, which take only fitting armour.
        for (int i = 0; i < 4; i++) func_75146_a(new Slot(inv.field_70460_b, 3 - i, 8, 8 + i * 18));
        addPlayerSlots(inv, 84);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        if (index < 9) return transfer(player, index, 9, 45, index == 0);
        return index < 36 ? transfer(player, index, 36, 45, false) : transfer(player, index, 9, 36, false);
    }

    @Override
    public void func_75134_a(EntityPlayer player) {
        super.func_75134_a(player);
        for (int i = 0; i < 4; i++) {
            returnToPlayer(player, grid[i]);
            grid[i] = null;
        }
    }
}

// Stand-in for Minecraft 1.8.9's ContainerWorkbench: result 0, grid 1-9, inventory 10-36, hotbar 37-45; crafts 3x3 storage blocks.
package net.minecraft.inventory;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public class ContainerWorkbench extends Container {
    /** nine of the key in the grid make one of the value */
    private static final Map<String, String> RECIPES = new HashMap<>();
    static {
        // Only these nine-into-one recipes exist here. Minecraft's workbench matches the grid
        // against every recipe in CraftingManager.
        String[] r = {"iron_ingot", "iron_block", "gold_ingot", "gold_block", "redstone", "redstone_block",
                "coal", "coal_block", "diamond", "diamond_block", "emerald", "emerald_block", "wheat", "hay_block"};
        for (int i = 0; i < r.length; i += 2) RECIPES.put("minecraft:" + r[i], "minecraft:" + r[i + 1]);
    }

    private final ItemStack[] grid = new ItemStack[9];
    private final ItemStack[] result = new ItemStack[1];

    public ContainerWorkbench(InventoryPlayer playerInv) {
        func_75146_a(new Slot(result, 0, 124, 35) {
            @Override
            public boolean func_75214_a(ItemStack stack) { return false; }

            @Override
            public void func_82870_a(EntityPlayer player, ItemStack taken) {
                for (int i = 0; i < 9; i++)
                    if (grid[i] != null && --grid[i].field_77994_a <= 0) grid[i] = null;
            }
        });
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) func_75146_a(new Slot(grid, r * 3 + c, 30 + c * 18, 17 + r * 18));
        addPlayerSlots(playerInv, 84);
    }

    @Override
    public void func_75142_b() {
        result[0] = null;
        Item first = grid[0] == null ? null : grid[0].func_77973_b();
        for (ItemStack s : grid) if (s == null || s.func_77973_b() != first || s.func_77960_j() != 0) return;
        String out = RECIPES.get(String.valueOf(Item.field_150901_e.func_177774_c(first)));
        if (out != null) result[0] = new ItemStack(Item.field_150901_e.func_82594_a(new ResourceLocation(out)), 1, 0);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        if (index <= 9) return transfer(player, index, 10, 46, index == 0);
        return index < 37 ? transfer(player, index, 37, 46, false) : transfer(player, index, 10, 37, false);
    }

    @Override
    public void func_75134_a(EntityPlayer player) {
        super.func_75134_a(player);
        for (int i = 0; i < 9; i++) {
            // Grid items go back into the inventory, whereas Minecraft's workbench drops them on
            // close.
            returnToPlayer(player, grid[i]);
            grid[i] = null;
        }
        result[0] = null;
    }
}

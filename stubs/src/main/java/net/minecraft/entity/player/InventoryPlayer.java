// Stand-in for Minecraft 1.8.9's InventoryPlayer: 36 main slots (0-8 hotbar), 4 armour slots and the cursor stack.
package net.minecraft.entity.player;

import net.minecraft.item.ItemStack;

public class InventoryPlayer {
    public ItemStack[] field_70462_a = new ItemStack[36];
    public ItemStack[] field_70460_b = new ItemStack[4];
    private ItemStack cursor;

    /** the stack held on the mouse cursor, or null */
    public ItemStack func_70445_o() { return cursor; }

    public void func_70437_b(ItemStack stack) { cursor = stack; }

    /** addItemStackToInventory: tops up matching stacks, then uses empty slots; true if all of it fit. */
    public boolean func_70441_a(ItemStack stack) {
        for (ItemStack s : field_70462_a) {
            if (stack.field_77994_a == 0) break;
            if (s != null && stack.func_77985_e() && s.func_77969_a(stack) && ItemStack.func_77970_a(s, stack)) {
                int n = Math.min(stack.field_77994_a, s.func_77976_d() - s.field_77994_a);
                s.field_77994_a += Math.max(n, 0);
                stack.field_77994_a -= Math.max(n, 0);
            }
        }
        for (int i = 0; i < field_70462_a.length && stack.field_77994_a > 0; i++) {
            if (field_70462_a[i] == null) field_70462_a[i] = stack.func_77979_a(Math.min(stack.field_77994_a, stack.func_77976_d()));
        }
        return stack.field_77994_a == 0;
    }
}

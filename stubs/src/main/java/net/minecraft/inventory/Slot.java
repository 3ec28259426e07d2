// Stand-in for Minecraft 1.8.9's Slot: a view onto one cell of a backing ItemStack array, with its GUI position.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class Slot {
    private final ItemStack[] inventory;
    private final int index;
    /** index in the container's slot list */
    public int field_75222_d;
    public int field_75223_e;
    public int field_75221_f;

    public Slot(ItemStack[] inventory, int index, int x, int y) {
        this.inventory = inventory;
        this.index = index;
        this.field_75223_e = x;
        this.field_75221_f = y;
    }

    public ItemStack func_75211_c() { return inventory[index]; }

    public boolean func_75216_d() { return inventory[index] != null; }

    public void func_75215_d(ItemStack stack) { inventory[index] = stack; }

    /** decrStackSize: takes up to n items out */
    public ItemStack func_75209_a(int n) {
        ItemStack s = inventory[index];
        if (s == null) return null;
        if (s.field_77994_a <= n) {
            inventory[index] = null;
            return s;
        }
        return s.func_77979_a(n);
    }

    /** isItemValid: may the player put this stack here */
    public boolean func_75214_a(ItemStack stack) { return true; }

    /** onPickupFromSlot */
    public void func_82870_a(EntityPlayer player, ItemStack taken) {}
}

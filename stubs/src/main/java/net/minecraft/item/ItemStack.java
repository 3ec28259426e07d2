// Stand-in for Minecraft 1.8.9's ItemStack: item, size, metadata/damage and NBT tag.
package net.minecraft.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack {
    public int field_77994_a;
    private final Item item;
    private int itemDamage;
    private NBTTagCompound tag;

    public ItemStack(Item item) {
        this(item, 1, 0);
    }

    public ItemStack(Item item, int size, int meta) {
        this.item = item;
        this.field_77994_a = size;
        this.itemDamage = Math.max(meta, 0);
    }

    public Item func_77973_b() { return item; }

    public int func_77952_i() { return itemDamage; }

    public int func_77960_j() { return itemDamage; }

    public int func_77976_d() { return item.func_77639_j(); }

    public int func_77958_k() { return item.func_77612_l(); }

    public boolean func_77984_f() { return item.func_77645_m(); }

    public boolean func_77985_e() { return func_77976_d() > 1 && (!func_77984_f() || itemDamage == 0); }

    /** same item and metadata */
    public boolean func_77969_a(ItemStack o) { return o != null && item == o.item && itemDamage == o.itemDamage; }

    /** same NBT tags */
    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return Objects.equals(a.tag, b.tag);
    }

    public NBTTagCompound func_77978_p() { return tag; }

    public void func_77982_d(NBTTagCompound tag) { this.tag = tag; }

    public ItemStack func_77946_l() {
        ItemStack c = new ItemStack(item, field_77994_a, itemDamage);
        if (tag != null) c.tag = tag.func_74737_b();
        return c;
    }

    /** splitStack: takes n items off into a new stack */
    public ItemStack func_77979_a(int n) {
        ItemStack c = func_77946_l();
        c.field_77994_a = Math.min(n, field_77994_a);
        field_77994_a -= c.field_77994_a;
        return c;
    }

    public String func_82833_r() { return item.func_77653_i(this); }

    public EnumRarity func_77953_t() { return item.func_77613_e(this); }

    /** Tooltip lines; like Forge, posts ItemTooltipEvent so listeners can add lines. */
    public List<String> func_82840_a(EntityPlayer player, boolean advanced) {
        List<String> lines = new ArrayList<>();
        String name = func_82833_r();
        // The damage is always appended after the id. Minecraft shows "/damage" only for items
        // with subtypes and otherwise just "#id".
        if (advanced) name += String.format(" (#%04d/%d)", Item.func_150891_b(item), itemDamage);
        lines.add(name);
        // Minecraft also adds the rarity colour, enchantments, lore and attribute lines, none of
        // which appear here.
        item.func_77624_a(this, player, lines, advanced);
        if (advanced && func_77984_f() && itemDamage > 0) {
            lines.add("Durability: " + (func_77958_k() - itemDamage) + " / " + func_77958_k());
        }
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, advanced));
        return lines;
    }

    /**
     * Minecraft prints the unlocalised item name here, not the display name.
     */
    @Override
    public String toString() { return field_77994_a + "x" + func_82833_r() + "@" + itemDamage; }
}

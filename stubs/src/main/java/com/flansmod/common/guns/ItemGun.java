// Stand-in for Flans Mod's ItemGun: a paintable gun whose tooltip shows its ammo line ("AMMO N / M").
package com.flansmod.common.guns;

import java.util.List;

import com.flansmod.common.types.IPaintableItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class ItemGun extends Item implements IPaintableItem {
    private final GunType type = new GunType();
    private final String ammo;
    private final int rounds;

    public ItemGun(String unlocalizedName, String displayName, String ammo, int rounds) {
        super("item." + unlocalizedName, displayName, 1, 0);
        this.ammo = ammo;
        this.rounds = rounds;
    }

    public GunType GetType() { return type; }

    @Override
    public void func_77624_a(ItemStack stack, EntityPlayer player, List<String> lines, boolean advanced) {
        lines.add("\u00a77" + ammo + " " + rounds + " / " + rounds);
    }
}

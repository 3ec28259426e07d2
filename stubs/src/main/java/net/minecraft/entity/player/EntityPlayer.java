// Stand-in for Minecraft 1.8.9's EntityPlayer: profile, inventory, own container and the open container.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public abstract class EntityPlayer extends Entity {
    private final GameProfile profile;
    public InventoryPlayer field_71071_by = new InventoryPlayer();
    /** the player's own inventory window (window id 0) */
    public Container field_71069_bz = new ContainerPlayer(field_71071_by);
    /** the window open now; the player's own when no other is open */
    public Container field_71070_bA = field_71069_bz;

    protected EntityPlayer(World world, GameProfile profile) {
        super(world);
        this.profile = profile;
    }

    @Override
    public float func_70047_e() { return 1.62F; }

    @Override
    public String func_70005_c_() { return profile.getName(); }

    /** Drops a stack: printed as "[drop] ..." and gone (nothing is simulated on the ground). */
    public EntityItem func_71019_a(ItemStack stack, boolean traceItem) {
        if (stack == null || stack.field_77994_a <= 0) return null;
        Minecraft.func_71410_x().hostOut.accept("[drop] " + stack.func_82833_r() + " x" + stack.field_77994_a);
        return null;
    }
}

// Stand-in for Minecraft 1.8.9's PlayerControllerMP: window clicks act on the player's open container.
package net.minecraft.client.multiplayer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class PlayerControllerMP {
    /** windowClick(windowId, slot, button, mode, player) */
    public ItemStack func_78753_a(int windowId, int slotId, int button, int mode, EntityPlayer player) {
        return player.field_71070_bA.func_75144_a(slotId, button, mode, player);
    }
}

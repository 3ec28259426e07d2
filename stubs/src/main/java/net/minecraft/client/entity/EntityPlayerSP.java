// Stand-in for Minecraft 1.8.9's EntityPlayerSP: the local player; chat goes to the server as C01 packets.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

public class EntityPlayerSP extends EntityPlayer {
    public final NetHandlerPlayClient field_71174_a;
    protected final Minecraft field_71159_c;

    public EntityPlayerSP(Minecraft mc, World world, NetHandlerPlayClient netHandler, GameProfile profile) {
        super(world, profile);
        field_71159_c = mc;
        field_71174_a = netHandler;
    }

    /** sendChatMessage: straight to the server, never through client commands */
    public void func_71165_d(String message) {
        field_71174_a.func_147297_a(new C01PacketChatMessage(message));
    }

    @Override
    public void func_145747_a(IChatComponent message) {
        field_71159_c.field_71456_v.printChat(message);
    }
}

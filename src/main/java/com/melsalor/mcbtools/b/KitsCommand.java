/*
 * Client command /kits, alias /mcbkits, that any sender may run; when MCBToolsMod.isPublicAccess()
 * allows, it asks KitManager to list kits, and a failure while listing becomes a chat message
 * rather than an error.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.g.KitManager;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

public class KitsCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "kits";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kits - list the default kits and your saved kits";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("mcbkits");
    }

    @Override
    public int func_82362_a() {
        return 0;
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return true;
    }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        // Null means no tab suggestions for any argument.
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With public access off the command does nothing and sends no reply.
        if (!MCBToolsMod.isPublicAccess()) return;
        // Throwable, not just Exception, is caught, so a linkage error while loading
        // KitManager still ends in a chat message naming its class.
        try {
            KitManager.listAllKits();
        } catch (Throwable t) {
            // The message goes to the client player rather than to sender, and is skipped when
            // there is no client player.
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_145747_a(new ChatComponentText(
                    "\u00a73[\u00a7bMCBTools\u00a73] \u00a7cKit feature failed to load \u00a77- try restarting the game. \u00a78(" + t.getClass().getSimpleName() + ")"));
            }
        }
    }
}

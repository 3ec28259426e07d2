/*
 * Client command /afk (alias away) that either switches the mod's AFK flag or stores a custom AFK
 * message, and runs only when MCBToolsMod.isPublicAccess() passes. An on or off first word sets
 * the flag directly. Any other words are joined into a message and sent through the API client
 * with the player's Minecraft username and client id from PlayerStore. With no words at all, the
 * flag is toggled.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.h.PlayerStore;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

public class AfkCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "afk";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/afk [on|off|message]";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("away");
    }

    public int func_82362_a() {
        return 0;
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return true;
    }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"on", "off"});
        }
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // Returning here sends no chat reply, so a blocked command gives the user no feedback.
        if (!MCBToolsMod.isPublicAccess()) return;

        if (args.length >= 1) {
            // Lower-casing makes ON or Off work too; any words after on or off are ignored.
            String first = args[0].toLowerCase();
            if (first.equals("on") || first.equals("off")) {
                MCBToolsMod.setAfk(first.equals("on"));
                return;
            }
        }

        // No on/off argument - treat the whole input as a custom AFK message.
        if (args.length >= 1) {
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (msg.length() > 0) msg.append(' ');
                msg.append(args[i]);
            }
            // If the joined words trim to empty, the empty message is still sent, and the reply
            // reports it as cleared.
            String message = msg.toString().trim();

            String mcUsername = PlayerStore.getInstance().getMinecraftUsername();
            String clientId = PlayerStore.getInstance().getClientId();
            MCBToolsMod.getApiClient().setAfkMessage(mcUsername, clientId, message);

            sendMessage(sender, "§3[§bMCBTools§3] §aAFK message set§8: §f" + (message.isEmpty() ? "(cleared - using default)" : message));
            return;
        }

        // Bare /afk: if currently away, return; if currently here, go AFK.
        if (MCBToolsMod.isAfk()) {
            MCBToolsMod.setAfk(false);
        } else {
            MCBToolsMod.setAfk(true);
        }
    }

    private void sendMessage(ICommandSender sender, String message) {
        sender.func_145747_a(new ChatComponentText(message));
    }
}

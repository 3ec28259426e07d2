package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.f.WorthOverlay;
import com.melsalor.mcbtools.h.PlayerStore;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

public class LeastWorthCommand extends CommandBase {
    @Override public String func_71517_b() { return "leastworth"; }
    @Override public String func_71518_a(ICommandSender sender) {
        return "/leastworth [on|off] - toggle the least-worth highlight in your inventory";
    }
    @Override public List<String> func_71514_a() { return Arrays.asList("lw", "leastw"); }
    @Override public int func_82362_a() { return 0; }
    @Override public boolean func_71519_b(ICommandSender sender) { return true; }
    @Override public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        // Only the first argument gets on/off suggestions.
        return args.length == 1 ? func_71530_a(args, "on", "off") : null;
    }

    /**
     * With no argument, or any word other than on or off, the command flips the value from
     * WorthOverlay.isLeastWorthOn().
     */
    @Override public void func_71515_b(ICommandSender sender, String[] args) {
        // Without public access the command returns silently and nothing is sent.
        if (!MCBToolsMod.isPublicAccess()) return;
        boolean enable;
        if (args.length >= 1) {
            if (args[0].equalsIgnoreCase("on")) enable = true;
            else if (args[0].equalsIgnoreCase("off")) enable = false;
            else enable = !WorthOverlay.isLeastWorthOn();
        } else {
            enable = !WorthOverlay.isLeastWorthOn();
        }

        PlayerStore session = PlayerStore.getInstance();
        // Send the new state to the server; once it answers, report the current state on the client thread.
        MCBToolsMod.getApiClient().setLeastWorth(session.getMinecraftUsername(), session.getClientId(),
                enable, () -> Minecraft.func_71410_x().func_152344_a(() -> {
                    // This reads WorthOverlay.isLeastWorthOn() when the reply arrives instead of echoing
                    // enable, so it shows the state after the request rather than the one asked
                    // for.
                    boolean now = WorthOverlay.isLeastWorthOn();
                    // The player may have left the world before the reply arrived.
                    if (Minecraft.func_71410_x().field_71439_g == null) return;
                    Minecraft.func_71410_x().field_71439_g.func_145747_a(new ChatComponentText(
                            "\u00a73[\u00a7bMCBTools\u00a73] \u00a77Least-worth highlight is now "
                                    + (now ? "\u00a7aON" : "\u00a7cOFF")
                                    + "\u00a77. Light-highlights the few least-valuable items in your inventory."));
                }));
    }
}

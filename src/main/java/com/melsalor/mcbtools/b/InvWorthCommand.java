/*
 * Client command that, when public access is on, calls WorthOverlay.showInventoryWorth, passing
 * true only when the first argument is "smart" in any letter case.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.f.WorthOverlay;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

public class InvWorthCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "invworth";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/invworth [smart]";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("iw", "worth");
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
        if (args.length == 1) {
            // "help" is suggested too, but the execute method treats it like any argument other
            // than "smart", so "/invworth help" runs the non-smart mode.
            return CommandBase.func_71530_a(args, new String[]{"smart", "help"});
        }
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!MCBToolsMod.isPublicAccess()) return;
        // Arguments after the first are ignored; "/invworth SMART x" still gives smart = true.
        boolean smart = args.length >= 1 && args[0].equalsIgnoreCase("smart");
        WorthOverlay.showInventoryWorth(smart);
    }
}

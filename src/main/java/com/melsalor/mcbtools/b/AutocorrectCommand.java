/*
 * Standalone /autocorrect command that, behind the isPublicAccess gate, forwards its arguments to
 * McbToolsCommand.handleAutocorrect, where the parsing lives. Completion offers on, off, us and uk
 * for the first argument only.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;

import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

public class AutocorrectCommand extends CommandBase {

    @Override
    public String func_71517_b() { return "autocorrect"; }

    @Override
    public String func_71518_a(ICommandSender sender) { return "/autocorrect [on|off|us|uk]"; }

    @Override
    public List<String> func_71514_a() { return Collections.emptyList(); }

    public int func_82362_a() { return 0; }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return true;
    }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"on", "off", "us", "uk"});
        }
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!MCBToolsMod.isPublicAccess()) return;
        // McbToolsCommand.handleAutocorrect takes the command name as the first
        // element, so prepend it to the arguments.
        String[] withName = new String[args.length + 1];
        // For /autocorrect uk, withName becomes [autocorrect, uk]; with no arguments it is just
        // [autocorrect], so handleAutocorrect always gets at least one element.
        withName[0] = "autocorrect";
        System.arraycopy(args, 0, withName, 1, args.length);
        McbToolsCommand.handleAutocorrect(sender, withName);
    }
}

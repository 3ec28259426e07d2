/*
 * Client /translate command, open to any sender, that passes its arguments to
 * ChatTranslator.handleCommand when MCBToolsMod.isPublicAccess() allows. It also offers tab
 * completion, first for the subcommands and, after a language keyword, for language codes.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.f.ChatTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

public class TranslateCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "translate";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/translate [on|off|gui|lang <code>]";
    }

    @Override
    public List<String> func_71514_a() {
        return Collections.emptyList();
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
            // func_71530_a keeps only the options that start with the word being typed.
            return func_71530_a(args, "on", "off", "gui", "lang");
        }
        // Suggest the known language codes after lang/language/target.
        if (args.length == 2 && (args[0].equalsIgnoreCase("lang") || args[0].equalsIgnoreCase("language")
                || args[0].equalsIgnoreCase("target"))) {
            // Here language and target are accepted as well as lang, though only lang is suggested
            // as a first word.
            List<String> codes = new ArrayList<String>();
            // The first element of each ChatTranslator.LANGUAGES entry is offered as a code.
            for (String[] lang : ChatTranslator.LANGUAGES) codes.add(lang[0]);
            return func_71530_a(args, codes.toArray(new String[0]));
        }
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With public access off the command returns silently.
        if (!MCBToolsMod.isPublicAccess()) return;
        // The handler expects the command label as the first argument.
        String[] fullArgs = new String[args.length + 1];
        // Example: /translate lang de reaches the handler as translate, lang, de.
        fullArgs[0] = "translate";
        System.arraycopy(args, 0, fullArgs, 1, args.length);
        ChatTranslator.handleCommand(sender, fullArgs);
    }
}

/*
 * Client /pay command that rebuilds the typed line and sends it to the server as the player's
 * chat. For players passing MCBToolsMod.isAuthorised(), a shorthand amount in the second argument,
 * such as 100k, is expanded to its whole number first; in every other case the words go out as
 * typed. Nothing is sent when no client player exists.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

public class PayCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "pay";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/pay <player> <amount> - amount can use k/m/b/t (e.g. 100k = 100000)";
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
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }

        if (!MCBToolsMod.isAuthorised()) {
            // Unauthorised players still get /pay sent, with their words unchanged.
            mc.field_71439_g.func_71165_d("/pay" + joinArgs(args));
            return;
        }
        sendExpanded(mc, args);
    }

    /** What the authorisation check guards: the amount expanded, the words after it kept. */
    private void sendExpanded(Minecraft mc, String[] args) {
        // With no player name or no amount there is nothing to expand, so the line is resent as
        // typed.
        if (args == null || args.length < 2) {
            mc.field_71439_g.func_71165_d("/pay" + joinArgs(args));
            return;
        }

        String expanded = expandAmount(args[1]);
        if (expanded == null) {
            mc.field_71439_g.func_71165_d("/pay" + joinArgs(args));
            return;
        }

        // Example: /pay someone 1.5k thanks becomes /pay someone 1500 thanks; only the second word
        // changes.
        StringBuilder sb = new StringBuilder("/pay ").append(args[0]).append(' ').append(expanded);
        for (int i = 2; i < args.length; i++) {
            sb.append(' ').append(args[i]);
        }
        mc.field_71439_g.func_71165_d(sb.toString());
    }

    private String joinArgs(String[] args) {
        // Each argument gets a leading space, so the result appends straight after /pay; no
        // arguments give an empty string and a bare /pay.
        if (args == null || args.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }

    /**
     * Expands a trailing-letter amount to its full integer. Case-insensitive, only
     * scales tokens that look like numeric-multiplier suffixes; returns null when
     * the token isn't a recognised shape so the caller can revert to the original.
     */
    private String expandAmount(String raw) {
        if (raw == null) return null;
        String token = raw.trim();
        // Only digits, an optional decimal part and one of the four letters match; 100, 1,5k, -5k
        // and 1e3k all give null.
        Matcher m = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)([kKmMbBtT])$").matcher(token);
        if (!m.matches()) return null;
        double base;
        try {
            base = Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        // The pattern admits only these four letters, so the default branch is never reached.
        char suffix = Character.toLowerCase(m.group(2).charAt(0));
        double mult;
        switch (suffix) {
            case 'k':
                mult = 1_000d;
                break;
            case 'm':
                mult = 1_000_000d;
                break;
            case 'b':
                mult = 1_000_000_000d;
                break;
            case 't':
                mult = 1_000_000_000_000d;
                break;
            default:
                return null;
        }
        // Math.round rounds halves up and clamps to the long range: 2.5k gives 2500, while
        // 99999999t exceeds that range and becomes 9223372036854775807.
        return Long.toString(Math.round(base * mult));
    }
}

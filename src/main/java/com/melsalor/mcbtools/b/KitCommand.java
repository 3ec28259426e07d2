/*
 * Client /kit command that either forwards the typed command to the server or dispatches an action
 * to KitManager. Forwarding happens when public access is off, with the arguments rejoined, and
 * for a bare /kit. Otherwise the first argument selects create, list or delete, and any other word
 * is treated as a kit number or name to use. The KitManager calls are wrapped so that a throwable
 * from them becomes a single chat error.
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

/**
 * /kit [n | name] [create [name] | list | delete <n|name>]
 * ----------------
 * MCBTools kits: create, list, delete or use a kit by number or name.
 * Bare /kit, and every /kit without public access, is sent to the server.
 */
public class KitCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "kit";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/kit <name|number> - buy an MCBTools kit (bare /kit goes to the server)";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("mcbtoolskit");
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
            return CommandBase.func_71530_a(args, new String[]{"create", "list", "delete"});
        }
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        final Minecraft mc = Minecraft.func_71410_x();
        // With no player there is nothing to send through, so the command does nothing, even
        // before the access check.
        if (mc.field_71439_g == null) return;

        // Without public access the command is passed to the server unchanged.
        if (!MCBToolsMod.isPublicAccess()) {
            // Example: "/kit 2 starter" without public access sends "/kit 2 starter", since
            // joinArgs puts a space before each argument.
            mc.field_71439_g.func_71165_d("/kit" + joinArgs(args));
            return;
        }

        if (args == null || args.length == 0) {
            // Bare /kit goes to the server.
            mc.field_71439_g.func_71165_d("/kit");
            return;
        }

        // Lowercased with the default locale, so names reach KitManager in lower case: "/kit PvP"
        // calls useNamedKit("pvp").
        String action = args[0].toLowerCase();
        try {
            switch (action) {
                case "create":
                    // The name is optional; without it startCreate gets null.
                    KitManager.startCreate(args.length >= 2 ? args[1] : null);
                    return;
                case "list":
                    KitManager.listKits();
                    return;
                case "delete":
                    if (args.length < 2) {
                        sendChat(kitPrefix() + "\u00A7cUsage: \u00A7f/kit delete <n|name>");
                        return;
                    }
                    // Example: "/kit delete 3" deletes kit number 3, while "/kit delete 3a" falls
                    // back to the kit named "3a"; only args[1] is used, so a name with spaces
                    // reaches KitManager as its first word.
                    try {
                        KitManager.deleteKit(Integer.parseInt(args[1]));
                    } catch (NumberFormatException nfe) {
                        KitManager.deleteNamedKit(args[1]);
                    }
                    return;
                default:
                    // /kit <n> or /kit <name>
                    try {
                        KitManager.useKit(Integer.parseInt(action));
                    } catch (NumberFormatException nfe) {
                        KitManager.useNamedKit(action);
                    }
                    return;
            }
        } catch (Throwable t) {
            // Any throwable from KitManager, whatever its cause, ends in this one message and is
            // not logged.
            sendChat(kitPrefix() + "\u00A7cKit feature failed to load \u00A77- try restarting the game.");
        }
    }

    private String joinArgs(String[] args) {
        if (args == null || args.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        // Each argument gets a leading space, so the result, empty or like " a b", fits straight
        // after "/kit".
        for (String a : args) sb.append(' ').append(a);
        return sb.toString();
    }

    private String kitPrefix() {
        return "\u00A73[\u00A7bMCBTools\u00A73] ";
    }

    private void sendChat(String message) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(message));
        }
    }
}

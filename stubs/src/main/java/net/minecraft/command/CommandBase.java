// Stand-in for Minecraft 1.8.9's CommandBase: defaults for commands and the tab-completion helper.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.BlockPos;

public abstract class CommandBase implements ICommand {
    public int func_82362_a() { return 4; }

    @Override
    public List<String> func_71514_a() { return Collections.emptyList(); }

    /**
     * Always true in this stub; Minecraft's CommandBase asks the sender whether it has the
     * required permission level.
     */
    @Override
    public boolean func_71519_b(ICommandSender sender) { return true; }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) { return null; }

    @Override
    public boolean func_82358_a(String[] args, int index) { return false; }

    @Override
    public int compareTo(ICommand o) { return func_71517_b().compareTo(o.func_71517_b()); }

    /** the options that start with the last argument, ignoring case */
    public static List<String> func_71530_a(String[] args, String... options) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> out = new ArrayList<>();
        for (String o : options) if (o.toLowerCase().startsWith(last)) out.add(o);
        return out;
    }
}

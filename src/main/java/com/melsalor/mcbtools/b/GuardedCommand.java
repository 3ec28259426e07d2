/*
 * Wraps any ICommand so that each call is forwarded to the wrapped delegate, except execution.
 * Execution first asks ServerChatTracker.isOnTargetServer() and, when that is false, answers the
 * sender with a chat error instead of running the delegate. delegate() returns the wrapped command
 * as it was given.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.d.ServerChatTracker;

import java.util.List;

import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

/**
 * Only execution is gated behind ServerChatTracker.isOnTargetServer(). Name, usage, aliases,
 * permission check, tab completion and ordering all pass to the delegate, so the command still
 * lists and completes elsewhere.
 */
public class GuardedCommand implements ICommand {

    private final ICommand delegate;

    /**
     * The delegate is not checked for null; every forwarded method dereferences it, so a null
     * fails on the first call to any of them.
     */
    public GuardedCommand(ICommand delegate) {
        this.delegate = delegate;
    }

    public ICommand delegate() {
        return delegate;
    }

    @Override
    public String func_71517_b() {
        return delegate.func_71517_b();
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return delegate.func_71518_a(sender);
    }

    @Override
    public List<String> func_71514_a() {
        return delegate.func_71514_a();
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return delegate.func_71519_b(sender);
    }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        return delegate.func_180525_a(sender, args, pos);
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        return delegate.func_82358_a(args, index);
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // The check runs on each execution rather than once when wrapping, so one registered
        // wrapper refuses or allows the command as the tracked server changes.
        if (!ServerChatTracker.isOnTargetServer()) {
            sender.func_145747_a(new ChatComponentText(
                    "\u00A73[\u00A7bMCBTools\u00A73] \u00A7cMCBTools commands only work on the MCB target server."));
            return;
        }
        delegate.func_71515_b(sender, args);
    }

    @Override
    public int compareTo(ICommand o) {
        return delegate.compareTo(o);
    }
}

/*
 * Client command that, when the mod reports public access, asks FactoryProfitScreen to open its
 * GUI; any throwable from that request is written to the "MCBTools" log rather than shown in chat.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.f.FactoryProfitScreen;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * /factoryprofit (also /facprofit, /fprofit, /fp, /factories, /factoryprofits)
 * - opens the faction factory profit list.
 * Failures are logged instead of being passed on.
 */
public class FactoryProfitCommand extends CommandBase {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    @Override
    public String func_71517_b() {
        return "factoryprofit";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/factoryprofit - open the faction factory profit list";
    }

    @Override
    public List<String> func_71514_a() {
        // Five aliases besides the main word; Arrays.asList gives a fixed-size list, so entries
        // cannot be added to it at runtime.
        return Arrays.asList("facprofit", "fprofit", "fp", "factories", "factoryprofits");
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
        // No public access means a silent return: nothing is opened, logged or printed.
        if (!MCBToolsMod.isPublicAccess()) return;
        try {
            FactoryProfitScreen.requestOpenGui();
        } catch (Throwable t) {
            // Throwable is caught so Errors from loading or opening the screen end up in the log
            // as well.
            LOGGER.error("Failed to open the factory profit menu", t);
        }
    }
}

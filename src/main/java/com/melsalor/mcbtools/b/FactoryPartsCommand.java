/*
 * Client command that, when the mod reports public access, asks FactoryPartsScreen to open its GUI
 * and writes any throwable from that request to the "MCBTools" log.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.f.FactoryPartsScreen;

import java.util.Arrays;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * /factoryparts (also /facparts) - opens the factory parts list.
 * Failures are logged instead of being passed on.
 */
public class FactoryPartsCommand extends CommandBase {

    /**
     * Fetched by name, so it is the same log4j logger as any other lookup of "MCBTools" in the
     * program.
     */
    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    @Override
    public String func_71517_b() {
        return "factoryparts";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/factoryparts - open the factory parts list";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("facparts");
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
        // Without public access the command ends here with no chat feedback, so the player sees no
        // reply at all.
        if (!MCBToolsMod.isPublicAccess()) return;
        try {
            FactoryPartsScreen.requestOpenGui();
        } catch (Throwable t) {
            // Catching Throwable rather than Exception also logs Errors, such as class-loading
            // failures in the screen class.
            LOGGER.error("Failed to open the factory parts menu", t);
        }
    }
}

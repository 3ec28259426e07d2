/*
 * Chat command /enemytimes, also reachable as /enemylist, that passes the sender to
 * RaidTimes.handleFactionTimes with false, but only when MCBToolsMod.isAuthorised() returns true.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;

public class EnemyTimesCommand extends CommandBase {

	@Override
	public String func_71517_b() {
		return "enemytimes";
	}

	@Override
	public List<String> func_71514_a() {
		return Arrays.asList("enemylist");
	}

	@Override
	public String func_71518_a(ICommandSender sender) {
		return "/enemytimes";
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
		// An empty list, so tab completion offers no arguments.
		return Collections.emptyList();
	}

	@Override
	public void func_71515_b(ICommandSender sender, String[] args) {
		// Gated by isAuthorised rather than the isPublicAccess check used by /collect and /crates;
		// otherwise the command silently does nothing.
		if (!MCBToolsMod.isAuthorised())
			return;
		RaidTimes.handleFactionTimes(sender, false);
	}
}

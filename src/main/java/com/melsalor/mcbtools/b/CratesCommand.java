/*
 * Chat command for weapon crates that dispatches on its first argument. No argument or "help"
 * prints usage, the history aliases fetch the player's lifetime crate stats from the mod API, and
 * the top aliases open the leaderboard screen. A whole number from 1 to 36 is passed to
 * CrateSpinner.startSpin. The history reply arrives through a callback and is handled on the
 * client thread, where rare wins are sorted and printed with their win rates. Every branch is
 * gated by MCBToolsMod.isPublicAccess().
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.a.a.CrateTops.PlayerCrateStats;
import com.melsalor.mcbtools.f.CrateSpinner;
import com.melsalor.mcbtools.f.CrateTopsScreen;
import com.melsalor.mcbtools.h.PlayerStore;

import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

/** /crates [amount|history] — weapon-crate gambling from chat. */
public class CratesCommand extends CommandBase {

	@Override
	public String func_71517_b() { return "crates"; }

	@Override
	public String func_71518_a(ICommandSender sender) { return "/crates <amount|history>"; }

	@Override
	public List<String> func_71514_a() { return Arrays.asList("crate"); }

	@Override
	public int func_82362_a() { return 0; }

	@Override
	public boolean func_71519_b(ICommandSender sender) { return true; }

	@Override
	public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos targetPos) {
		// Completes only the first argument, from history, top and help, matched against what has
		// been typed; the stats, h, tops and leaderboard aliases are accepted but never offered.
		if (args.length == 1)
			return func_71530_a(args, "history", "top", "help");
		return null;
	}

	@Override
	public void func_71515_b(ICommandSender sender, String[] args) {
		if (!MCBToolsMod.isPublicAccess()) return;
		// Keywords are matched case-insensitively, so HELP, History or TOP also work.
		if (args.length == 0 || args[0].equalsIgnoreCase("help")) { help(); return; }

		if (args[0].equalsIgnoreCase("history") || args[0].equalsIgnoreCase("stats")
				|| args[0].equalsIgnoreCase("h")) {
			history();
			return;
		}

		if (args[0].equalsIgnoreCase("top") || args[0].equalsIgnoreCase("tops")
				|| args[0].equalsIgnoreCase("leaderboard")) {
			openTops();
			return;
		}

		try {
			// Non-numeric input such as "abc" lands in the catch and gets the longer usage line. A
			// number outside 1-36, e.g. 0, -5 or 37, gets the range message. In both cases nothing
			// is spun.
			int amount = Integer.parseInt(args[0]);
			if (amount < 1 || amount > 36) {
				send("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cUsage: \u00a7f/crates <amount> \u00a78(1-36).");
				return;
			}
			CrateSpinner.startSpin(amount);
		} catch (NumberFormatException e) {
			send("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cUsage: \u00a7f/crates <amount> \u00a78(1-36)\u00a7c"
					+ " or \u00a7f/crates history");
		}
	}

	private void help() {
		send("\u00a73[\u00a7bMCBTools\u00a73] \u00a7e\u00a7l-- /crates --");
		send("\u00a73[\u00a7bMCBTools\u00a73]  \u00a7e/crates \u00a77<amount> \u00a78- \u00a7fSpin that many weapon crates at once"
				+ " \u00a77(1-36, no animation - the results come up in chat).");
		send("\u00a73[\u00a7bMCBTools\u00a73]  \u00a7e/crates history \u00a78- \u00a7fYour lifetime crate spend + every"
				+ " rare gun you've won (with win %).");
		send("\u00a73[\u00a7bMCBTools\u00a73]  \u00a7e/crates top \u00a78- \u00a7fOpen the crate leaderboards (rare guns, spend, weighted score).");
		send("\u00a73[\u00a7bMCBTools\u00a73] \u00a77Make sure you're next to the weapon crate NPC before spinning.");
	}

	private void history() {
		String mc = PlayerStore.getInstance().getMinecraftUsername();
		String client = PlayerStore.getInstance().getClientId();
		com.melsalor.mcbtools.a.a api = MCBToolsMod.getApiClient();
		// Without an API client no request is made and the player is told so.
		if (api == null) { send("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cMod API is not available."); return; }
		api.getCrateTops(mc, client, (ok, error, data) -> {
			// The callback hands its work to func_152344_a so the chat output runs as a scheduled
			// task on the client's main thread.
			Minecraft.func_71410_x().func_152344_a(() -> {
				// A failed call or missing data reports the error text, or "Unknown error" when
				// none is given.
				if (!ok || data == null) {
					send("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cCould not load your crate history\u00a78: \u00a7f"
							+ (error != null ? error : "Unknown error"));
					return;
				}
				PlayerCrateStats u = data.you;
				NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
				// US grouping and a truncating cast: 1234 crates and a spend of 5678.9 print as
				// 1,234 crates spending $5,678. Exactly one crate drops the plural s.
				send("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eOpened \u00a7f" + nf.format(u.crates)
						+ "\u00a77 crate" + (u.crates == 1 ? "" : "s")
						+ " spending \u00a7f$" + nf.format((long) u.spend));
				// Only the three rare guns are counted; a total of 0 shows the no-wins line
				// instead.
				int rares = u.Barrett + u.Minigun + u.HCAR;
				if (rares > 0) {
					send("\u00a73[\u00a7bMCBTools\u00a73] \u00a7d\u00a7lWon:");
					// sort highest count first
					List<Map.Entry<String, Integer>> won = new ArrayList<>();
					if (u.Barrett > 0) won.add(new AbstractMap.SimpleEntry<>("Barrett", u.Barrett));
					if (u.Minigun > 0) won.add(new AbstractMap.SimpleEntry<>("Minigun", u.Minigun));
					if (u.HCAR > 0) won.add(new AbstractMap.SimpleEntry<>("HCAR", u.HCAR));
					// Descending by count; List.sort is stable, so equal counts keep the Barrett,
					// Minigun, HCAR order in which they were added.
					won.sort((first, second) -> Integer.compare(second.getValue(), first.getValue()));
					for (Map.Entry<String, Integer> e : won) {
						// Each gun's rate comes from its matching pct field and prints with two
						// decimals, e.g. 0.5 as 0.50%.
						double pct = e.getKey().equals("Barrett") ? u.pct.b
								: e.getKey().equals("Minigun") ? u.pct.m : u.pct.h;
						send("\u00a73[\u00a7bMCBTools\u00a73]  \u00a77x" + e.getValue() + " \u00a7d" + e.getKey()
								+ "\u00a77 (\u00a7f" + String.format(Locale.US, "%.2f%%", pct)
								+ "\u00a77 win rate)");
					}
				} else {
					send("\u00a73[\u00a7bMCBTools\u00a73] \u00a78No rare wins yet - spin some crates at the weapon crate NPC!");
				}
			});
		});
	}

	private void openTops() {
		send("\u00a73[\u00a7bMCBTools\u00a73] \u00a77Opening crate leaderboards...");
		CrateTopsScreen.requestOpen();
	}

	/**
	 * Checks both the client instance and the player; if either is null the message is dropped.
	 */
	private void send(String msg) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc != null && mc.field_71439_g != null)
			mc.field_71439_g.func_145747_a(new ChatComponentText(msg));
	}
}

/*
 * Chat command that toggles a collection session: the first run starts SalesTracker and announces
 * it, and the next run stops it and prints a summary of shop sales, emptied factories,
 * per-resource counts with sell values, and elapsed time. The session state lives behind
 * SalesTracker's static methods, so the command keeps no fields of its own. AutoCollect supplies
 * the factory summary, resource valuation and duration text, and WorthOverlay formats money.
 * Nothing happens unless MCBToolsMod.isPublicAccess() returns true.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.f.AutoCollect;
import com.melsalor.mcbtools.f.WorthOverlay;
import com.melsalor.mcbtools.h.SalesTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

public class CollectCommand extends CommandBase {

	@Override
	public String func_71517_b() {
		return "collect";
	}

	@Override
	public String func_71518_a(ICommandSender sender) {
		return "/collect - count shop sales and factory resources; run again to stop and see totals";
	}

	@Override
	public List<String> func_71514_a() {
		// Aliases, so /sales and /counting run the same toggle.
		return Arrays.asList("sales", "counting");
	}

	@Override
	public int func_82362_a() {
		// Permission level 0, together with func_71519_b returning true, lets any sender run it.
		return 0;
	}

	@Override
	public boolean func_71519_b(ICommandSender sender) {
		return true;
	}

	@Override
	public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos targetPos) {
		return null;
	}

	@Override
	public void func_71515_b(ICommandSender sender, String[] args) {
		if (!MCBToolsMod.isPublicAccess()) {
			return;
		}
		// The tracker's active flag picks the branch, so successive runs alternate between
		// stopping with a report and starting a new session.
		if (SalesTracker.isActive()) {
			// The sale count is read first; stop() then ends the session and returns the dollar
			// total, printed with grouping and two decimals, e.g. 1234.5 as $1,234.50.
			int count = SalesTracker.getCount();
			double total = SalesTracker.stop();
			sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eCollection complete\u00a78:");
			sendChat("\u00a73[\u00a7bMCBTools\u00a73]   \u00a77Shop sales\u00a78: \u00a7f" + count + " \u00a77totalling \u00a7a$" + String.format("%,.2f", total));

			Map<String, String> factories = SalesTracker.getFactories();
			String factoriesLine = AutoCollect.factoriesSummary(factories);
			// The factories line is printed only when the summary is non-null; the map size picks
			// the label, so 1 gives "factory" and any other count "different".
			if (factoriesLine != null) {
				int n = factories.size();
				sendChat("\u00a73[\u00a7bMCBTools\u00a73]   \u00a77Factories emptied\u00a78: \u00a7f" + n
						+ (n == 1 ? " \u00a77factory\u00a78: " : " \u00a77different\u00a78: ") + factoriesLine);
			}

			Map<String, Long> resources = SalesTracker.getResourceTotals();
			if (!resources.isEmpty()) {
				List<Map.Entry<String, Long>> entries = new ArrayList<>(resources.entrySet());
				// Largest count first, ties broken alphabetically by name: coal 5, iron 12, wood 5
				// print as iron 12, coal 5, wood 5.
				entries.sort((first, second) -> {
					int cmp = Long.compare(second.getValue(), first.getValue());
					return cmp != 0 ? cmp : first.getKey().compareTo(second.getKey());
				});
				// Running sum of each resource's sell value; a resource valued at 0 gets no price
				// hint, and the valuation line appears only if the sum is positive.
				double resourcesValue = 0;
				for (Map.Entry<String, Long> e : entries) {
					double v = AutoCollect.resourceSellValue(e.getKey(), e.getValue());
					resourcesValue += v;
					String rvHint = v > 0 ? " \u00a78(\u00a76" + WorthOverlay.money(v) + "\u00a78)" : "";
					sendChat("\u00a73[\u00a7bMCBTools\u00a73]   \u00a77" + capitalise(e.getKey()) + "\u00a78: \u00a7a" + e.getValue() + rvHint);
				}
				if (resourcesValue > 0) {
					sendChat("\u00a73[\u00a7bMCBTools\u00a73]   \u00a77Valuation of resources\u00a78: \u00a7a" + WorthOverlay.money(resourcesValue));
				}
			}

			// The duration is fetched after stop() and printed whether or not any factories or
			// resources were listed.
			sendChat("\u00a73[\u00a7bMCBTools\u00a73]   \u00a77Took\u00a78: \u00a7f" + AutoCollect.formatDuration(SalesTracker.getDurationMs()));
		} else {
			SalesTracker.start();
			sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eCounting sales and factory resources... ");
			sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a77Run \u00a7f/collect \u00a77again to stop and see the totals.");
		}
	}

	/**
	 * Writes to the local player's chat; when there is no player the message is dropped.
	 */
	private void sendChat(String text) {
		Minecraft mc = Minecraft.func_71410_x();
		if (mc.field_71439_g != null)
			mc.field_71439_g.func_145747_a(new ChatComponentText(text));
	}

	/** Uppercase the first letter of each word. */
	private String capitalise(String s) {
		// Only a space starts a new word, so "gold ingot" becomes "Gold Ingot" but "gold_ingot"
		// becomes "Gold_ingot"; null or empty input is returned unchanged.
		if (s == null || s.isEmpty())
			return s;
		StringBuilder sb = new StringBuilder();
		boolean upper = true;
		for (char c : s.toCharArray()) {
			if (c == ' ') {
				sb.append(c);
				upper = true;
			} else if (upper) {
				sb.append(Character.toUpperCase(c));
				upper = false;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

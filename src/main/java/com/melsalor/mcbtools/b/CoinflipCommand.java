/*
 * Client command /cf (alias coinflip) for coin-flip bets, usable only when isPublicAccess passes
 * and ServerChatTracker reports the target server. With no arguments it asks CoinflipManager to
 * open the menu; otherwise the first word picks create, challenge, cancel or unpaid. Create and
 * challenge parse and check the amount and side, then fetch the player's balance through
 * CoinflipManager before calling the API client, while cancel and unpaid call it straight away.
 * Each API reply is wrapped in a task passed to func_152344_a before any chat is sent, and on
 * success CoinflipManager.refreshNow is called.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.d.ServerChatTracker;
import com.melsalor.mcbtools.f.CoinflipManager;
import com.melsalor.mcbtools.h.PlayerStore;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * /cf - creates, challenges, cancels and reports coin flips through the API client.
 */
public class CoinflipCommand extends CommandBase {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    @Override
    public String func_71517_b() {
        return "cf";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/cf [create <amount> <heads|tails> | challenge <player> <amount> <heads|tails> | cancel <id> | unpaid <id>]";
    }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("coinflip");
    }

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
            return func_71530_a(args, new String[]{"create", "challenge", "cancel", "unpaid"});
        }
        // Side completion appears where each subcommand expects heads or tails: the third word for
        // create and the fourth for challenge.
        if ((args.length == 3 && args[0].equalsIgnoreCase("create")) || (args.length == 4 && args[0].equalsIgnoreCase("challenge"))) {
            return func_71530_a(args, new String[]{"heads", "tails"});
        }
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (!MCBToolsMod.isPublicAccess()) return;
        // This check comes before the no-argument menu path, so even opening the menu needs the
        // target server.
        if (!ServerChatTracker.isOnTargetServer()) {
            send(sender, "§3[§bMCBTools§3] §cCoin flips only work on the MCB target server.");
            return;
        }
        // No arguments: open the coinflip menu.
        if (args.length == 0) {
            // Throwable is caught, not just Exception, so even errors thrown while opening the
            // menu are logged and shown in chat instead of escaping the command.
            try {
                CoinflipManager.requestOpenGui();
                send(sender, "§3[§bMCBTools§3] §7Opened the coinflip menu - click a flip once to select it, then click again to join.");
            } catch (Throwable t) {
                LOGGER.error("Failed to open the coinflip menu", t);
                send(sender, "§3[§bMCBTools§3] §cCould not open the coinflip menu: §f" + t);
            }
            return;
        }
        // The action is lower-cased, so CREATE works; an unknown action prints the full usage.
        String action = args[0].toLowerCase();
        if (action.equals("create")) {
            handleCreate(sender, args);
        } else if (action.equals("challenge")) {
            handleChallenge(sender, args);
        } else if (action.equals("cancel")) {
            handleCancel(sender, args);
        } else if (action.equals("unpaid")) {
            handleUnpaid(sender, args);
        } else {
            send(sender, "§3[§bMCBTools§3] §cUsage: §f/cf [create <amount> <heads|tails> | challenge <player> <amount> <heads|tails> | cancel <id> | unpaid <id>]");
        }
    }

    /**
     * The checks run in a fixed order: a bad number is reported before a bad side, and the sign of
     * the amount is checked only after both.
     */
    private void handleChallenge(ICommandSender sender, String[] args) {
        // /cf challenge <player> <amount> <heads|tails>
        if (args.length < 4) {
            send(sender, "§3[§bMCBTools§3] §cUsage: §f/cf challenge <player> <amount> <heads|tails>");
            return;
        }
        String target = args[1];
        String rawAmount = args[2];
        // expandAmount turns suffixed forms such as 2.5k into 2500 and returns null for anything
        // else, so a plain 2500 falls back to the raw text. Values above Integer.MAX_VALUE, such
        // as 3b, make parseInt throw and are reported as not a number.
        String expanded = MoneyAmounts.expandAmount(rawAmount);
        int amount;
        try {
            amount = Integer.parseInt(expanded != null ? expanded : rawAmount);
        } catch (NumberFormatException e) {
            send(sender, "§3[§bMCBTools§3] §cThat's not a number.");
            return;
        }
        String side = args[3].toLowerCase();
        if (!side.equals("heads") && !side.equals("tails")) {
            send(sender, "§3[§bMCBTools§3] §cPick §fheads §cor §ftails§c.");
            return;
        }
        // Zero and negative amounts such as -5 get through parseInt and are rejected here.
        if (amount <= 0) {
            send(sender, "§3[§bMCBTools§3] §cBet must be a positive whole number of dollars.");
            return;
        }
        // The backoff check sits inside the balance callback, so whenever that callback runs, no
        // challenge is sent while CoinflipManager reports a backoff.
        CoinflipManager.getOwnBalance(balance -> {
            if (CoinflipManager.isBackedOff()) {
                send(sender, "§3[§bMCBTools§3] §eRate limited - wait a few seconds and try again.");
                return;
            }
            // A fractional balance such as 99.9 fails a 100 bet here and is shown as $99 because
            // of the long cast.
            if (balance < amount) {
                send(sender, "§3[§bMCBTools§3] §cYou need the full bet in your balance (you have §f$" + (long) balance + "§c).");
                return;
            }
            com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
            // A null API client ends the command with no chat message.
            if (apiClient == null) return;
            apiClient.cfChallenge(
                    PlayerStore.getInstance().getMinecraftUsername(),
                    PlayerStore.getInstance().getClientId(),
                    target, amount, side, balance,
                    (success, error, flip) -> Minecraft.func_71410_x().func_152344_a(() -> {
                        // Success needs both the flag and a returned flip; a true flag with a null
                        // flip is shown as a failure, with Unknown error unless error text came
                        // back.
                        if (success && flip != null) {
                            // The message shows the amount and creatorSide from the returned flip,
                            // not the locally parsed values.
                            send(sender, "§3[§bMCBTools§3] §aPrivate coinflip sent to §f" + target + "§a: §f$" + flip.amount + " §7on §f" + flip.creatorSide + "§7. Only they can see and join it.");
                            // When enabled, also tell the challenged player via /msg, unless the
                            // player has left the world before the reply arrived.
                            if (CoinflipManager.isCfMessages() && Minecraft.func_71410_x().field_71439_g != null) {
                                // The /msg text uses the locally parsed amount and side rather
                                // than the values in the reply.
                                Minecraft.func_71410_x().field_71439_g.func_71165_d("/msg " + target + " I've challenged you to a coinflip for $" + amount + " on " + side + " - check /cf!");
                            }
                            CoinflipManager.refreshNow();
                        } else {
                            send(sender, "§3[§bMCBTools§3] §cCould not challenge: §f" + (error != null ? error : "Unknown error"));
                        }
                    }));
        });
    }

    private void handleUnpaid(ICommandSender sender, String[] args) {
        // /cf unpaid <id>
        if (args.length < 2) {
            send(sender, "§3[§bMCBTools§3] §cUsage: §f/cf unpaid <id>");
            return;
        }
        com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient == null) return;
        // Unlike create and challenge, the backoff check here runs before any request, because no
        // balance lookup comes first.
        if (CoinflipManager.isBackedOff()) {
            send(sender, "§3[§bMCBTools§3] §eRate limited - wait a few seconds and try again.");
            return;
        }
        apiClient.cfReport(
                PlayerStore.getInstance().getMinecraftUsername(),
                PlayerStore.getInstance().getClientId(),
                args[1], "unpaid",
                (success, error) -> Minecraft.func_71410_x().func_152344_a(() -> {
                    if (success) {
                        send(sender, "§3[§bMCBTools§3] §aReported the loser as unpaid - they are now flagged as a scammer (debt logged).");
                        CoinflipManager.refreshNow();
                    } else {
                        // Error text from the reply is shown as given; a null error falls back to
                        // the fixed default.
                        send(sender, "§3[§bMCBTools§3] §c" + (error != null ? error : "Could not report."));
                    }
                }));
    }

    /**
     * Same parsing and checks as handleChallenge, with the amount and side one position earlier
     * because there is no player name.
     */
    private void handleCreate(ICommandSender sender, String[] args) {
        // /cf create <amount> <heads|tails>
        if (args.length < 3) {
            send(sender, "§3[§bMCBTools§3] §cUsage: §f/cf create <amount> <heads|tails>");
            return;
        }
        String rawAmount = args[1];
        String expanded = MoneyAmounts.expandAmount(rawAmount);
        int amount;
        try {
            amount = Integer.parseInt(expanded != null ? expanded : rawAmount);
        } catch (NumberFormatException e) {
            send(sender, "§3[§bMCBTools§3] §cThat's not a number.");
            return;
        }
        String side = args[2].toLowerCase();
        if (!side.equals("heads") && !side.equals("tails")) {
            send(sender, "§3[§bMCBTools§3] §cPick §fheads §cor §ftails§c.");
            return;
        }
        if (amount <= 0) {
            send(sender, "§3[§bMCBTools§3] §cBet must be a positive whole number of dollars.");
            return;
        }
        // The full bet must be in the balance before the flip is created.
        CoinflipManager.getOwnBalance(balance -> {
            if (CoinflipManager.isBackedOff()) {
                send(sender, "§3[§bMCBTools§3] §eRate limited - wait a few seconds and try again.");
                return;
            }
            // For /cf create 1k heads with a balance of 750, amount is 1000 and the flip is
            // refused before the API is called.
            if (balance < amount) {
                send(sender, "§3[§bMCBTools§3] §cYou need the full bet in your balance (you have §f$" + (long) balance + "§c).");
                return;
            }
            com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
            if (apiClient == null) return;
                apiClient.cfCreate(
                        PlayerStore.getInstance().getMinecraftUsername(),
                        PlayerStore.getInstance().getClientId(),
                        amount, side, balance,
                        (success, error, flip) -> Minecraft.func_71410_x().func_152344_a(() -> {
                            if (success && flip != null) {
                                send(sender, "§3[§bMCBTools§3] §aCoinflip created! §f$" + flip.amount + " §7on §f" + flip.creatorSide + "§7. Open §f/cf §7to see the list.");
                                CoinflipManager.refreshNow();
                            } else {
                                send(sender, "§3[§bMCBTools§3] §cCould not create: §f" + (error != null ? error : "Unknown error"));
                            }
                        }));
        });
    }

    /**
     * As with unpaid, the flip id goes to the API as typed; whether the cancel succeeds is judged
     * only by the reply's success flag and error text.
     */
    private void handleCancel(ICommandSender sender, String[] args) {
        // /cf cancel <id>
        if (args.length < 2) {
            send(sender, "§3[§bMCBTools§3] §cUsage: §f/cf cancel <id>");
            return;
        }
        com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient == null) return;
        if (CoinflipManager.isBackedOff()) {
            send(sender, "§3[§bMCBTools§3] §eRate limited - wait a few seconds and try again.");
            return;
        }
        apiClient.cfCancel(
                PlayerStore.getInstance().getMinecraftUsername(),
                PlayerStore.getInstance().getClientId(),
                        args[1],
                        (success, error) -> Minecraft.func_71410_x().func_152344_a(() -> {
                            if (success) {
                                send(sender, "§3[§bMCBTools§3] §aCoinflip cancelled.");
                                CoinflipManager.refreshNow();
                            } else {
                                send(sender, "§3[§bMCBTools§3] §c" + (error != null ? error : "Could not cancel."));
                            }
                        }));
    }

    private void send(ICommandSender sender, String message) {
        sender.func_145747_a(new ChatComponentText(message));
    }
}

/*
 * Client command with two paths: "min <amount>" parses a number and sends it through the API
 * client's setGrindMin, while any other input picks an on/off target and sends it through
 * setGrind. Both calls take the player's username and client id from PlayerStore and pass a
 * callback that schedules a chat confirmation through the Minecraft instance. The confirmations
 * read the current values back from WorthOverlay instead of echoing what was sent.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.f.WorthOverlay;
import com.melsalor.mcbtools.h.PlayerStore;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

/**
 * /grind (aliases /grindmode, /gm)
 * ------------------------
 * Turns the money bundle (grind) features on or off, or with
 * "/grind min <amount>" sets the minimum sell value used by the
 * worth-taking chest highlight.
 */
public class GrindCommand extends CommandBase {

    @Override
    public String func_71517_b() { return "grind"; }

    @Override
    public String func_71518_a(ICommandSender sender) { return "/grind [on|off|min <amount>]"; }

    @Override
    public List<String> func_71514_a() {
        return Arrays.asList("grindmode", "gm");
    }

    @Override
    public int func_82362_a() { return 0; }

    @Override
    public boolean func_71519_b(ICommandSender sender) { return true; }

    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        if (args.length == 1) {
            return CommandBase.func_71530_a(args, new String[]{"on", "off", "min"});
        }
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // The access check comes first, so without public access even the usage message for "min"
        // is not shown.
        if (!MCBToolsMod.isPublicAccess()) return;

        // /grind min <amount> sets the minimum sell value.
        if (args.length >= 1 && args[0].equalsIgnoreCase("min")) {
            if (args.length < 2) {
                // The current minimum is read from WorthOverlay and formatted by its money helper,
                // so the usage hint shows the live value.
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cUsage: /grind min <amount>. "
                    + "Your current minimum sell is " + WorthOverlay.money(WorthOverlay.getMinSell()) + ".");
                return;
            }
            double newMin;
            try {
                // parseDouble trims whitespace and accepts forms such as "-5", "1e6", "NaN" and
                // "Infinity", none of which are rejected here; "1,000" or "5k" throws and gets the
                // not-a-number reply.
                newMin = Double.parseDouble(args[1]);
            } catch (NumberFormatException nfe) {
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cThat's not a number.");
                return;
            }
            final PlayerStore session = PlayerStore.getInstance();
            MCBToolsMod.getApiClient().setGrindMin(
                session.getMinecraftUsername(),
                session.getClientId(),
                newMin,
                () -> Minecraft.func_71410_x().func_152344_a(new Runnable() {
                    public void run() {
                        // Prints getMinSell() as read when the callback runs, not newMin.
                        sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77Minimum sell value set to \u00A7a"
                            + WorthOverlay.money(WorthOverlay.getMinSell())
                            + "\u00A77. Chest items are only highlighted as worth taking if they sell for at least this.");
                    }
                })
            );
            // Stops "min" from falling through to the on/off toggle below.
            return;
        }

        // "on" and "off" set the state; anything else (or no argument) toggles it.
        boolean turningOn;
        // Example: with grind currently on, both "/grind" and "/grind xyz" give turningOn = false,
        // while "/grind On" gives true because the match ignores case.
        if (args.length >= 1) {
            if (args[0].equalsIgnoreCase("on")) turningOn = true;
            else if (args[0].equalsIgnoreCase("off")) turningOn = false;
            else turningOn = !WorthOverlay.isGrindOn();
        } else {
            turningOn = !WorthOverlay.isGrindOn();
        }

        // The confirmation is printed on the client thread once the API call completes.
        final PlayerStore session = PlayerStore.getInstance();
        MCBToolsMod.getApiClient().setGrind(
            session.getMinecraftUsername(),
            session.getClientId(),
            turningOn,
            () -> Minecraft.func_71410_x().func_152344_a(new Runnable() {
                public void run() {
                    // Reads isGrindOn() when the callback runs rather than using turningOn, so the
                    // message shows whatever state WorthOverlay holds at that point.
                    boolean now = WorthOverlay.isGrindOn();
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77Money bundle (grind) is now "
                        + (now ? "\u00A7aON" : "\u00A7cOFF")
                        + "\u00A77. Includes the least-worth inventory highlight and the worth-taking chest highlight.");
                }
            })
        );
    }

    private void sendChat(String message) {
        Minecraft mc = Minecraft.func_71410_x();
        // Messages are dropped silently while field_71439_g is null.
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(message));
        }
    }
}

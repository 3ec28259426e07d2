/*
 * Parses the /mcbtools chat command and routes its first argument to a private handler. Each
 * handler reads or flips ConfigManager settings, calls static feature classes such as KitManager,
 * WorthOverlay, SalesTracker and the factory screens, or calls the object returned by
 * MCBToolsMod.getApiClient(). Nothing runs unless MCBToolsMod.isPublicAccess() is true. Restricted
 * handlers such as quick buys, faction, remind, testsound and the ally/enemy time lists also
 * return without a word unless isAuthorised() is true. Calls to the getApiClient() object pass the
 * username and client id from PlayerStore, and every callback they take hands a Runnable to
 * func_152344_a on the Minecraft instance, which then writes the reply. Tab completion adds
 * restricted words only for authorised users, and all output goes through sendMessage with the
 * coloured [MCBTools] prefix.
 */
package com.melsalor.mcbtools.b;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.a.a.Task;
import com.melsalor.mcbtools.c.ConfigManager;
import com.melsalor.mcbtools.d.ServerChatTracker;
import com.melsalor.mcbtools.f.AutoCollect;
import com.melsalor.mcbtools.f.ChatTranslator;
import com.melsalor.mcbtools.f.FactoryPartsScreen;
import com.melsalor.mcbtools.f.FactoryProfitScreen;
import com.melsalor.mcbtools.f.PermanentChatHandler;
import com.melsalor.mcbtools.f.SpellChecker;
import com.melsalor.mcbtools.f.WorthOverlay;
import com.melsalor.mcbtools.g.KitCatalog;
import com.melsalor.mcbtools.g.KitManager;
import com.melsalor.mcbtools.h.PlayerStore;
import com.melsalor.mcbtools.h.SalesTracker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.BlockPos;
import net.minecraft.util.ChatComponentText;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@code /mcbtools} command (aliases: {@code /mcb}, {@code /tools}).
 *
 * <h3>Subcommands</h3>
 * <ul>
 *   <li>{@code help} - list all commands</li>
 *   <li>{@code faction <name>} - manually set your faction name</li>
 *   <li>{@code status} - show current settings</li>
 *   <li>{@code toggle sound [type]} - enable/disable sound or set sound type</li>
 *   <li>{@code toggle reminders} - enable/disable raid reminders</li>
 *   <li>{@code toggle raid} - enable/disable raid alerts</li>
 *   <li>{@code testsound} - play the raid alert sound to test it</li>
 * </ul>
 */
public class McbToolsCommand extends CommandBase {

    /**
     * Used only by handleKit's catch block, to record the throwable with its stack trace while the
     * player sees only its simple class name.
     */
    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    @Override
    public String func_71517_b() {
        return "mcbtools";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        // A fixed string whatever the sender. It names only part of the words func_71515_b
        // accepts; the full list with descriptions is printed by handleHelp.
        return "/mcbtools <help|faction|status|toggle|cfauto|testsound|collect|kit|kits|remind|afk|invworth|leastworth|grind|allytimes|enemytimes|factoryparts|facparts|credits>";
    }

    @Override
    public List<String> func_71514_a() {
        // Arrays.asList returns a fixed-size list, so a caller cannot add or remove aliases
        // through the returned list.
        return Arrays.asList("mcb", "tools");
    }

    @Override
    public int func_82362_a() {
        // Permission 0: available to everyone.
        return 0;
    }

    /**
     * Returns true for every sender. The gating that actually applies is the isPublicAccess check
     * at the start of func_71515_b and the isAuthorised checks inside individual handlers.
     */
    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return true;
    }

    /** Public subcommand names, used for tab completion. */
    private static final String[] SUBCOMMANDS = {
        "help", "status", "toggle", "cfauto", "collect", "afk",
        "invworth", "leastworth", "grind", "crates", "crate", "factoryparts", "facparts", "task", "tasks", "kit", "kits", "credits", "mention", "autocorrect", "translate", "factoryprofit", "facprofit", "factories"
    };

    /** Restricted subcommand names, added for authorised users. */
    private static final String[] AUTHORISED_SUBCOMMANDS = {
        "faction", "testsound", "remind", "allytimes", "enemytimes",
        "parachute", "para", "blocks", "concrete", "steel", "door", "glass",
        "water", "bed", "chest", "trappedchest", "pickaxe", "sword", "axe", "shovel",
        "medkit", "medbag", "food", "steak", "pork", "bread",
        "m67", "turret", "m60", "scar", "p90", "c4", "largeexplosives", "gl6", "aps",
        "slabs", "slab", "stone", "log", "logs", "sand", "gravel", "dirt", "iron"
    };

    /** Toggle targets that touch restricted features, added for authorised users. */
    private static final String[] AUTHORISED_TOGGLES = {
        "reminders", "raid"
    };

    /**
     * Picks completion candidates from how many words are typed and what the first word is. One
     * word offers the public subcommands, plus the restricted ones when authorised. Two words
     * offer fixed second words for toggle, mention, autocorrect, translate and kit. Three words
     * after "translate lang" offer language codes. Any other shape returns null. Aliases the
     * dispatcher accepts, such as worth, cobble, sentry or fp, are never offered.
     */
    @Override
    public List<String> func_180525_a(ICommandSender sender, String[] args, BlockPos pos) {
        // Read once, so both the first-word list and the toggle list are built from the same
        // authorisation state within one call.
        boolean authorised = MCBToolsMod.isAuthorised();
        if (args.length == 1) {
            // A fresh ArrayList is built on each call because the authorised names are appended to
            // it. The static arrays are never changed. Worked count: 24 public names alone, or 24
            // + 44 = 68 names for an authorised user.
            List<String> options = new ArrayList<String>(Arrays.asList(SUBCOMMANDS));
            if (authorised) Collections.addAll(options, AUTHORISED_SUBCOMMANDS);
            // toArray(new String[0]) sizes the array to the list, so func_71530_a gets exactly the
            // 24 or 68 candidates together with the typed args.
            return func_71530_a(args, options.toArray(new String[0]));
        }
        // reminders and raid are offered only to authorised users. handleToggle also ignores those
        // two targets for anyone else, so hiding them here keeps completion in line with what
        // works. The aliases collect and ammo are accepted by handleToggle but not offered.
        if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            List<String> toggles = new ArrayList<String>(Arrays.asList("sound", "autocollect", "ammoline", "pmnotify", "namealert", "cfauto"));
            if (authorised) Collections.addAll(toggles, AUTHORISED_TOGGLES);
            return func_71530_a(args, toggles.toArray(new String[0]));
        }
        // Case-insensitive match on the first word, so "/mcb MENTION a" still completes add,
        // remove or list.
        if (args.length == 2 && args[0].equalsIgnoreCase("mention")) {
            return func_71530_a(args, new String[]{"add", "remove", "list"});
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("autocorrect")) {
            return func_71530_a(args, new String[]{"on", "off", "us", "uk"});
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("translate")) {
            return func_71530_a(args, new String[]{"on", "off", "gui", "lang"});
        }
        // Runs only when the second word is lang. For example, "/mcb translate on x" gets no
        // candidates and falls through to the null return.
        if (args.length == 3 && args[0].equalsIgnoreCase("translate")
                && args[1].equalsIgnoreCase("lang")) {
            List<String> codes = new ArrayList<String>();
            // Element 0 of each ChatTranslator.LANGUAGES entry is offered as the completion value.
            for (String[] l : ChatTranslator.LANGUAGES) codes.add(l[0]);
            // One candidate per LANGUAGES entry. An array with three entries yields three codes,
            // in the array's order.
            return func_71530_a(args, codes.toArray(new String[0]));
        }
        // Only the three fixed sub-actions are offered; saved kit names and numbers are not
        // completed here.
        if (args.length == 2 && args[0].equalsIgnoreCase("kit")) {
            return func_71530_a(args, new String[]{"create", "list", "delete"});
        }
        // null is returned for every argument shape not matched above, including any third word
        // other than a language code.
        return null;
    }

    /**
     * Dispatches on the first word. Several words map to one handler, for example crate and
     * crates, or the six factory-profit spellings. Each restricted word still reaches its handler
     * for every user, and that handler decides whether to act.
     */
    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // When public access is off, the command produces no output at all, not even help or an
        // error. Every branch below, including help, sits behind this check.
        if (!MCBToolsMod.isPublicAccess()) return;
        // This check must come before args[0] is read. With an empty array, reading args[0] would
        // throw ArrayIndexOutOfBoundsException instead of showing help.
        if (args.length == 0) {
            handleHelp(sender);
            return;
        }

        // Lowercasing first makes the case labels case-insensitive, so "/mcb STATUS" and "/mcb
        // status" take the same branch. Arguments after the first keep their original case.
        switch (args[0].toLowerCase()) {
            case "faction":
                handleFaction(sender, args);
                break;
            case "status":
                handleStatus(sender);
                break;
            case "toggle":
                handleToggle(sender, args);
                break;
            case "testsound":
                handleTestSound(sender);
                break;
            case "afk":
                handleAfk(sender, args);
                break;
            case "invworth":
            case "worth":
                // smart is the only recognised second word, matched ignoring case. "/mcb invworth
                // Smart" passes true, while "/mcb invworth" or any other second word passes false.
                WorthOverlay.showInventoryWorth(args.length >= 2 && args[1].equalsIgnoreCase("smart"));
                break;
            case "leastworth":
                toggleLeastWorth(sender);
                break;
            case "grind":
                handleGrind(sender, args);
                break;
            case "crates":
            case "crate":
                handleCrates(sender, args);
                break;
            case "credits":
                handleCredits(sender);
                break;
            case "remind":
                handleRemind(sender);
                break;
            case "allytimes":
                handleAllyTimes(sender);
                break;
            case "enemytimes":
                handleEnemyTimes(sender);
                break;
            case "task":
            case "tasks":
                handleTask(sender, args);
                break;
            case "factoryparts":
            case "facparts":
                // No screen is built here. The command only calls requestOpenGui, and
                // FactoryProfitScreen is handled the same way further down.
                FactoryPartsScreen.requestOpenGui();
                break;
            case "collect":
                handleCollect(sender);
                break;
            case "kit":
                handleKit(sender, args);
                break;
            case "kits":
                // Goes straight to KitManager.listAllKits, skipping handleKit and its repeated
                // isPublicAccess check.
                KitManager.listAllKits();
                break;
            case "parachute":
            case "para":
                // Each single-item quick buy passes a fixed item id, a fixed count and the phrase
                // shown in chat. For example, parachute asks for 1 flansmod:mwParachute, and
                // blocks asks for 64 minecraft:cobblestone.
                quickBuy(sender, "flansmod:mwParachute", 1, "parachute");
                break;
            case "blocks":
            case "cobble":
            case "cobblestone":
                quickBuy(sender, "minecraft:cobblestone", 64, "a stack of cobblestone");
                break;
            case "concrete":
                quickBuy(sender, "mcbblocks:blockConcrete", 64, "a stack of concrete");
                break;
            case "steel":
                quickBuy(sender, "mcbblocks:blockSteel", 64, "a stack of steel");
                break;
            case "pickaxe":
                quickBuy(sender, "minecraft:iron_pickaxe", 1, "an iron pickaxe");
                break;
            case "sword":
                quickBuy(sender, "minecraft:iron_sword", 1, "an iron sword");
                break;
            case "medkit":
                quickBuy(sender, "flansmod:mwMedKit", 1, "a medkit");
                break;
            case "medbag":
                quickBuy(sender, "flansmod:mwMedicBag", 1, "a medic bag");
                break;
            case "food":
            case "steak":
                quickBuy(sender, "minecraft:cooked_beef", 16, "16 steak");
                break;
            case "m67":
                quickBuy(sender, "flansmod:m67", 4, "4x m67 grenades");
                break;
            case "turret":
            case "sentry":
                // Bundles pass parallel arrays. amounts[i] is the count for ids[i], so the turret
                // entry asks for 1 sentry gun and 1 minigun ammo.
                quickBuyBundle(sender, "a sentry turret with ammo",
                        new String[]{"flansmod:sentryGun", "flansmod:minigunAmmo"}, new int[]{1, 1});
                break;
            case "m60":
                quickBuyBundle(sender, "an m60 with 4 ammo",
                        new String[]{"flansmod:m60", "flansmod:m60Ammo"}, new int[]{1, 4});
                break;
            case "scar":
            case "fnscar":
                quickBuyBundle(sender, "a FN Scar with 6 ammo",
                        new String[]{"flansmod:fnscar", "flansmod:fnscarAmmo"}, new int[]{1, 6});
                break;
            case "c4":
                quickBuyBundle(sender, "C4 with a remote",
                        new String[]{"flansmod:c4", "flansmod:c4Remote"}, new int[]{1, 1});
                break;
            case "largeexplosives":
            case "largeexplosive":
            case "hugeexplosives":
            case "hugeexplosive":
                quickBuy(sender, "flansmod:huge_explosive", 3, "3x large explosives");
                break;
            case "gl6":
                quickBuy(sender, "flansmod:gl6", 1, "a GL6");
                break;
            case "door":
            case "doors":
                quickBuy(sender, "minecraft:wooden_door", 16, "16 oak doors");
                break;
            case "p90":
                quickBuyBundle(sender, "a P90 with 2 ammo",
                        new String[]{"flansmod:p90", "flansmod:p90Ammo"}, new int[]{1, 2});
                break;
            case "aps":
                // apsAmmo appears twice with 3 each rather than once with 6. This matches the
                // label's "2x3 ammo", and the arrays stay the same length, three entries each.
                quickBuyBundle(sender, "an APS underwater rifle with 2x3 ammo",
                        new String[]{"flansmod:aps", "flansmod:apsAmmo", "flansmod:apsAmmo"}, new int[]{1, 3, 3});
                break;
            case "glass":
                quickBuy(sender, "minecraft:glass", 64, "64 glass blocks");
                break;
            case "water":
            case "waterbucket":
            case "bucket":
                quickBuy(sender, "minecraft:water_bucket", 1, "a water bucket");
                break;
            case "bed":
            case "beds":
                quickBuy(sender, "minecraft:bed", 1, "a bed");
                break;
            case "chest":
            case "chests":
                quickBuy(sender, "minecraft:chest", 16, "16 chests");
                break;
            case "trappedchest":
            case "trapped":
            case "trapped_chest":
                quickBuy(sender, "minecraft:trapped_chest", 16, "16 trapped chests");
                break;
            case "axe":
                quickBuy(sender, "minecraft:iron_axe", 1, "an iron axe");
                break;
            case "shovel":
                quickBuy(sender, "minecraft:iron_shovel", 1, "an iron shovel");
                break;
            case "pork":
            case "porkchop":
                quickBuy(sender, "minecraft:cooked_porkchop", 16, "16 cooked porkchops");
                break;
            case "bread":
                quickBuy(sender, "minecraft:bread", 32, "32 bread");
                break;
            case "slabs":
            case "slab":
                quickBuy(sender, "minecraft:stone_slab", 64, "64 stone slabs");
                break;
            case "stone":
                quickBuy(sender, "minecraft:stone", 64, "64 stone blocks");
                break;
            case "log":
            case "logs":
                quickBuy(sender, "minecraft:log", 64, "64 oak logs");
                break;
            case "sand":
                quickBuy(sender, "minecraft:sand", 64, "64 sand");
                break;
            case "gravel":
                quickBuy(sender, "minecraft:gravel", 64, "64 gravel");
                break;
            case "dirt":
                quickBuy(sender, "minecraft:dirt", 64, "64 dirt");
                break;
            case "iron":
                quickBuy(sender, "minecraft:iron_bars", 64, "64 iron bars");
                break;
            case "mention":
                handleMention(sender, args);
                break;
            case "autocorrect":
                handleAutocorrect(sender, args);
                break;
            case "translate":
                // The full args array is passed on, including args[0], so ChatTranslator reads its
                // sub-action from index 1 just as the handlers here do.
                ChatTranslator.handleCommand(sender, args);
                break;
            case "factoryprofit":
            case "facprofit":
            case "fprofit":
            case "fp":
            case "factories":
            case "factoryprofits":
                FactoryProfitScreen.requestOpenGui();
                break;
            case "cfauto":
            case "cfresult":
                // Same effect as "/mcb toggle cfauto": both flip ConfigManager's coinflip
                // auto-result flag and print the same wording.
                handleCfAuto(sender);
                break;
            case "help":
            case "?":
                handleHelp(sender);
                break;
            default:
                // Any unmatched first word lands here. Restricted words never do, because they
                // have their own cases even for unauthorised users.
                sendMessage(sender, "§3[§bMCBTools§3] §7Unknown command. Type §f/mcbtools help §7to see what you can do.");
                break;
        }
    }

    /** Quick-buys a shop item - authorised only. */
    private void quickBuy(ICommandSender sender, String itemId, int amount, String label) {
        // Returns silently for unauthorised users, so a public user typing "/mcb steel" sees
        // nothing rather than the unknown-command message.
        if (!MCBToolsMod.isAuthorised()) return;
        // The message depends only on the boolean from KitManager.quickBuy. true prints "Buying
        // ...", and false prints the item-not-found wording.
        if (KitManager.quickBuy(itemId, amount)) {
            sendMessage(sender, "§3[§bMCBTools§3] §aBuying §f" + label + "§a...");
        } else {
            sendMessage(sender, "§3[§bMCBTools§3] §cCould not buy §f" + label + "§c - item not found.");
        }
    }

    /** Buys several items as one combined purchase - authorised only. */
    private void quickBuyBundle(ICommandSender sender, String label, String[] ids, int[] amounts) {
        // Same silent gate as quickBuy, so bundle words give no feedback to unauthorised users.
        if (!MCBToolsMod.isAuthorised()) return;
        // One boolean covers the whole bundle. There is no per-item message, so a false result
        // does not say which id was the problem.
        if (KitManager.quickBuyBundle(ids, amounts)) {
            sendMessage(sender, "§3[§bMCBTools§3] §aBuying §f" + label + "§a...");
        } else {
            sendMessage(sender, "§3[§bMCBTools§3] §cCould not buy §f" + label + "§c - item not found.");
        }
    }

    /**
     * /mcbtools faction <name>
     */
    private void handleFaction(ICommandSender sender, String[] args) {
        // Restricted: unauthorised users get no output, not even the usage line below.
        if (!MCBToolsMod.isAuthorised()) return;
        if (args.length < 2) {
            sendMessage(sender, "§3[§bMCBTools§3] §cUsage: §f/mcbtools faction <name>");
            return;
        }

        // Join remaining args as the faction name (allows standard space names)
        StringBuilder factionBuilder = new StringBuilder();
        // Words from index 1 onward are joined with single spaces. For example, ["faction", "Red",
        // "Wolves"] becomes "Red Wolves", so faction names containing spaces survive the argument
        // split.
        for (int i = 1; i < args.length; i++) {
            if (factionBuilder.length() > 0) factionBuilder.append(" ");
            factionBuilder.append(args[i]);
        }
        String faction = factionBuilder.toString();

        // The joined name goes to MCBToolsMod.updateFaction. The confirmation echoes the locally
        // joined string, not anything read back afterwards.
        MCBToolsMod.updateFaction(faction);
        sendMessage(sender, "§3[§bMCBTools§3] §aFaction set to§8: §f" + faction);
    }

    /**
     * /mcbtools credits
     */
    private void handleCredits(ICommandSender sender) {
        // Fixed text with no authorisation check. Anyone who passes isPublicAccess sees all five
        // lines.
        sendMessage(sender, "§3[§bMCBTools§3] §e§l-- Credits");
        sendMessage(sender, "§3[§bMCBTools§3]  §fMCBTools v1.0.0 §8- §7created by §fExampleDev");
        sendMessage(sender, "§3[§bMCBTools§3]  §7The item worth & pricing features are inspired by §fInvWorth§7 by §fSampleUser§7 and §fMCBMods§7 by §fDemoAuthor§7.");
        sendMessage(sender, "§3[§bMCBTools§3]  §7Their ideas served as the inspiration for these features; no code was copied.");
        sendMessage(sender, "§3[§bMCBTools§3]  §7The chat autocorrect dictionary data comes from the §fLanguageTool§7 public English word lists (US/UK), used as data only (LGPL); no code was copied.");
    }

    /**
     * /mcbtools status
     */
    private void handleStatus(ICommandSender sender) {
        // Both values come from the PlayerStore singleton. The faction string is tested with
        // isEmpty() below, so it is expected to be non-null.
        String player = PlayerStore.getInstance().getMinecraftUsername();
        String faction = PlayerStore.getInstance().getFactionName();

        // The credits text repeats this version as a literal; the two need to change together.
        String version = MCBToolsMod.VERSION;
        sendMessage(sender, "§3[§bMCBTools§3] §e-- Status --");
        sendMessage(sender, "§3[§bMCBTools§3] §7Player§7: §f" + player);
        // An empty faction name is shown as "(not set)" instead of a blank.
        sendMessage(sender, "§3[§bMCBTools§3] §7Faction§7: §f" + (faction.isEmpty() ? "(not set)" : faction));
        sendMessage(sender, "§3[§bMCBTools§3] §7Version§7: §f" + version);
        sendMessage(sender, "§3[§bMCBTools§3] §7Build§7: §f" + MCBToolsMod.getBuildId());
        com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        // Falls back to "(unknown)" when there is no object from getApiClient() or its
        // getLatestVersion() is empty. The value is read twice when present.
        String latest = (apiClient != null && !apiClient.getLatestVersion().isEmpty()) ? apiClient.getLatestVersion() : "(unknown)";
        sendMessage(sender, "§3[§bMCBTools§3] §7Latest version§7: §f" + latest);
        // The spend lines are skipped entirely when getApiClient() returns null, rather than
        // printed as zero.
        if (apiClient != null) {
            double kitSpendTotal = apiClient.getKitSpendTotal();
            double crateSpendTotal = apiClient.getCrateSpendTotal();
            // Locale.US fixes the grouping and decimal marks whatever the player's system locale.
            // With the default maximum of three fraction digits, 12345.678 prints as "12,345.678"
            // and 1500.0 as "1,500".
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            sendMessage(sender, "§3[§bMCBTools§3] §7Total kit spend§7: §f$" + nf.format(kitSpendTotal));
            sendMessage(sender, "§3[§bMCBTools§3] §7Crate spend§7: §f$" + nf.format(crateSpendTotal));
        }
        sendMessage(sender, "§3[§bMCBTools§3] §7Sound§7: " +
                (ConfigManager.getInstance().isSoundEnabled() ? "§aON" : "§cOFF") +
                " §7(§f" + ConfigManager.getInstance().getSoundType() + "§7)");
        // The reminder and raid-alert lines are shown only to authorised users, matching the
        // toggles that only they can change.
        if (MCBToolsMod.isAuthorised()) {
            sendMessage(sender, "§3[§bMCBTools§3] §7Reminders§7: " +
                    (MCBToolsMod.remindersEnabled() ? "§aON" : "§cOFF"));
            sendMessage(sender, "§3[§bMCBTools§3] §7Raid alerts§7: " +
                    (ConfigManager.getInstance().isRaidAlertsEnabled() ? "§aON" : "§cOFF"));
        }
        sendMessage(sender, "§3[§bMCBTools§3] §7AFK§7: " +
                (MCBToolsMod.isAfk() ? "§aON" : "§cOFF"));
        // Manual collection, reported from SalesTracker.isActive(), is separate from the
        // auto-collect setting on the next line. That line shows both the config flag and whether
        // AutoCollect is currently recording.
        sendMessage(sender, "§3[§bMCBTools§3] §7Collect (manual /collect)§7: " +
                (SalesTracker.isActive() ? "§aActive" : "§cNot active"));
        sendMessage(sender, "§3[§bMCBTools§3] §7Auto-collect§7: " +
                (ConfigManager.getInstance().isAutoCollectEnabled() ? "§aON" : "§cOFF") +
                " §7(§f" + (AutoCollect.isActive() ? "§aRecording" : "§cIdle") + "§7)");
        sendMessage(sender, "§3[§bMCBTools§3] §7Gun ammo line§7: " +
                (ConfigManager.getInstance().isAmmoLineEnabled() ? "§aON" : "§cOFF"));
        sendMessage(sender, "§3[§bMCBTools§3] §7PM notifications§7: " +
                (ConfigManager.getInstance().isPmNotifyEnabled() ? "§aON" : "§cOFF"));
        sendMessage(sender, "§3[§bMCBTools§3] §7Name-mention notifications§7: " +
                (ConfigManager.getInstance().isNameAlertEnabled() ? "§aON" : "§cOFF"));
        sendMessage(sender, "§3[§bMCBTools§3] §7Permanent chat§7: §f" + PermanentChatHandler.modeLabel());
        sendMessage(sender, "§3[§bMCBTools§3] §7Coinflip auto result§7: " +
                (ConfigManager.getInstance().isCfAutoResult() ? "§aON" : "§cOFF"));
        // Only a stored dictionary value of "gb", ignoring case, shows as UK. Any other value,
        // including "us", shows as US.
        sendMessage(sender, "§3[§bMCBTools§3] §7Autocorrect§7: " +
                (ConfigManager.getInstance().isAutocorrectEnabled() ? "§aON" : "§cOFF") +
                " §7(§f" + ("gb".equalsIgnoreCase(ConfigManager.getInstance().getAutocorrectDict())
                        ? "UK" : "US") + "§7)");
    }

    /** /mcb allytimes - shows ally raid times. */
    private void handleAllyTimes(ICommandSender sender) {
        if (!MCBToolsMod.isAuthorised()) return;
        // The boolean tells RaidTimes which list to show: true here for allies, false in
        // handleEnemyTimes for enemies.
        RaidTimes.handleFactionTimes(sender, true);
    }

    /** /mcb enemytimes - shows enemy raid times. */
    private void handleEnemyTimes(ICommandSender sender) {
        if (!MCBToolsMod.isAuthorised()) return;
        RaidTimes.handleFactionTimes(sender, false);
    }

    /** /mcb task &lt;number&gt; - shows a previously captured task's description. */
    private void handleTask(ICommandSender sender, String[] args) {
        // Checked first, so off the target server even a malformed "/mcb task" gets this message
        // rather than a usage line.
        if (!ServerChatTracker.isOnTargetServer()) {
            sendMessage(sender, "§3[§bMCBTools§3] §cTasks only work on the MCB target server.");
            return;
        }
        if (args.length < 2) {
            sendMessage(sender, "§3[§bMCBTools§3] §cUsage: §f/mcb task <number>");
            return;
        }
        final int taskNumber;
        try {
            // parseInt accepts a leading sign and leading zeros. "07" becomes 7, while "abc" or
            // "7.5" lands in the catch.
            taskNumber = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            sendMessage(sender, "§3[§bMCBTools§3] §cThat's not a task number.");
            return;
        }
        // Zero and negative numbers are rejected before any call is made. "0" and "-2" both get
        // this message.
        if (taskNumber <= 0) {
            sendMessage(sender, "§3[§bMCBTools§3] §cThat's not a valid task number.");
            return;
        }
        String player = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        // This is the only branch of the method that checks for a missing api client. Without a
        // client it reports unavailability and does not attempt the call.
        if (apiClient == null) {
            sendMessage(sender, "§3[§bMCBTools§3] §cMod API is not available.");
            return;
        }
        // The callback only wraps its work in a Runnable for func_152344_a. Reading the task list
        // and sending chat both happen inside that Runnable, and sender and taskNumber are
        // captured from this call.
        apiClient.getTasks(player, clientId, (success, error, tasks) -> Minecraft.func_71410_x().func_152344_a(() -> {
            if (success && tasks != null) {
                for (Task task : tasks) {
                    // The first task whose number matches is shown, and the loop returns at once.
                    // If two entries share a number, only the earlier one in the list is printed.
                    if (task.number == taskNumber) {
                        sendMessage(sender, "§3[§bMCBTools§3]  §f#" + task.number + "§8: §7" + task.task);
                        return;
                    }
                }
                // Reached when the list loaded but held no match, including when it was empty.
                sendMessage(sender, "§3[§bMCBTools§3] §eTask §f#" + taskNumber
                        + " §7hasn't been captured yet. Use §f/task §7to capture your current task.");
            } else {
                // A failure flag or a null list both land here. A null error falls back to
                // "Unknown error".
                sendMessage(sender, "§3[§bMCBTools§3] §cCould not load task §f#" + taskNumber
                        + "§c: §f" + (error != null ? error : "Unknown error"));
            }
        }));
    }

    /**
     * /mcbtools help
     */
    private void handleHelp(ICommandSender sender) {
        // Read once. Public sections are always printed, and the restricted sections are added in
        // the middle only when this is true.
        boolean authorised = MCBToolsMod.isAuthorised();
        sendMessage(sender, "§3[§bMCBTools§3] §e§lMCBTools Commands §r§7- §e/mcb §7· §e/tools §7· §e/mcbtools");
        sendMessage(sender, "§3[§bMCBTools§3] §b§l-- Item Worth");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/invworth §7[smart] §8- §fTotal buy & sell value of everything you carry §7(smart = main inventory only).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/grind §7[on|off|min <$>] §8- §fHighlight chest loot worth taking §7(min = lowest sell value, e.g. /grind min 100).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/leastworth §7[on|off] §8- §fLight-highlight the least valuable items in your inventory.");
        sendMessage(sender, "§3[§bMCBTools§3] ");
        sendMessage(sender, "§3[§bMCBTools§3] §b§l-- Chat & Notifications");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/f c f - /f c a - /f c p §8- §fStay in faction / alliance / public chat permanently §7(type twice = back to public).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb mention §7<add|remove|list> §8- §fExtra names that trigger a desktop notification when mentioned.");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb toggle pmnotify - namealert §8- §fDesktop notifications for private messages / name mentions.");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb autocorrect §7<on|off|us|uk> §8- §fChat autocorrect: right-click a red-underlined word to fix it, Tab walks through all typos (US or UK spelling) §7(or §f/autocorrect§7, same command).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb translate §8- §fOpen the translation menu (every option is set there) §7(or §f/translate§7, same menu).");
        sendMessage(sender, "§3[§bMCBTools§3] ");
        sendMessage(sender, "§3[§bMCBTools§3] §b§l-- Collection");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/collect §8- §fManually count your shop sales + factory collections §7(also /mcb collect).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb toggle autocollect §8- §fAuto-track factory collections §7(5-min idle finish).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/factoryparts (facparts, mcb factoryparts) §8- §fOpen the faction's shared factory-parts list with per-member subtotals.");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/factoryprofit (factories, facprofit, mcb factoryprofit) §8- §fOpen the faction's factory profit list (money per day + overcharge).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb task §7<number> §8- §fLook up what different tasks are §7(captured in-game with /task).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/kit (mcb kit) §7<name|number|create|list|delete> §8- §fSave, list and buy your own kits.");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/kits (mcb kits) §8- §fList your saved kits.");
        sendMessage(sender, "§3[§bMCBTools§3] ");
        // The kits, quick-buy, raid and pay lines are printed only for authorised users, between
        // the Collection and General sections.
        if (authorised) {
            sendMessage(sender, "§3[§bMCBTools§3] §b§l-- Kits & Quick Buys");
            sendMessage(sender, "§3[§bMCBTools§3]  §e/kit §7<name|delete <name>> §8- §fBuy a saved or default kit by name, or delete a named kit.");
            sendMessage(sender, "§3[§bMCBTools§3]  §e/kits (mcb kits) §8- §fList the default kits and your saved kits.");
            sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb parachute (para) - m67 - steak - food - turret - m60 - scar - p90 - aps - c4 - largeexplosives - gl6 §8- §fBuy that combat item from the shop instantly.");
            sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb blocks - concrete - steel - door - glass - water - bed - chest - trappedchest - pickaxe - sword - axe - shovel - medkit - medbag - pork - bread - slabs - stone - log - sand - gravel - dirt - iron §8- §fBuy that build / survival item from the shop instantly.");
            sendMessage(sender, "§3[§bMCBTools§3] ");
            sendMessage(sender, "§3[§bMCBTools§3] §b§l-- Raids & Alerts");
            sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb faction §7<name> §8- §fManually set your faction so raid alerts target you correctly.");
            sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb remind - /mcb testsound §8- §fPreview the next raid reminder / play your alert sound.");
            sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb toggle sound - raid - reminders §8- §fAlert sound, raid detection and raid-time reminders.");
            sendMessage(sender, "§3[§bMCBTools§3]  §e/allytimes (allylist) - /enemytimes (enemylist) §8- §fShow ally / enemy raid times and when the next one is.");
            sendMessage(sender, "§3[§bMCBTools§3] ");
            sendMessage(sender, "§3[§bMCBTools§3]  §e/pay §7<player> <amount> §8- §fPay with shorthand §7(5k, 10k, 50k, 100k).");
            sendMessage(sender, "§3[§bMCBTools§3] ");
        }
        sendMessage(sender, "§3[§bMCBTools§3] §b§l-- General");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/afk §7[on|off|message] §8- §fToggle AFK or set your auto-reply message §7(also /mcb afk).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb cfauto §8- §fCoinflip auto-result screen on/off §7(also /mcb toggle cfauto).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/cf (coinflip) §8- §fReal-money coinflip: §e/cf create <amount> <heads|tails> §7- §e/cf challenge <player> <amount> <heads|tails> §7- §e/cf cancel <id> §7- §e/cf unpaid <id>.");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb status §8- §fYour faction, chat mode, AFK, collection and every toggle.");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/crates §7<amount|history> §8- §fSpin that many weapon crates at once §7(1-36, no animation - results come up in chat; /crates history shows your lifetime spend + rare wins).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb toggle sound - autocollect - ammoline - pmnotify - namealert - cfauto §8- §fTurn any of these on/off §7(/mcb status shows the current state).");
        sendMessage(sender, "§3[§bMCBTools§3]  §e/mcb credits §8- §fCredits & inspiration for the item worth features.");
        sendMessage(sender, "§3[§bMCBTools§3] ");
        sendMessage(sender, "§3[§bMCBTools§3] §7Tip: §fhover any item to see its Buy/Sell §7(Shift = whole stack; modded guns include their mods). Run §f/mcb status §7for every toggle.");
    }

    /**
     * /mcbtools cfauto
     */
    private void handleCfAuto(ICommandSender sender) {
        // Flips the stored value and writes it back before printing, so the message reflects the
        // new state.
        boolean on = !ConfigManager.getInstance().isCfAutoResult();
        ConfigManager.getInstance().setCfAutoResult(on);
        sendMessage(sender, "§3[§bMCBTools§3] §aCoinflip auto result screen " + (on ? "§aON" : "§cOFF (results appear in chat instead)"));
    }

    /**
     * /mcbtools grind [on|off|min &lt;amount&gt;]
     */
    private void handleGrind(ICommandSender sender, String[] args) {
        // The min form is handled first and returns early, so "/mcb grind min 100" never reaches
        // the on/off toggle below.
        if (args.length >= 2 && args[1].equalsIgnoreCase("min")) {
            // With no amount, the current threshold is printed inside the usage line, using
            // WorthOverlay.money to format it.
            if (args.length < 3) {
                sendMessage(sender, "§3[§bMCBTools§3] §cUsage: /mcb grind min <amount>. Your minimum sell is "
                        + WorthOverlay.money(WorthOverlay.getMinSell()) + ".");
                return;
            }
            final double newMin;
            try {
                // Any string Double.parseDouble accepts is sent as is, for example "100", "2.5e3"
                // or "-5". Only text it rejects gets the not-a-number reply.
                newMin = Double.parseDouble(args[2]);
            } catch (NumberFormatException e) {
                sendMessage(sender, "§3[§bMCBTools§3] §cThat's not a number.");
                return;
            }
            String player = PlayerStore.getInstance().getMinecraftUsername();
            String cid = PlayerStore.getInstance().getClientId();
            // The confirmation reads getMinSell() after the call completes rather than echoing newMin,
            // so it shows whatever value is held locally at that point.
            MCBToolsMod.getApiClient().setGrindMin(player, cid, newMin, () ->
                    Minecraft.func_71410_x().func_152344_a(() ->
                            sendMessage(sender, "§3[§bMCBTools§3] §7Minimum sell value set to §a"
                                    + WorthOverlay.money(WorthOverlay.getMinSell())
                                    + "§7. Chest items are only highlighted as worth taking if they sell for at least this.")));
            // Without this return, the min form would fall through and also flip the grind toggle.
            return;
        }
        final boolean turnOn;
        // "on" gives true and "off" gives false, both ignoring case. Any other word, or no word,
        // gives the opposite of isGrindOn(). For example, "/mcb grind on" while grind is already
        // on stays true rather than flipping to off.
        if (args.length >= 2) {
            String arg = args[1];
            turnOn = arg.equalsIgnoreCase("on") ? true
                    : arg.equalsIgnoreCase("off") ? false
                    : !WorthOverlay.isGrindOn();
        } else {
            turnOn = !WorthOverlay.isGrindOn();
        }
        String player = PlayerStore.getInstance().getMinecraftUsername();
        String cid = PlayerStore.getInstance().getClientId();
        // The requested state is sent, but the confirmation reads isGrindOn() after the callback,
        // so it reports the state held locally at that time rather than echoing turnOn.
        MCBToolsMod.getApiClient().setGrind(player, cid, turnOn, () ->
                Minecraft.func_71410_x().func_152344_a(() ->
                        sendMessage(sender, "§3[§bMCBTools§3] §7Money bundle (grind) is now " + (WorthOverlay.isGrindOn() ? "§aON" : "§cOFF")
                                + "§7. Includes least-worth and the worth-taking chest highlight.")));
    }

    /**
     * /mcbtools crates &lt;amount|history&gt;
     */
    private void handleCrates(ICommandSender sender, String[] args) {
        // args[0] is always present here because func_71515_b returned early on an empty array.
        // Dropping it turns ["crate", "5"] into ["5"], or ["crates"] into an empty array.
        String[] copy = new String[args.length - 1];
        System.arraycopy(args, 1, copy, 0, copy.length);
        // The remaining arguments are passed to CratesCommand's execute method as though they had been typed
        // to it directly.
        new CratesCommand().func_71515_b(sender, copy);
    }

    /**
     * /mcbtools leastworth (toggle server-side)
     */
    private void toggleLeastWorth(ICommandSender sender) {
        String player = PlayerStore.getInstance().getMinecraftUsername();
        String cid = PlayerStore.getInstance().getClientId();
        // There is no on/off argument. Each run asks for the opposite of the current local state,
        // and the message reads the state again after the callback.
        boolean turnOn = !WorthOverlay.isLeastWorthOn();
        MCBToolsMod.getApiClient().setLeastWorth(player, cid, turnOn, () ->
                Minecraft.func_71410_x().func_152344_a(() ->
                        sendMessage(sender, "§3[§bMCBTools§3] §7Least-worth highlight is now " + (WorthOverlay.isLeastWorthOn() ? "§aON" : "§cOFF")
                                + "§7. Red-fills the few least-valuable items in your inventory.")));
    }

    /**
     * /mcbtools remind - asks the server when our faction's next raid is and
     * reports it on demand.
     */
    private void handleRemind(ICommandSender sender) {
        // Restricted. Unauthorised users get no output. Authorised users start at attempt 0, which
        // allows the single faction resend in queryRemind.
        if (!MCBToolsMod.isAuthorised()) return;
        queryRemind(sender, 0);
    }

    /**
     * Sends the /mcbtools remind query. If the server has no faction on record
     * for the player, the locally known faction is sent once and the query
     * retried, instead of answering "No faction detected" right away.
     */
    private void queryRemind(ICommandSender sender, final int attempt) {
        String player = PlayerStore.getInstance().getMinecraftUsername();
        String cid = PlayerStore.getInstance().getClientId();
        // The reply arrives through a callback. All checks below run inside the Runnable handed to
        // func_152344_a, in a fixed order, and the first one that fails produces the only message.
        MCBToolsMod.getApiClient().getRaidReminder(player, cid, (success, error, r) -> {
            Minecraft.func_71410_x().func_152344_a(() -> {
                // A failed call or a null reply stops here, before any field of r is read.
                if (!success || r == null) {
                    sendMessage(sender, "§3[§bMCBTools§3] §cCould not check the reminder: §f"
                            + (error != null ? error : "Unknown error"));
                    return;
                }
                // The admin-level switch is checked before the player's own switch, so a globally
                // disabled reminder never shows the per-user hint.
                if (!r.enabled) {
                    sendMessage(sender, "§3[§bMCBTools§3] §cRaid reminders are disabled in the admin panel.");
                    return;
                }
                if (!r.userEnabled) {
                    sendMessage(sender, "§3[§bMCBTools§3] §cYour raid reminders are turned off. Use §f/mcbtools toggle reminders §cto turn them on.");
                    return;
                }
                if (r.faction.isEmpty()) {
                    // Faction unknown server-side: send the local faction once and
                    // retry (attempt 0 only - no retry loop).
                    String localFaction = PlayerStore.getInstance().getFactionName();
                    // Only attempt 0 with a non-empty local faction resends. For example, a local
                    // faction "Wolves" is sent with updateFaction and then queryRemind runs with
                    // attempt 1. If the server still has no faction, attempt 1 falls through to
                    // the message below, so there is at most one retry.
                    if (attempt == 0 && !localFaction.isEmpty()) {
                        MCBToolsMod.getApiClient().updateFaction(player, localFaction, cid, () ->
                                Minecraft.func_71410_x().func_152344_a(() -> queryRemind(sender, 1)));
                        return;
                    }
                    sendMessage(sender, "§3[§bMCBTools§3] §7No faction detected yet. Check §f/f info §7to set your faction.");
                    return;
                }
                // An empty raidTime means there is nothing to compare against, so the no-raid-day
                // and timing checks are skipped.
                if (r.raidTime.isEmpty()) {
                    sendMessage(sender, "§3[§bMCBTools§3] §7No raid time on record for §f" + r.faction + " §7yet.");
                    return;
                }
                // Checked before minutesUntil, so on a no-raid day the reply is the no-raid
                // message even if the time has passed.
                if (r.noRaidDay) {
                    sendMessage(sender, "§3[§bMCBTools§3] §7Today is §f" + r.faction + "'s §7no-raid day.");
                    return;
                }
                // A negative minutesUntil means today's raid time is behind the current time. For
                // example, -30 reports the raid as already passed.
                if (r.minutesUntil < 0) {
                    sendMessage(sender, "§3[§bMCBTools§3] §7Your faction's raid (§f" + r.raidTime + "§7) has already passed today.");
                    return;
                }
                // When the reminder is due, the server's own message text is shown as is.
                if (r.due) {
                    sendMessage(sender, "§3[§bMCBTools§3] §e" + r.message);
                    return;
                }
                // Pluralises the lead time. 1 gives "1 minute", 15 gives "15 minutes", and 0 or
                // less gives the generic wording.
                String lead = r.leadMinutes > 0
                        ? "§f" + r.leadMinutes + " §7minute" + (r.leadMinutes == 1 ? "" : "s")
                        : "the configured lead time";
                sendMessage(sender, "§3[§bMCBTools§3] §7Your faction's raid is at §f" + r.raidTime
                        + " §7(in §f" + r.minutesUntil + " §7minutes). The reminder will fire when it's within " + lead + ".");
            });
        });
    }

    /**
     * /mcbtools kit &lt;n|create|list|delete&gt;
     */
    private void handleKit(ICommandSender sender, String[] args) {
        // Repeats func_71515_b's public-access check. An unauthorised user still passes it and can
        // use saved kits; only the default-kit line below is restricted.
        if (!MCBToolsMod.isPublicAccess()) return;
        if (args.length < 2) {
            sendMessage(sender, "§3[§bMCBTools§3] §cKit usage:");
            sendMessage(sender, "§3[§bMCBTools§3] §f/kit <name> §8- §7Buy your named kit.");
            if (MCBToolsMod.isAuthorised()) {
                // Default kits are only listed for authorised users.
                List<String> defaults = KitCatalog.namesList();
                // Builds a comma-separated list with a colour code before each name and its cost
                // label appended. For example, names [starter, raid] give "§estarter<label>,
                // §eraid<label>".
                StringBuilder db = new StringBuilder();
                for (int i = 0; i < defaults.size(); i++) {
                    if (i > 0) db.append(", ");
                    db.append("§e").append(defaults.get(i))
                            .append(KitManager.kitCostLabel(
                                    KitManager.defaultKitCost(defaults.get(i))));
                }
                sendMessage(sender, "§3[§bMCBTools§3]  §e§lDefault kits §r§8(no saving needed): " + db.toString());
            }
            sendMessage(sender, "§3[§bMCBTools§3] §f/kit create <name> §8- §7Save your current inventory as a named kit.");
            sendMessage(sender, "§3[§bMCBTools§3] §f/kit list §8- §7List your saved kits.");
            sendMessage(sender, "§3[§bMCBTools§3] §f/kit delete <name> §8- §7Delete a named kit.");
            return;
        }
        // The second word is lowercased before matching, so it also reaches useNamedKit in lower
        // case. A name after delete is passed as typed.
        String sub = args[1].toLowerCase();
        try {
            switch (sub) {
                case "create":
                    // With no name given, startCreate receives null and decides how to proceed.
                    KitManager.startCreate(args.length >= 3 ? args[2] : null);
                    return;
                case "list":
                    KitManager.listKits();
                    return;
                case "delete":
                    if (args.length < 3) {
                        sendMessage(sender, "§3[§bMCBTools§3] §cUsage: §f/kit delete <n|name>");
                        return;
                    }
                    try {
                        // A parseable number deletes by number and anything else by name. For
                        // example, "3" calls deleteKit(3), "-1" calls deleteKit(-1), and "pvp"
                        // calls deleteNamedKit("pvp").
                        KitManager.deleteKit(Integer.parseInt(args[2]));
                    } catch (NumberFormatException e) {
                        // Not a number - treat it as a named kit to delete.
                        KitManager.deleteNamedKit(args[2]);
                    }
                    return;
                default:
                    // Same number-or-name split for buying. "2" calls useKit(2), and "Raid"
                    // arrives as "raid" because sub was lowercased.
                    try {
                        KitManager.useKit(Integer.parseInt(sub));
                    } catch (NumberFormatException e) {
                        // Not a number - treat it as a named kit to buy.
                        KitManager.useNamedKit(sub);
                    }
            }
        } catch (Throwable t) {
            // Throwable is caught, so Errors raised while KitManager is used inside the try are
            // also caught here, not just Exceptions. The player sees only the class's simple name.
            LOGGER.error("Kit command failed", t);
            sendMessage(sender, "§3[§bMCBTools§3] §cKit feature failed to load §7- try restarting the game. §8("
                    + t.getClass().getSimpleName() + ")");
        }
    }

    /**
     * /collect - toggles manual collection mode: the first run starts
     * counting your shop sales and factory resources; the second run stops
     * and shows the totals.
     */
    private void handleCollect(ICommandSender sender) {
        // The same command both starts and stops collection, depending on SalesTracker.isActive().
        if (SalesTracker.isActive()) {
            // The sale count is read before stop() is called, and stop() returns the total amount
            // that is printed below.
            int n = SalesTracker.getCount();
            double amount = SalesTracker.stop();
            sendMessage(sender, "§3[§bMCBTools§3] §eCollection complete§8:");
            // %,.2f groups thousands and keeps two decimals, so 1234.5 prints as 1,234.50 with
            // separators from the default locale.
            sendMessage(sender, "§3[§bMCBTools§3]   §7Shop sales§8: §f" + n
                    + " §7totalling §a$" + String.format("%,.2f", amount));
            // Emptied factories, then the resources collected from them with their sell values.
            Map<String, String> factories = SalesTracker.getFactories();
            // A null summary means the factories line is left out entirely.
            String factoriesLine = AutoCollect.factoriesSummary(factories);
            if (factoriesLine != null) {
                int kinds = factories.size();
                // A single entry reads "1 factory: ..." and any other count reads "N different:
                // ...".
                sendMessage(sender, "§3[§bMCBTools§3]   §7Factories emptied§8: §f"
                        + kinds + (kinds == 1 ? " §7factory§8: " : " §7different§8: ") + factoriesLine);
            }
            Map<String, Long> totals = SalesTracker.getResourceTotals();
            if (!totals.isEmpty()) {
                // Most collected amount first, so the best hauls stand out.
                List<Map.Entry<String, Long>> sorted =
                        new ArrayList<Map.Entry<String, Long>>(totals.entrySet());
                // Sorted by amount, largest first, with ties broken by name ascending. For
                // example, {sand: 5, iron: 5, coal: 9} lists coal 9, then iron 5, then sand 5.
                sorted.sort((a, b) -> {
                    int c = Long.compare(b.getValue(), a.getValue());
                    return c != 0 ? c : a.getKey().compareTo(b.getKey());
                });
                double resourcesTotal = 0;
                for (Map.Entry<String, Long> e : sorted) {
                    // Each resource is valued by AutoCollect from its name and amount. Only values
                    // above zero get the bracketed money part, and only those raise
                    // resourcesTotal.
                    double value = AutoCollect.resourceSellValue(e.getKey(), e.getValue());
                    resourcesTotal += value;
                    String valuePart = value > 0 ? " §8(§6" + WorthOverlay.money(value) + "§8)" : "";
                    sendMessage(sender, "§3[§bMCBTools§3]   §7" + capitalise(e.getKey())
                            + "§8: §a" + e.getValue() + valuePart);
                }
                // The valuation line is printed only when at least one resource had a positive
                // value.
                if (resourcesTotal > 0) {
                    sendMessage(sender, "§3[§bMCBTools§3]   §7Valuation of resources§8: §a"
                            + WorthOverlay.money(resourcesTotal));
                }
            }
            // The duration is taken from SalesTracker after stop() and formatted by AutoCollect.
            sendMessage(sender, "§3[§bMCBTools§3]   §7Took§8: §f"
                    + AutoCollect.formatDuration(SalesTracker.getDurationMs()));
        } else {
            // Starting prints instructions only. The totals appear when the next /collect finds
            // the tracker active.
            SalesTracker.start();
            sendMessage(sender, "§3[§bMCBTools§3] §eCounting sales and factory resources... ");
            sendMessage(sender, "§3[§bMCBTools§3] §7Run §f/collect §7(or §f/mcb collect§7) again to stop and see the totals.");
        }
    }

    /** Capitalises the first letter of each word ("iron dust" -> "Iron Dust"). */
    private String capitalise(String s) {
        // null and empty input are returned unchanged.
        if (s == null || s.isEmpty()) return s;
        StringBuilder out = new StringBuilder();
        boolean upper = true;
        // Only a plain space resets capitalisation. Letters after the first in each word keep
        // their case. For example, "iron-dust" becomes "Iron-dust", "iRON ore" becomes "IRON Ore",
        // and double spaces are kept.
        for (char c : s.toCharArray()) {
            if (c == ' ') {
                out.append(c);
                upper = true;
            } else if (upper) {
                out.append(Character.toUpperCase(c));
                upper = false;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * /mcbtools toggle &lt;sound|debug|reminders|raid|autocollect|ammoline|pmnotify|namealert|cfauto&gt; [type]
     */
    private void handleToggle(ICommandSender sender, String[] args) {
        // The usage line lists debug, but no case handles it, so "toggle debug" reaches the
        // unknown-toggle branch.
        if (args.length < 2) {
            sendMessage(sender, "§3[§bMCBTools§3] §cUsage: §f/mcbtools toggle <sound|debug|reminders|raid|autocollect|ammoline|pmnotify|namealert|cfauto> [type]");
            return;
        }

        // The target is lowercased for matching. A sound type in args[2] keeps the case the player
        // typed.
        String target = args[1].toLowerCase();

        switch (target) {
            case "sound":
                // Giving a type both stores it and forces sound on. For example, "/mcb toggle
                // sound note.pling" enables sound even if it was off.
                if (args.length >= 3) {
                    // Set sound type and enable sound
                    String soundType = args[2];
                    ConfigManager.getInstance().setSoundType(soundType);
                    ConfigManager.getInstance().setSoundEnabled(true);
                    sendMessage(sender, "§3[§bMCBTools§3] §aSound set to§8: §f" + soundType);
                } else {
                    // Just toggle on/off
                    boolean enabled = !ConfigManager.getInstance().isSoundEnabled();
                    ConfigManager.getInstance().setSoundEnabled(enabled);
                    sendMessage(sender, "§3[§bMCBTools§3] §aSound " + (enabled ? "§aenabled" : "§cdisabled"));
                }
                break;

            case "reminders":
                // Unauthorised users fall through to the break with no message, for both reminders
                // and raid.
                if (MCBToolsMod.isAuthorised()) {
                    MCBToolsMod.toggleReminders();
                    sendMessage(sender, "§3[§bMCBTools§3] §aRaid reminders " +
                            (MCBToolsMod.remindersEnabled() ? "§aenabled" : "§cdisabled"));
                }
                break;

            case "raid":
                if (MCBToolsMod.isAuthorised()) {
                    boolean enabled = !ConfigManager.getInstance().isRaidAlertsEnabled();
                    ConfigManager.getInstance().setRaidAlertsEnabled(enabled);
                    sendMessage(sender, "§3[§bMCBTools§3] §aRaid alerts " +
                            (enabled ? "§aenabled" : "§cdisabled"));
                }
                break;

            case "autocollect":
            // Braces give each case its own scope, so each one can declare its own local "on"
            // variable.
            case "collect": {
                boolean on = !ConfigManager.getInstance().isAutoCollectEnabled();
                ConfigManager.getInstance().setAutoCollectEnabled(on);
                sendMessage(sender, "§3[§bMCBTools§3] §aAuto-collect " +
                        (on ? "§aON" : "§cOFF"));
                break;
            }

            case "ammoline":
            case "ammo": {
                boolean on = !ConfigManager.getInstance().isAmmoLineEnabled();
                ConfigManager.getInstance().setAmmoLineEnabled(on);
                sendMessage(sender, "§3[§bMCBTools§3] §aGun ammo line (purple) " +
                        (on ? "§aON" : "§cOFF"));
                break;
            }

            case "pmnotify": {
                boolean on = !ConfigManager.getInstance().isPmNotifyEnabled();
                ConfigManager.getInstance().setPmNotifyEnabled(on);
                sendMessage(sender, "§3[§bMCBTools§3] §aPM desktop notifications " +
                        (on ? "§aON" : "§cOFF"));
                break;
            }

            case "namealert": {
                boolean on = !ConfigManager.getInstance().isNameAlertEnabled();
                ConfigManager.getInstance().setNameAlertEnabled(on);
                sendMessage(sender, "§3[§bMCBTools§3] §aName-mention desktop notifications " +
                        (on ? "§aON" : "§cOFF"));
                break;
            }

            case "cfauto": {
                boolean on = !ConfigManager.getInstance().isCfAutoResult();
                ConfigManager.getInstance().setCfAutoResult(on);
                sendMessage(sender, "§3[§bMCBTools§3] §aCoinflip auto result screen " +
                        (on ? "§aON" : "§cOFF (results appear in chat instead)"));
                break;
            }

            // Shown for any target not matched, including debug.
            default:
                sendMessage(sender, "§3[§bMCBTools§3] §cUnknown toggle§8: §f/mcbtools toggle <sound|debug|reminders|raid|autocollect|ammoline|pmnotify|namealert|cfauto>");
                break;
        }
    }

    /**
     * /mcb autocorrect &lt;on|off|us|uk&gt; - bare command shows the current
     * state.
     */
    static void handleAutocorrect(ICommandSender sender, String[] args) {
        // With no sub-action, prints the current state and dictionary without changing anything.
        if (args.length < 2) {
            boolean on = ConfigManager.getInstance().isAutocorrectEnabled();
            String dict = ConfigManager.getInstance().getAutocorrectDict();
            // Only "gb" in the stored value shows as UK (British); anything else shows as US.
            sendMessage(sender, "§3[§bMCBTools§3] §7Autocorrect: " + (on ? "§aON" : "§cOFF")
                    + " §7| Dictionary: §f" + ("gb".equalsIgnoreCase(dict) ? "UK (British)" : "US")
                    + "§7 (§8/mcb autocorrect on|off|us|uk§7)");
            return;
        }
        switch (args[1].toLowerCase()) {
            case "on":
                ConfigManager.getInstance().setAutocorrectEnabled(true);
                sendMessage(sender, "§3[§bMCBTools§3] §aAutocorrect enabled.§7 Right-click a red-underlined word"
                        + " to fix it, or press Tab to walk through every misspelled word.");
                break;
            case "off":
                ConfigManager.getInstance().setAutocorrectEnabled(false);
                sendMessage(sender, "§3[§bMCBTools§3] §cAutocorrect disabled.");
                break;
            case "us":
                ConfigManager.getInstance().setAutocorrectDict("us");
                // Reloading right after the dictionary value is stored puts the new word list into
                // use at once. on and off only flip the flag and do not reload.
                SpellChecker.reloadDictionary();
                sendMessage(sender, "§3[§bMCBTools§3] §aAutocorrect dictionary set to US English.");
                break;
            case "uk":
            // uk and gb are both stored as "gb", the value the status and display checks look for.
            case "gb":
                ConfigManager.getInstance().setAutocorrectDict("gb");
                SpellChecker.reloadDictionary();
                sendMessage(sender, "§3[§bMCBTools§3] §aAutocorrect dictionary set to UK (British) English.");
                break;
            default:
                sendMessage(sender, "§3[§bMCBTools§3] §cUsage: §f/mcb autocorrect on|off|us|uk");
                break;
        }
    }

    /**
     * /mcbtools mention &lt;add|remove|list&gt; [name]
     */
    private void handleMention(ICommandSender sender, String[] args) {
        if (args.length < 2) {
            sendMessage(sender, "§3[§bMCBTools§3] §cMention usage:");
            sendMessage(sender, "§3[§bMCBTools§3] §f/mcbtools mention add <name> §8- §7Notify when this name appears in chat.");
            sendMessage(sender, "§3[§bMCBTools§3] §f/mcbtools mention remove <name> §8- §7Stop notifying on this name.");
            sendMessage(sender, "§3[§bMCBTools§3] §f/mcbtools mention list §8- §7List your extra mention names.");
            return;
        }
        // Lowercased, so "ADD" and "add" are treated the same. The name argument keeps the case it
        // was typed in.
        String action = args[1].toLowerCase();
        // Work on a copy of the stored names; changes are saved back with setMentionNames().
        List<String> names = new ArrayList<String>(
                ConfigManager.getInstance().getMentionNames());
        switch (action) {
            case "add":
                if (args.length < 3) {
                    sendMessage(sender, "§3[§bMCBTools§3] §cUsage: §f/mcbtools mention add <name>");
                    return;
                }
                String add = args[2];
                // The duplicate check ignores case. "bob" is rejected when "Bob" is stored, and
                // the name is saved exactly as typed.
                for (String n : names) {
                    if (n.equalsIgnoreCase(add)) {
                        sendMessage(sender, "§3[§bMCBTools§3] §e§f" + add + " §7is already a mention name.");
                        return;
                    }
                }
                names.add(add);
                // The whole copied list, with the new name appended, is saved back.
                ConfigManager.getInstance().setMentionNames(names);
                sendMessage(sender, "§3[§bMCBTools§3] §aAdded mention name §f" + add + "§a. You'll be notified when it appears in chat.");
                break;
            case "remove":
                if (args.length < 3) {
                    sendMessage(sender, "§3[§bMCBTools§3] §cUsage: §f/mcbtools mention remove <name>");
                    return;
                }
                String remove = args[2];
                // removeIf drops every entry equal ignoring case. For example, "bob" removes both
                // "Bob" and "BOB" if both are present.
                boolean removed = names.removeIf(n -> n.equalsIgnoreCase(remove));
                // The list is saved back even when nothing matched, leaving the stored names as
                // they were.
                ConfigManager.getInstance().setMentionNames(names);
                if (removed) {
                    sendMessage(sender, "§3[§bMCBTools§3] §aRemoved mention name §f" + remove + "§a.");
                } else {
                    sendMessage(sender, "§3[§bMCBTools§3] §e§f" + remove + " §7was not a mention name.");
                }
                break;
            case "list":
                // An empty list gets a note instead of an empty heading.
                if (names.isEmpty()) {
                    sendMessage(sender, "§3[§bMCBTools§3] §7No extra mention names set. Your username is always monitored.");
                } else {
                    sendMessage(sender, "§3[§bMCBTools§3] §6-- Mention Names --");
                    for (String n : names) {
                        sendMessage(sender, "§3[§bMCBTools§3]  §f- §7" + n);
                    }
                }
                break;
            default:
                sendMessage(sender, "§3[§bMCBTools§3] §cUnknown mention command. Use §f/mcbtools mention §7for help.");
                break;
        }
    }

    /**
     * /mcbtools afk [on|off|message...] - with no args it toggles; any other
     * text is saved as your custom AFK reply.
     */
    private void handleAfk(ICommandSender sender, String[] args) {
        // Only the first word decides between the on/off form and the message form.
        if (args.length >= 2) {
            String first = args[1].toLowerCase();
            // "on" or "off" as the first word sets AFK directly and ignores the rest. For example,
            // "/mcb afk on my way" turns AFK on and saves no message.
            if (first.equals("on") || first.equals("off")) {
                MCBToolsMod.setAfk(first.equals("on"));
                return;
            }
            // Anything else is treated as your custom auto-reply message.
            StringBuilder msg = new StringBuilder();
            // Words from index 1 onward are joined with single spaces. For example, ["afk", "brb",
            // "5", "min"] gives "brb 5 min".
            for (int i = 1; i < args.length; i++) {
                if (msg.length() > 0) msg.append(' ');
                msg.append(args[i]);
            }
            // Trimmed, so input that reduces to nothing becomes an empty string and shows the
            // cleared wording below.
            String text = msg.toString().trim();
            String player = PlayerStore.getInstance().getMinecraftUsername();
            String cid = PlayerStore.getInstance().getClientId();
            // No callback is passed. The confirmation below is printed straight away and does not
            // depend on anything this call returns.
            MCBToolsMod.getApiClient().setAfkMessage(player, cid, text);
            // An empty message falls back to the built-in default reply.
            sendMessage(sender, "§3[§bMCBTools§3] §aAFK message set§8: §f"
                    + (text.isEmpty() ? "(cleared - using default)" : text));
            return;
        }
        // No argument flips AFK from its current value.
        MCBToolsMod.setAfk(!MCBToolsMod.isAfk());
    }

    /**
     * /mcbtools testsound - plays the alert sound directly to the player.
     */
    private void handleTestSound(ICommandSender sender) {
        // Restricted. Unauthorised users get no output.
        if (!MCBToolsMod.isAuthorised()) return;
        String soundType = ConfigManager.getInstance().getSoundType();
        // Read only for the label. The sound is played whether or not it is enabled, and ON or OFF
        // just shows the setting.
        boolean soundEnabled = ConfigManager.getInstance().isSoundEnabled();

        try {
            Minecraft mc = Minecraft.func_71410_x();
            // When field_71439_g is null, nothing is played and no message is sent.
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_85030_a(soundType, 1.0f, 1.0f);
                sendMessage(sender, "§3[§bMCBTools§3] §aPlaying sound: §f" + soundType +
                        " §8(" + (soundEnabled ? "§aON" : "§cOFF") + "§8)");
            }
        } catch (Exception e) {
            // Any exception from the play call is turned into this message with the configured
            // sound name.
            sendMessage(sender, "§3[§bMCBTools§3] §cFailed to play sound: §f" + soundType);
        }
    }

    /**
     * Sends a chat message to the player.
     */
    private static void sendMessage(ICommandSender sender, String message) {
        // Every message is wrapped in a ChatComponentText for the given sender. The method is
        // static so the static handleAutocorrect and the callback lambdas can all use it.
        sender.func_145747_a(new ChatComponentText(message));
    }
}

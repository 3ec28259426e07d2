package com.melsalor.mcbtools.g;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.d.ServerChatTracker;
import com.melsalor.mcbtools.d.RaidDetection;
import com.melsalor.mcbtools.f.WorthOverlay;
import com.melsalor.mcbtools.h.PlayerStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Queues and throttles the {@code /shop buy} purchase commands used when
 * buying kits.
 *
 * Config:
 *   - {@link #setSlowGapTicks(int)} delay used after the first fast buys
 */
public class KitManager {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /** Ticks between buys for authorised users. */
    private static final int BUY_GAP_TICKS = 1;

    /** Ticks between the first buys for unauthorised users. */
    private static final int PUBLIC_FAST_GAP_TICKS = 2;

    private static final int FAST_ITEM_COUNT = 10;

    /** Default post-burst throttle. */
    private static final int DEFAULT_SLOW_GAP_TICKS = 20;

    /** Delay before buying starts for unauthorised users. */
    private static final int PUBLIC_START_DELAY_TICKS = 100;

    /** Ticks between buys once paced. */
    private static volatile int slowGapTicks = DEFAULT_SLOW_GAP_TICKS;

    /** Maximum items captured into a kit. */
    private static final int MAX_KIT_ITEMS = 36;

    private static volatile boolean publicStartDelayPending = false;
    private static boolean startNoticeShown = false;

    /**
     * Holds ready "/shop buy <id> <qty>" commands, which onClientTick sends one per gap from the
     * front.
     */
    private static final List<String> buyQueue = new ArrayList<>();
    private static int buyTickCounter = 0;
    /**
     * Commands sent in the current run; buyGapFor uses this count to choose the gap.
     */
    private static int sentCount = 0;
    private static boolean buying = false;
    private static volatile boolean loadingKit = false;

    private static double pendingBuyCost = 0.0;
    private static int pendingBuyCount = 0;
    private static final StringBuilder pendingBuyNames = new StringBuilder();
    private static boolean buyReportDirty = false;

    /*
     * Reflection handles for the FlansMod gun, attachment and GunType members
     * MCBTools use.
     */
    private static Class<?> itemGunClass;
    private static Class<?> gunTypeClass;
    private static Class<?> itemAttachmentClass;
    private static Method getTypeMethod;           // ItemGun.GetType()
    private static Method getCurrentAttachmentsMethod; // GunType.getCurrentAttachments(ItemStack)
    private static Field attachmentNameField;      // AttachmentType.name
    private static Field itemAttachmentTypeField;  // ItemAttachment.type

    /**
     * Cache of item id by exact item-name and metadata.
     */
    private static final Map<String, Integer> namedItemIdCache =
            new HashMap<>();

    /** Cache of default kit item commands by kit name. */
    private static final Map<String, List<String>> defaultKitCommandsCache =
            new HashMap<>();

    /** Friendly aliases for default kit items whose display name does not match. */
    private static final Map<String, String> NAME_ALIASES = new HashMap<>();
    static {
        NAME_ALIASES.put("cooked steak", "cooked beef");
        NAME_ALIASES.put("steak", "cooked beef");
    }

    /** Clears per-server transient state on disconnect. */
    @SubscribeEvent
    public void onServerDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // The report must go out before the fields below are cleared; in the other order any
        // pending purchases would be lost.
        sendPendingBuyReport();
        buyQueue.clear();
        buying = false;
        loadingKit = false;
        buyTickCounter = 0;
        sentCount = 0;
        publicStartDelayPending = false;
        startNoticeShown = false;
        pendingBuyCost = 0;
        pendingBuyCount = 0;
        pendingBuyNames.setLength(0);
        buyReportDirty = false;
    }

    /* ============ SHOP-PURCHASE REPORTING ============ */

    private static void ensureBuyingStarted() {
        // Only a fresh run resets the counters and the report. Called while buying, it leaves them
        // alone, so extra commands join the running queue, pace and report. Call this before
        // accumulateBuyReport, since a fresh start clears any cost added before it.
        if (!buying) {
            pendingBuyCost = 0;
            pendingBuyCount = 0;
            pendingBuyNames.setLength(0);
            buyReportDirty = false;
            // The start delay is decided once per run, from authorisation at the moment the run
            // starts.
            publicStartDelayPending = !MCBToolsMod.isAuthorised();
            startNoticeShown = false;
            buying = true;
            buyTickCounter = 0;
            sentCount = 0;
        }
    }

    private static void accumulateBuyReport(String itemName, double pricePer) {
        // Non-positive prices add nothing, so unpriced kits and items never appear in the report.
        if (itemName == null || itemName.isEmpty() || pricePer <= 0) return;
        pendingBuyCost += pricePer;
        pendingBuyCount++;
        if (pendingBuyNames.length() > 0) pendingBuyNames.append(", ");
        pendingBuyNames.append(itemName);
        buyReportDirty = true;
    }

    private static void sendPendingBuyReport() {
        // A run with nothing priced still clears the names, so they don't carry into the next run.
        if (!buyReportDirty || pendingBuyCost <= 0 || pendingBuyCount <= 0) {
            pendingBuyCost = 0;
            pendingBuyCount = 0;
            pendingBuyNames.setLength(0);
            buyReportDirty = false;
            return;
        }
        // Values are copied and cleared before the API call. A second call, such as a disconnect
        // right after completion, finds nothing dirty and does not report the same buys twice.
        String names = pendingBuyNames.toString();
        double cost = pendingBuyCost;
        int count = pendingBuyCount;
        pendingBuyCost = 0;
        pendingBuyCount = 0;
        pendingBuyNames.setLength(0);
        buyReportDirty = false;
        String ign = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        MCBToolsMod.getApiClient().reportKitBuy(ign, clientId, names, cost, count);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Only buy on the target server.
        if (!ServerChatTracker.isOnTargetServer()) {
            // Queued commands are kept, not dropped, so a run resumes where it stopped once the
            // player is back on the target server.
            return;
        }

        if (buying && !buyQueue.isEmpty()) {
            buyTickCounter++;
            int gap;
            // Pacing rules: an unauthorised run waits PUBLIC_START_DELAY_TICKS before its first
            // buy. After that, buyGapFor picks the gap from how many commands this run has sent.
            // With the defaults, an unauthorised run sends buy 1 at tick 100, buys 2 to 8 two
            // ticks apart, and every later buy 20 ticks apart.
            if (publicStartDelayPending) {
                gap = PUBLIC_START_DELAY_TICKS;
                if (!startNoticeShown) {
                    startNoticeShown = true;
                    // 100 / 20 = 5, so the notice reads "5 seconds". It is shown once per run,
                    // because startNoticeShown is reset only in ensureBuyingStarted and on
                    // disconnect.
                    int secs = PUBLIC_START_DELAY_TICKS / 20;
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77Buying kit in \u00A7e" + secs
                            + " second" + (secs == 1 ? "" : "s") + "\u00A77...");
                }
            } else {
                gap = buyGapFor(sentCount);
            }
            // buyTickCounter counts END ticks since the last send, so a gap of 1 sends on every
            // tick and a gap of 100 waits 100 ticks. It resets only when a command goes out.
            if (buyTickCounter < gap) return;
            buyTickCounter = 0;
            if (publicStartDelayPending) {
                publicStartDelayPending = false;
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7aBuying kit now...");
            }
            String cmd = buyQueue.remove(0);
            sentCount++;

            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_71165_d(cmd);
                // Completion is checked right after the last send, so the report and the message
                // go out on the same tick as the final command.
                if (buyQueue.isEmpty()) {
                    buying = false;
                    sendPendingBuyReport();
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7aPurchase complete.");
                }
            } else {
                // When field_71439_g is null the remaining commands are dropped. No report is sent
                // here, and the pending totals stay until the next run starts or the client
                // disconnects.
                buying = false;
                buyQueue.clear();
            }
        } else if (buyQueue.isEmpty() && !loadingKit) {
            // loadingKit keeps a run from being ended while a kit request is in flight. Only an
            // empty queue with no pending request ends it here.
            buying = false;
        }
    }

    /**
     * The throttle for the {@code sent}-th (0-based) queued buy.
     * Authorised users get the fast gap for their first 9 buys, others for
     * their first 8; after that {@link #slowGapTicks} applies.
     */
    private static int buyGapFor(int sent) {
        // Authorisation is read on every buy, so the pace follows the current state rather than
        // the state at the start of the run. Authorised users get 1 tick for sent 0 to 8 and
        // slowGapTicks from sent 9 on. For others, sent 0 is normally covered by the start delay,
        // sent 1 to 7 use 2 ticks, and sent 8 on use slowGapTicks.
        int fast = MCBToolsMod.isAuthorised() ? 9 : 8;
        return sent < fast ? (MCBToolsMod.isAuthorised() ? BUY_GAP_TICKS : PUBLIC_FAST_GAP_TICKS)
                           : slowGapTicks;
    }

    /**
     * Sets the post-burst throttle.
     *
     * @param ticks ticks between buys after the burst; values outside 1-200 are ignored
     */
    public static void setSlowGapTicks(int ticks) {
        // 200 ticks is 10 seconds at the 20 ticks per second used elsewhere here.
        if (ticks >= 1 && ticks <= 200) {
            slowGapTicks = ticks;
        }
    }

    /** The current post-burst throttle (diagnostics / display). */
    public static int getSlowGapTicks() {
        return slowGapTicks;
    }

    /**
     * Saves the current inventory as a kit without a name.
     */
    public static void startCreate() {
        startCreate(null);
    }

    /**
     * As {@link #startCreate()} but with a name.
     *
     * <p>Reserved default-kit names (see {@link KitCatalog#isKit}) are rejected
     * while authorised, so they can't be shadowed by a custom kit.
     */
    public static void startCreate(String providedName) {
        // Kit commands do nothing without public access.
        if (!MCBToolsMod.isPublicAccess()) return;
        String trimmed = providedName == null ? null : providedName.trim();
        // Name + authorised: reject clashes with built-in default kits.
        if (trimmed != null && !trimmed.isEmpty() && MCBToolsMod.isAuthorised()
                && KitCatalog.isKit(trimmed)) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7c'" + trimmed
                    + "' is a built-in default kit name \u00A77- choose a different name so it doesn't clash with the defaults.");
            return;
        }
        captureAndSave(trimmed);
    }

    /**
     * Captures the player's main inventory, builds a payload, and posts it
     * to the API. The result is reported in chat on the client thread.
     */
    public static void captureAndSave(String kitName) {
        if (!MCBToolsMod.isPublicAccess()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cYou need to be in a world to create a kit.");
            return;
        }

        /*
         * Warn if armour is worn: captureAndSave() reads the MAIN inventory only
         * (field_70462_a), never the four armour slots (field_70460_b) — so equipped
         * armour is left out of the kit.
         */
        boolean wearingArmor = false;
        // The four armour slots are checked only to warn; nothing from them is captured.
        for (int i = 0; i < 4; i++) {
            if (mc.field_71439_g.field_71071_by.field_70460_b[i] != null) {
                wearingArmor = true;
                break;
            }
        }
        if (wearingArmor) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cWarning: you are wearing armour "
                    + "\u00A77\u2014 it will NOT be saved. Only items in your inventory are captured.");
        }

        List<Map<String, Object>> items = new ArrayList<>();
        // Only slots 0 to 35 of the main inventory are read. Attachments count toward
        // MAX_KIT_ITEMS, so guns with attachments can push later slots out of the kit.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = mc.field_71439_g.field_71071_by.field_70462_a[i];
            if (stack == null || stack.func_77973_b() == null) continue;
            int itemId = Item.func_150891_b(stack.func_77973_b());
            // Items with an id of 0 or less are skipped; the buy and cost paths ignore such ids
            // too.
            if (itemId <= 0) continue;
            Map<String, Object> entry = new HashMap<>();
            entry.put("id", itemId);
            entry.put("meta", stack.func_77960_j());
            entry.put("qty", stack.field_77994_a);
            entry.put("name", stack.func_82833_r());
            items.add(entry);

            // The limit is checked after the stack is added but before its attachments, so the
            // last entry can be a gun whose attachments are left out.
            if (items.size() >= MAX_KIT_ITEMS) break;

            /*
             * Also capture the attachments fitted to a FlansMod gun, so the kit
             * buys them along with the gun. Each attachment item is recorded once.
             */
            List<?> attached = gunAttachments(stack);
            if (attached != null) {
                // seen is kept per gun, so a second gun with the same attachment records it again.
                // Attachments are stored with meta 0 and qty 1.
                Set<Integer> seen = new HashSet<>();
                for (Object attachment : attached) {
                    // A null entry ends this gun's attachment list rather than being skipped.
                    if (attachment == null) break;
                    if (items.size() >= MAX_KIT_ITEMS) break;
                    int aId = attachmentItemId(attachment);
                    if (aId <= 0 || !seen.add(aId)) continue;
                    String aName = attachmentName(attachment);
                    Map<String, Object> e = new HashMap<>();
                    e.put("id", aId);
                    e.put("meta", 0);
                    e.put("qty", 1);
                    // Falls back to "ID <id>" so the listing always has a label.
                    e.put("name", (aName != null && !aName.isEmpty()) ? aName : "ID " + aId);
                    items.add(e);
                }
            }
        }

        if (items.isEmpty()) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cYour inventory is empty \u2014 there is nothing to save.");
            return;
        }

        // 9 matches the authorised fast count in buyGapFor. Example with the default slowGapTicks
        // of 20 and 12 items: extra = 3, gapStr = "1" with no plural, and the total is (9 + 3 *
        // 20) / 20 = 3.45 seconds before one-decimal formatting. The estimate counts each of the
        // first 9 buys as 1 tick.
        if (items.size() > 9) {
            int extra = items.size() - 9;
            double gapSecs = slowGapTicks / 20.0;
            // Whole values print without decimals, so 40 ticks gives "2" rather than "2.00".
            String gapStr = Math.abs(gapSecs - Math.floor(gapSecs)) < 0.0001
                    ? String.valueOf((int) gapSecs)
                    : String.format("%.2f", gapSecs);
            String secPlural = Math.abs(gapSecs - 1.0) < 0.0001 ? "" : "s";
            double totalSecs = (9 + extra * slowGapTicks) / 20.0;
            String totalStr = Math.abs(totalSecs - Math.floor(totalSecs)) < 0.0001
                    ? String.valueOf((int) totalSecs)
                    : String.format("%.1f", totalSecs);
            String totalPlural = Math.abs(totalSecs - 1.0) < 0.0001 ? "" : "s";
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7eHeads up: this kit has "
                    + "\u00A7f" + items.size() + " \u00A77items \u2014 the "
                    + "\u00A7f" + extra + " \u00A77after the first " + 9 + " will buy "
                    + "\u00A7e" + gapStr + " second" + secPlural + " apart"
                    + "\u00A77, so buying it will take "
                    + "\u00A7e" + totalStr + " second" + totalPlural + "\u00A77.");
        }

        sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77Saving kit with \u00A7f" + items.size() + " \u00A77item(s)...");
        String ign = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        // An empty name means an unnamed kit, and the success message then tells the player to buy
        // it by number.
        String finalName = kitName == null ? "" : kitName.trim();
        MCBToolsMod.getApiClient().saveKit(ign, clientId, items, finalName,
            (success, error, kitId) -> Minecraft.func_71410_x().func_152344_a(() -> {
                if (success) {
                    if (!finalName.isEmpty()) {
                        sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7aKit saved as \u00A7f'" + finalName
                                + "'\u00A7a (#" + kitId + "). Use \u00A7f/kit " + finalName + " \u00A7ato buy it.");
                    } else {
                        sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7aKit saved as \u00A7f#" + kitId
                                + "\u00A7a. Use \u00A7f/kit " + kitId + " \u00A7ato buy it.");
                    }
                } else {
                    String msg = error != null ? error : "Unknown error";
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cCould not save kit: \u00A7f" + msg);
                }
            }));
    }

    /**
     * Fetches the player's saved kits and prints each one to chat with its
     * cost and items.
     */
    public static void listKits() {
        if (!MCBToolsMod.isPublicAccess()) return;
        String ign = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        MCBToolsMod.getApiClient().getKits(ign, clientId,
            (success, error, kits) -> Minecraft.func_71410_x().func_152344_a(() -> {
                if (!success || kits == null) {
                    String msg = error != null ? error : "Unknown error";
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cCould not load kits: \u00A7f" + msg);
                    return;
                }
                if (kits.isEmpty()) {
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77You have no kits. Use \u00A7f/kit create \u00A77to make one.");
                    return;
                }
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A76-- Your Kits --");
                for (Map.Entry<String, Map<String, Object>> entry : kits.entrySet()) {
                    Map<String, Object> kitData = entry.getValue();
                    // Kits are keyed by their number as a string. A missing name gives a label
                    // like "#3", otherwise "'name' (#3)".
                    String n = kitData.get("name") == null ? "" : String.valueOf(kitData.get("name"));
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> kitItems = (List<Map<String, Object>>) kitData.get("items");
                    if (kitItems == null) kitItems = new ArrayList<>();
                    String label = n.isEmpty() ? "#" + entry.getKey()
                            : "'" + n + "' (#" + entry.getKey() + ")";
                    StringBuilder sb = new StringBuilder();
                    sb.append("\u00A73[\u00A7bMCBTools\u00A73] \u00A7f").append(label)
                            .append(kitCostLabel(savedKitCost(kitItems))).append("\u00A78: ");
                    for (int i = 0; i < kitItems.size(); i++) {
                        Map<String, Object> item = kitItems.get(i);
                        Object itemName = item.get("name");
                        Object qtyObj = item.get("qty");
                        Object idObj = item.get("id");
                        sb.append("\u00A77").append(itemName != null ? itemName : "ID " + idObj);
                        // Numeric quantities print as integers, so 64.0 prints as 64. Other values
                        // print as they are, and a missing one as "?".
                        String qtyStr = qtyObj instanceof Number ? String.valueOf(((Number) qtyObj).intValue())
                                : qtyObj != null ? String.valueOf(qtyObj) : "?";
                        sb.append(" \u00A78x").append(qtyStr);
                        if (i < kitItems.size() - 1) sb.append("\u00A78, ");
                    }
                    sendChat(sb.toString());
                }
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77Use \u00A7f/kit <number>\u00A77 or \u00A7f/kit <name>\u00A77 to buy a kit.");
            }));
    }

    /**
     * Prints the built-in default kits with their costs when the player is
     * authorised, then the player's saved kits.
     */
    public static void listAllKits() {
        if (!MCBToolsMod.isPublicAccess()) return;
        // Default kits (per-item prices resolved at display time).
        if (MCBToolsMod.isAuthorised()) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A76-- Default Kits --");
            List<String> names = KitCatalog.namesList();
            if (names.isEmpty()) {
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77No default kits are set up.");
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < names.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append("\u00A7e").append(names.get(i))
                            .append(kitCostLabel(defaultKitCost(names.get(i))));
                }
                sendChat("\u00A73[\u00A7bMCBTools\u00A73]  \u00A7f" + sb.toString());
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A78Buy with \u00A7f/kit <name>\u00A78.");
            }
        }
        // Saved (custom) kits below the defaults.
        listKits();
    }

    /**
     * Finds a saved (custom) kit by name and deletes it — deletion is by
     * number, so this looks the number up from the kit list first. Matching is
     * case-insensitive on the kit name. If no kit has that name, nothing is
     * deleted.
     *
     * <p>Default kits are never deleted here — only saved kits are matched.
     */
    public static void deleteNamedKit(String name) {
        if (!MCBToolsMod.isPublicAccess()) return;
        if (name == null || name.trim().isEmpty()) return;
        final String wanted = name.trim();
        String ign = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        MCBToolsMod.getApiClient().getKits(ign, clientId,
            (success, error, kits) -> Minecraft.func_71410_x().func_152344_a(() -> {
                if (!success || kits == null) {
                    String msg = error != null ? error : "Unknown error";
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cCould not load kits: \u00A7f" + msg);
                    return;
                }
                for (Map.Entry<String, Map<String, Object>> entry : kits.entrySet()) {
                    Map<String, Object> kitData = entry.getValue();
                    String n = kitData.get("name") == null ? "" : String.valueOf(kitData.get("name"));
                    // Matching ignores case and takes the first match in the map's iteration
                    // order. Entries whose key doesn't parse to a positive number are passed over
                    // and the search goes on.
                    if (n.equalsIgnoreCase(wanted)) {
                        int number = parseIntSafe(entry.getKey());
                        if (number > 0) {
                            // deleteKit sends its own request and reports the result itself.
                            deleteKit(number);   // prints "Kit #N deleted." on success
                            return;
                        }
                    }
                }
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cNo kit named \u00A7f'" + wanted + "'.");
            }));
    }

    /**
     * Deletes the player's saved kit with the given number.
     */
    public static void deleteKit(int kitNumber) {
        if (!MCBToolsMod.isPublicAccess()) return;
        if (kitNumber <= 0) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cInvalid kit number.");
            return;
        }
        String ign = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        MCBToolsMod.getApiClient().deleteKit(ign, clientId, kitNumber,
            (success, error) -> Minecraft.func_71410_x().func_152344_a(() -> {
                if (success) {
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7aKit \u00A7f#" + kitNumber + " \u00A7adeleted.");
                } else {
                    String msg = error != null ? error : "Unknown error";
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cCould not delete kit: \u00A7f" + msg);
                }
            }));
    }

    /**
     * Queues the items from a saved kit and starts buying them.
     */
    public static void useKit(int kitNumber) {
        if (!MCBToolsMod.isPublicAccess()) return;
        if (kitNumber <= 0) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cInvalid kit number.");
            return;
        }
        if (buying || loadingKit) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cA kit is already being bought. Wait for it to finish.");
            return;
        }
        // Set before the request and cleared first thing in the callback. While set, other kit
        // buys are refused and the tick handler won't end the run. If the callback never runs, it
        // stays set until disconnect.
        loadingKit = true;
        String ign = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        MCBToolsMod.getApiClient().getKits(ign, clientId, (success, error, kits) ->
            Minecraft.func_71410_x().func_152344_a(() -> {
                loadingKit = false;
                if (!success || kits == null) {
                    String msg = error != null ? error : "Unknown error";
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cCould not load kits: \u00A7f" + msg);
                    return;
                }
                // Saved kits are keyed by their number as a string, so kit 3 is looked up as "3".
                Map<String, Object> kitData = kits.get(String.valueOf(kitNumber));
                if (kitData == null) {
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cKit \u00A7f#" + kitNumber
                            + " \u00A7cnot found. Use \u00A7f/kit list \u00A7cto see your kits.");
                    return;
                }
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> itemsObj = (List<Map<String, Object>>) kitData.get("items");
                int added = appendKitItems(itemsObj);
                if (added == 0) {
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cThat kit has no valid items to buy.");
                    return;
                }
                // Started after the items are queued and before the cost is added; a fresh start
                // would otherwise wipe this kit's cost.
                ensureBuyingStarted();
                String nickname = kitData.get("name") == null ? "" : String.valueOf(kitData.get("name"));
                accumulateBuyReport(nickname.isEmpty() ? "Kit #" + kitNumber : "Kit '" + nickname + "'",
                        savedKitCost(itemsObj));
                // buyQueue.size() counts every queued command, not only this kit's.
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77Generating MCBTools kit "
                        + "\u00A7f#" + kitNumber + kitCostLabel(savedKitCost(itemsObj)) + " \u00A77("
                        + buyQueue.size() + " item(s))...");
            })
        );
    }

    /**
     * Queues a {@code /shop buy <itemId> <qty>} for an item registry name and
     * records its cost. Authorised users only.
     */
    public static boolean quickBuy(String itemName, int qty) {
        // Unlike kit buys, a quick buy is accepted while another run is going; it joins the
        // running queue.
        if (!MCBToolsMod.isAuthorised()) return false;
        if (itemName == null || itemName.isEmpty()) return false;
        int itemId = resolveItemId(itemName);
        if (itemId <= 0) return false;
        buyQueue.add("/shop buy " + itemId + " " + qty);
        // Started before the cost is added, so a fresh start doesn't clear this item's cost.
        ensureBuyingStarted();
        double unitCost = WorthOverlay.buyPriceOf(itemName);
        if (unitCost > 0) {
            // Example: a unit price of 2.5 with qty 4 reports 10.0.
            accumulateBuyReport("Quick buy: " + itemName, unitCost * qty);
        }
        return true;
    }

    /** Returns the id of the item with the given registry name, or {@code 0} if not found. */
    private static int resolveItemId(String name) {
        try {
            ResourceLocation loc = new ResourceLocation(name);
            Item item = Item.field_150901_e.func_82594_a(loc);
            if (item == null) return 0;
            return Item.func_150891_b(item);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Queues several quick-buys at once. Returns false (without queueing anything)
     * if not authorised, the input is invalid, a buy is already running, or an
     * item can't be resolved.
     */
    public static boolean quickBuyBundle(String[] itemNames, int[] counts) {
        if (!MCBToolsMod.isAuthorised()) return false;
        if (itemNames == null || counts == null || itemNames.length == 0
                || itemNames.length != counts.length) return false;
        if (buying || loadingKit) return false;
        // Resolve every item up front: if any is unknown, buy nothing.
        List<String> cmds = new ArrayList<>();
        for (int i = 0; i < itemNames.length; i++) {
            int itemId = resolveItemId(itemNames[i]);
            // Any unknown item or non-positive count rejects the whole bundle before the queue is
            // touched.
            if (itemId <= 0 || counts[i] <= 0) return false;
            cmds.add("/shop buy " + itemId + " " + counts[i]);
        }
        // The queue is replaced only after every item has resolved.
        buyQueue.clear();
        buyTickCounter = 0;
        sentCount = 0;
        buyQueue.addAll(cmds);
        ensureBuyingStarted();
        // Report each priced item of the bundle.
        for (int i = 0; i < itemNames.length; i++) {
            double unitCost = WorthOverlay.buyPriceOf(itemNames[i]);
            if (unitCost > 0) {
                accumulateBuyReport("Quick buy: " + itemNames[i], unitCost * counts[i]);
            }
        }
        return true;
    }

    /**
     * Discards cached default-kit command and item id mappings.
     */
    public static void clearDefaultKitCaches() {
        synchronized (defaultKitCommandsCache) { defaultKitCommandsCache.clear(); }
        synchronized (namedItemIdCache) { namedItemIdCache.clear(); }
    }

    /**
     * Buys a built-in default kit by name. Returns true if buying was started;
     * false if not authorised, not a default kit, a buy is already running, or
     * the kit's items could not be resolved.
     */
    public static boolean buyDefaultKit(String name) {
        if (!MCBToolsMod.isAuthorised()) return false;
        if (!KitCatalog.isKit(name)) return false;
        if (buying || loadingKit) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cA kit is already being bought. Wait for it to finish.");
            return false;
        }
        List<String> cmds = defaultKitCommands(name);
        if (cmds == null || cmds.isEmpty()) return false;
        buyQueue.clear();
        buyTickCounter = 0;
        sentCount = 0;
        buyQueue.addAll(cmds);
        // Only authorised callers get here. buying is set directly, so the public start delay is
        // not armed and the pending report is not reset.
        buying = true;
        return true;
    }

    private static List<String> defaultKitCommands(String name) {
        // The cache key is lower-cased, so "Tank" and "tank" share one entry. A kit that fails to
        // resolve is not cached and is resolved again on the next call.
        String cacheKey = name == null ? "" : name.toLowerCase();
        synchronized (defaultKitCommandsCache) {
            List<String> cached = defaultKitCommandsCache.get(cacheKey);
            // Callers get copies, so they can't change the cached list.
            if (cached != null) return new ArrayList<>(cached);
        }
        List<Object[]> items = KitCatalog.getKit(name);
        if (items == null) return null;
        List<String> cmds = new ArrayList<>();
        for (Object[] pair : items) {
            if (pair == null || pair.length < 2) continue;
            String itemName = String.valueOf(pair[0]);
            // A non-numeric qty counts as 1 and a missing meta as 0. The meta is used only to
            // match display names and is not part of the buy command.
            int qty = pair[1] instanceof Number ? ((Number) pair[1]).intValue() : 1;
            int declaredMeta = pair.length >= 3 && pair[2] instanceof Number
                    ? ((Number) pair[2]).intValue() : 0;
            int itemId = resolveNamedItemId(itemName, declaredMeta);
            if (itemId <= 0) {
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cCould not find \u00A7f" + itemName
                        + "\u00A7c - kit not bought.");
                // One unresolved item stops the whole kit, so a partial kit is never queued.
                return null;
            }
            cmds.add("/shop buy " + itemId + " " + qty);
        }
        synchronized (defaultKitCommandsCache) {
            defaultKitCommandsCache.put(cacheKey, cmds);
        }
        return new ArrayList<>(cmds);
    }


    /**
     * The total cost of a named default kit at the current prices. Items that
     * can't be resolved or have no price are skipped. Returns {@code -1} when
     * the kit isn't a known default kit. Prints nothing; safe to call from the
     * listing code.
     */
    public static double defaultKitCost(String name) {
        List<Object[]> items = KitCatalog.getKit(name);
        // -1 for an unknown kit. Both -1 and 0 make kitCostLabel print nothing.
        if (items == null) return -1;
        double total = 0;
        for (Object[] pair : items) {
            if (pair == null || pair.length < 2) continue;
            String itemName = String.valueOf(pair[0]);
            int qty = pair[1] instanceof Number ? ((Number) pair[1]).intValue() : 1;
            int meta = pair.length >= 3 && pair[2] instanceof Number
                    ? ((Number) pair[2]).intValue() : 0;
            // Resolve the kit's named item to its registry id + meta; an unresolvable
            // name is skipped, the rest of the kit still totals.
            int itemId = resolveNamedItemId(itemName, meta);
            if (itemId <= 0) continue;
            // Default kits are priced with the kit's meta; savedKitCost prices by registry name
            // alone.
            String key = WorthOverlay.registryNameOf(itemId);
            if (key == null) continue;
            double each = WorthOverlay.buyPriceOf(key, meta);
            if (each > 0) total += each * qty;   // skip priceless / free items
        }
        return total;
    }

    /**
     * The total cost of a SAVED (custom) kit at the current prices — the sum of
     * each stored item's buy price × quantity. Items without a price are skipped.
     * Returns {@code -1} for a null item list. Prints nothing.
     */
    public static double savedKitCost(List<Map<String, Object>> items) {
        // -1 for a null list, which kitCostLabel shows as nothing.
        if (items == null) return -1;
        double total = 0;
        for (Map<String, Object> item : items) {
            if (item == null) continue;
            Object idObj = item.get("id");
            Object qtyObj = item.get("qty");
            if (!(idObj instanceof Number) || !(qtyObj instanceof Number)) continue;
            int itemId = ((Number) idObj).intValue();
            // Quantities are truncated to int, so 64.0 becomes 64.
            int qty = ((Number) qtyObj).intValue();
            if (itemId <= 0 || qty <= 0) continue;
            String key = WorthOverlay.registryNameOf(itemId);
            if (key == null) continue;
            double each = WorthOverlay.buyPriceOf(key);
            if (each > 0) total += each * qty;   // skip priceless / free items
        }
        return total;
    }

    /**
     * A {@code " (cost $X)"} suffix for a kit line, or {@code ""} when the cost
     * is not positive. Shared by the default-kit and saved-kit chat listings.
     */
    public static String kitCostLabel(double cost) {
        return cost > 0 ? " (cost " + WorthOverlay.money(cost) + ")" : "";
    }

    /**
     * Converts a list of raw kit items into {@code /shop buy} commands and
     * appends them to the running buy queue. Each entry must hold
     * {@code id} and {@code qty} keys; both are decoded to {@code int}.
     *
     * @return the number of items appended, so callers can warn on empty kits.
     */
    private static int appendKitItems(List<Map<String, Object>> items) {
        if (items == null) return 0;
        int added = 0;
        for (Map<String, Object> item : items) {
            if (item == null) continue;
            Object idObj = item.get("id");
            Object qtyObj = item.get("qty");
            if (!(idObj instanceof Number) || !(qtyObj instanceof Number)) continue;
            int itemId = ((Number) idObj).intValue();
            int qty = ((Number) qtyObj).intValue();
            // Entries with a missing or non-numeric id or qty, or with values of 0 or less, are
            // skipped without a message. The returned count lets the caller report an empty kit.
            // Only id and qty go into the command; any stored meta is not used.
            if (itemId <= 0 || qty <= 0) continue;
            buyQueue.add("/shop buy " + itemId + " " + qty);
            added++;
        }
        return added;
    }

    /**
     * Appends already-generated {@code /shop buy} commands to the running queue.
     */
    private static void appendCommands(List<String> commands) {
        if (commands == null || commands.isEmpty()) return;
        buyQueue.addAll(commands);
        ensureBuyingStarted();
    }

    /** {@link #resolveNamedItemId(String, int)} with no expected metadata. */
    private static int resolveNamedItemId(String name) {
        return resolveNamedItemId(name, 0);
    }

    /**
     * Resolves a kit item NAME to a registry id, using the kit's metadata for
     * the item when matching display names. Memoized per name+meta.
     */
    private static int resolveNamedItemId(String name, int expectedMeta) {
        if (name == null) return 0;
        // Misses are cached as 0 too, so an unresolved name stays unresolved until
        // clearDefaultKitCaches. The key is trimmed but keeps its case, so "Steak|0" and "steak|0"
        // are separate entries. The registry scan runs while the lock is held.
        String key = name.trim() + "|" + expectedMeta;
        synchronized (namedItemIdCache) {
            Integer cached = namedItemIdCache.get(key);
            if (cached != null) return cached;
            int found = scanRegistryForName(name, expectedMeta);
            namedItemIdCache.put(key, found);
            return found;
        }
    }

    /** Single-arg scan (meta 0). */
    private static int scanRegistryForName(String name) {
        return scanRegistryForName(name, 0);
    }

    /**
     * Scans the item registry for an item matching the name (case-insensitive,
     * colour codes stripped), trying the name itself first and then its
     * friendly alias (with meta 0). Returns the matching id, or 0 if nothing
     * matches.
     */
    private static int scanRegistryForName(String name, int expectedMeta) {
        // Matching uses the colour-stripped, trimmed, lower-cased name, and aliases are looked up
        // in that same form.
        String want = RaidDetection.stripColourCodes(name).trim().toLowerCase();
        if (want.isEmpty()) return 0;

        int found = scanRegistry(want, expectedMeta);
        if (found > 0) return found;

        // Friendly aliases, where the default kit's name differs from the item's.
        String fixed = NAME_ALIASES.get(want);
        // Aliases always scan with meta 0, whatever meta the kit declared.
        return fixed != null ? scanRegistry(fixed, 0) : 0;
    }

    /** Full scan with meta 0. */
    private static int scanRegistry(String want) {
        return scanRegistry(want, 0);
    }

    /**
     * Scans the registry for the first item whose display name (for the given
     * metadata) or registry name matches {@code want} (lower-cased). The
     * registry name matches as the full key, as its path, or as its path with
     * spaces in {@code want} read as underscores.
     */
    private static int scanRegistry(String want, int meta) {
        try {
            // The first item in registry order that matches wins. For each item the display name
            // is tried before the registry names.
            for (Object obj : Item.field_150901_e) {
                if (!(obj instanceof Item)) continue;
                Item item = (Item) obj;
                int id = Item.func_150891_b(item);
                if (id <= 0) continue;
                // Display-name match (exact, case-insensitive, stripped codes).
                try {
                    ItemStack test = new ItemStack(item, 1, meta);
                    String dn = RaidDetection.stripColourCodes(test.func_82833_r()).trim().toLowerCase();
                    if (dn.equals(want)) return id;
                } catch (Throwable ignored) {}
                // Registry-name match.
                try {
                    ResourceLocation loc = Item.field_150901_e.func_177774_c(item);
                    if (loc == null) continue;
                    if (loc.toString().equalsIgnoreCase(want)) return id;
                    String path = loc.func_110623_a();
                    if (path != null) {
                        if (path.equalsIgnoreCase(want)) return id;
                        // For example, want "cooked beef" matches a path "cooked_beef".
                        if (path.equalsIgnoreCase(want.replace(' ', '_'))) return id;
                    }
                } catch (Throwable ignored) {}
            }
            return 0;
        } catch (Throwable e) {
            // Name resolution is best-effort (kits may use modded names).
            return 0;
        }
    }

    /**
     * Queues every item of a kit by NAME. Checks the player's SAVED kits
     * first (by their custom name) and falls back to a default kit name only if no
     * saved kit uses {@code name}. Used by {@code /kit <name>}.
     */
    public static void useNamedKit(String name) {
        if (!MCBToolsMod.isPublicAccess()) return;
        if (name == null || name.trim().isEmpty()) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cUsage: \u00A7f/kit <name>");
            return;
        }
        if (buying || loadingKit) {
            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cA kit is already being bought. Wait for it to finish.");
            return;
        }
        final String wanted = name.trim();
        loadingKit = true;
        String ign = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        MCBToolsMod.getApiClient().getKits(ign, clientId, (success, error, kits) ->
            Minecraft.func_71410_x().func_152344_a(() -> {
                loadingKit = false;
                if (!success || kits == null) {
                    String msg = error != null ? error : "Unknown error";
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cCould not load kits: \u00A7f" + msg);
                    return;
                }
                // 1) A SAVED (custom) kit with this name wins.
                for (Map.Entry<String, Map<String, Object>> entry : kits.entrySet()) {
                    Map<String, Object> kitData = entry.getValue();
                    // The first saved kit whose name matches, ignoring case, is used even when a
                    // default kit has the same name. startCreate refuses default-kit names only
                    // for authorised users.
                    String n = kitData.get("name") == null ? "" : String.valueOf(kitData.get("name"));
                    if (n.equalsIgnoreCase(wanted)) {
                        @SuppressWarnings("unchecked")
                        List<Map<String, Object>> items =
                                (List<Map<String, Object>>) kitData.get("items");
                        int added = appendKitItems(items);
                        if (added == 0) {
                            sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cThat kit has no valid items to buy.");
                            return;
                        }
                        ensureBuyingStarted();
                        accumulateBuyReport("Kit '" + wanted + "'", savedKitCost(items));
                        sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77Buying kit "
                                + "\u00A7f'" + wanted + "'\u00A77 (" + buyQueue.size() + " item(s))...");
                        return;
                    }
                }
                // 2) Otherwise a default kit name.
                if (MCBToolsMod.isAuthorised() && KitCatalog.isKit(wanted)) {
                    List<String> cmds = defaultKitCommands(wanted);
                    if (cmds == null || cmds.isEmpty()) return;
                    // appendCommands starts the run before the cost is added below, so the cost is
                    // kept.
                    appendCommands(cmds);
                    accumulateBuyReport("Kit '" + wanted + "'", defaultKitCost(wanted));
                    sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A77Generating MCBTools kit "
                            + "\u00A7f" + wanted + kitCostLabel(defaultKitCost(wanted)) + "\u00A77...");
                    return;
                }
                sendChat("\u00A73[\u00A7bMCBTools\u00A73] \u00A7cNo kit named \u00A7f'" + wanted
                        + "'\u00A7c. Use \u00A7f/kit list \u00A7cto see your kits, or "
                        + "\u00A7f/kit create <name>\u00A7c to make one.");
            })
        );
    }

    private static int parseIntSafe(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }

    /* ============ FLANSMOD GUN ATTACHMENTS ============ */

    /**
     * True if this item is a FlansMod gun ({@code ItemGun}). Detected by class
     * name so the mod still loads (no hard compile-time dependency) without
     * FlansMod — it simply finds nothing.
     */
    private static boolean isFlanGun(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return false;
        try {
            // The class is cached once found; while the lookup fails it is retried on each call.
            if (itemGunClass == null) itemGunClass = Class.forName("com.flansmod.common.guns.ItemGun");
            return itemGunClass.isInstance(stack.func_77973_b());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The attachments currently fitted to this Flans gun, via the GunType's
     * {@code getCurrentAttachments}. Returns {@code null} if the stack is
     * not a gun or the attachments can't be read.
     */
    private static List<?> gunAttachments(ItemStack stack) {
        if (!isFlanGun(stack)) return null;
        ensureGunReflection();
        try {
            if (getCurrentAttachmentsMethod == null || getTypeMethod == null) return null;
            Object gunType = getTypeMethod.invoke(stack.func_77973_b());
            if (gunType == null) return null;
            Object attachments = getCurrentAttachmentsMethod.invoke(gunType, stack.func_77946_l());
            return (attachments instanceof List) ? (List<?>) attachments : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Lazily resolves the FlansMod reflection handles (safe no-op if absent). */
    private static void ensureGunReflection() {
        try {
            if (itemGunClass == null) itemGunClass = Class.forName("com.flansmod.common.guns.ItemGun");
        } catch (Throwable t) { return; } // no FlansMod -> abort silently
        // Each handle is resolved in its own try and only while still null. One missing member
        // doesn't block the others, and handles already found are kept.
        try {
            if (gunTypeClass == null) gunTypeClass = Class.forName("com.flansmod.common.guns.GunType");
        } catch (Throwable ignored) {}
        try {
            if (itemAttachmentClass == null) itemAttachmentClass = Class.forName("com.flansmod.common.guns.ItemAttachment");
        } catch (Throwable ignored) {}
        try {
            if (getTypeMethod == null) getTypeMethod = itemGunClass.getMethod("GetType");
        } catch (Throwable ignored) {}
        try {
            if (getCurrentAttachmentsMethod == null && gunTypeClass != null) {
                getCurrentAttachmentsMethod = gunTypeClass.getMethod("getCurrentAttachments", ItemStack.class);
            }
        } catch (Throwable ignored) {}
        try {
            if (attachmentNameField == null) {
                Class<?> attType = Class.forName("com.flansmod.common.guns.AttachmentType");
                attachmentNameField = findPublicField(attType, "name");
            }
        } catch (Throwable ignored) {}
        try {
            if (itemAttachmentTypeField == null && itemAttachmentClass != null) {
                itemAttachmentTypeField = findPublicField(itemAttachmentClass, "type");
            }
        } catch (Throwable ignored) {}
    }

    /** The name of a FlansMod {@code AttachmentType}, or null if unreadable. */
    private static String attachmentName(Object attachmentType) {
        try {
            if (attachmentNameField == null) return null;
            Object n = attachmentNameField.get(attachmentType);
            return n == null ? null : String.valueOf(n);
        } catch (Throwable t) { return null; }
    }

    /**
     * The registry id of the attachment item that fits a FlansMod
     * {@code AttachmentType}. Match the attachment type name to the registered
     * items.
     *
     * @return the matching attachment item id, or 0 if none/unreadable.
     */
    private static int attachmentItemId(Object attachmentType) {
        try {
            if (itemAttachmentClass == null || itemAttachmentTypeField == null) return 0;
            String want = attachmentName(attachmentType);
            if (want == null) return 0;
            for (Object obj : Item.field_150901_e) {
                // The whole registry is scanned once per attachment. The first ItemAttachment
                // whose type name matches, ignoring case, gives the id.
                if (obj == null || !itemAttachmentClass.isInstance(obj)) continue;
                Object iAtt = itemAttachmentTypeField.get(obj);   // ItemAttachment.type
                String name = attachmentName(iAtt);
                if (name != null && want.equalsIgnoreCase(name)) return Item.func_150891_b((Item) obj);
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    /** Finds a public field by name, walking up the class hierarchy. */
    private static Field findPublicField(Class<?> type, String name) {
        Class<?> c = type;
        while (c != null) {
            try {
                Field f = c.getField(name);
                if (f != null) return f;
            } catch (Exception ignored) {}
            c = c.getSuperclass();
        }
        return null;
    }

    private static void sendChat(String message) {
        Minecraft mc = Minecraft.func_71410_x();
        // Messages are dropped when field_71439_g is null.
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(message));
        }
    }
}

package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerWorkbench;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bulk material compaction: with a vanilla crafting table open, raw ingots, redstone,
 * coal, diamonds, emeralds and wheat in the inventory are crafted into their 9-blocks.
 *
 * How it works:
 *   - Each round fills a LOAD of at most 64 blocks worth of recipe input (loadBlocks
 *     items into each of the 9 grid slots), then shift-clicks the result until the load
 *     is used up. The number of blocks crafted is read from how much the grid shrank.
 *   - Before the first plan the full container content must stay unchanged for a few
 *     ticks, so planning uses synced data.
 *   - If material lies on the floor nearby, the run waits for it to be picked up.
 *
 * Only runs on player request with a crafting table open.
 */
@SideOnly(Side.CLIENT)
public class BlockCrafter {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    // ContainerWorkbench slot layout:
    // result slot 0, 3x3 grid 1-9, player inventory 10-36, hotbar 37-45.
    private static final int GRID_START = 1;
    private static final int GRID_END   = 9;
    private static final int PLAYER_START = 10;
    private static final int PLAYER_END   = 45;

    /** source item -> compacted block (9 sources make one block). */
    private static final Map<String, String> BLOCK_RECIPES = new LinkedHashMap<String, String>();
    static {
        BLOCK_RECIPES.put("minecraft:iron_ingot", "minecraft:iron_block");
        BLOCK_RECIPES.put("minecraft:gold_ingot", "minecraft:gold_block");
        BLOCK_RECIPES.put("minecraft:redstone",   "minecraft:redstone_block");
        BLOCK_RECIPES.put("minecraft:coal",       "minecraft:coal_block");
        BLOCK_RECIPES.put("minecraft:diamond",    "minecraft:diamond_block");
        BLOCK_RECIPES.put("minecraft:emerald",    "minecraft:emerald_block");
        BLOCK_RECIPES.put("minecraft:wheat",      "minecraft:hay_block");
    }

    private static final int IDLE = 0, SETTLE = 1, RUN = 2;

    private static int state = IDLE;
    private static int windowId = -1;
    private static int ticks = 0;

    // SETTLE: wait until the container content hash stays identical for a few client
    // ticks before the first plan is computed.
    private static String lastHash = null;
    private static int settle = 0;

    // RUN state
    private static int phase = 0;          // 0 clear, 1 plan load, 2 fill grid, 3 crafting, 4 waiting for floor material
    private static int currentSlot = -1;   // slot the cursor's source stack came from (put-back + parking)
    private static int blocksCrafted = 0;
    private static String curMat = null;   // material of the current load
    private static int loadBlocks = 0;     // blocks craftable this load (<=64): items per grid slot
    private static int fillSlot = GRID_START;
    private static int fillNeed = 0;       // items still to place into the current grid slot
    private static int craftLeft = 0;      // blocks still to craft in this load

    private static int fullLoads = 0, lastLoad = 0;     // stats for the done message
    private static int roomFails = 0;
    private static final int MAX_ROOM_FAILS = 5;

    // Phase 4: craftable material lies on the floor nearby; wait for it to be picked up.
    private static final int WAIT_TICKS_MAX = 200;   // ~10s before we give up
    private static final double NEARBY_RADIUS = 3.0; // "material still on the floor here" probe
    private static int waitTicks = 0;                // phase-4 tick counter
    private static int waitResume = 1;               // phase to resume once a source arrives
    private static final int WAIT = 4;

    public static boolean isActive() {
        return state != IDLE;
    }

    public static void startCraft() {
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }
        if (state != IDLE) {
            LOGGER.info("Craft blocks: already running");
            return;
        }
        Container cont = mc.field_71439_g.field_71070_bA;
        if (!(cont instanceof ContainerWorkbench)) {
            sendChat(mc, "\u00a73[\u00a7bMCBTools\u00a73] \u00a7cOpen a crafting table first\u00a78.");
            return;
        }
        if (mc.field_71439_g.field_71071_by.func_70445_o() != null) {
            sendChat(mc, "\u00a73[\u00a7bMCBTools\u00a73] \u00a7cEmpty your cursor first\u00a78.");
            return;
        }
        windowId = cont.field_75152_c;
        state = SETTLE;
        lastHash = null;
        settle = 0;
        ticks = 0;
        LOGGER.info("Craft blocks requested (waiting for container sync)");
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (state == IDLE) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71439_g.field_71070_bA == null) {
            LOGGER.info("Craft blocks cancelled: crafting table closed");
            cancel(mc);
            return;
        }
        Container cont = mc.field_71439_g.field_71070_bA;
        if (!(cont instanceof ContainerWorkbench) || cont.field_75152_c != windowId) {
            LOGGER.info("Craft blocks cancelled: window changed");
            cancel(mc);
            return;
        }
        // Counts every tick from the request, SETTLE included. 1200 client ticks at 20 per second
        // is the 60 seconds in the message.
        if (++ticks > 1200) {
            LOGGER.warn("Craft blocks timed out after 60 seconds");
            finish(mc, "timed out");
            return;
        }

        if (state == SETTLE) {
            String h = contentHash(cont);
            if (h.equals(lastHash)) {
                // A changed hash resets the count, so any sync update during SETTLE restarts the
                // wait.
                if (settle < 3) settle++;
            } else {
                lastHash = h;
                settle = 0;
            }
            // Needs two repeated hashes in a row, so the content must stay the same for at least
            // three ticks. For example, tick 1 stores A, tick 2 sees A (1), tick 3 sees A (2) and
            // starts. Capping at 3 keeps the counter bounded.
            if (settle < 2) return;                           // content still changing
            if (mc.field_71439_g.field_71071_by.func_70445_o() != null) {   // the run needs a clean cursor
                finish(mc, "cursor not empty");
                return;
            }
            state = RUN;                                      // settled -> plan the first load against this data
            phase = 0;
            currentSlot = -1;
            blocksCrafted = 0;
            curMat = null;
            loadBlocks = 0;
            fillSlot = GRID_START;
            fillNeed = 0;
            craftLeft = 0;
            fullLoads = 0;
            lastLoad = 0;
            roomFails = 0;
            waitTicks = 0;
            waitResume = 1;
            LOGGER.info("Craft blocks started");
            return;
        }

        // A stack left on the cursor would block the following clicks: park it in a free slot.
        if (mc.field_71439_g.field_71071_by.func_70445_o() != null) {
            // Done before the WAIT check and before step, so phase 2's empty-hand test sees the
            // real state.
            parkCursor(mc, cont);
        }

        // Phase 4: nothing to do until floor material has been picked up.
        if (state == RUN && phase == WAIT) {
            waitTicks++;
            // Any material in slots 10-45 resumes the run, even if it is less than 9 items. The
            // resumed phase decides what to do with it.
            if (inventoryHasCraftable(cont)) {
                waitTicks = 0;                                // source arrived -> resume where we left off
                phase = waitResume;
            } else if (!nearbyCraftableMaterial(mc)) {
                // Nothing left on the floor nearby: give back the grid and stop.
                returnGridToInventory(mc, cont);
                finish(mc, "no floor material in range");
                return;
            } else {
                // Material still on the floor nearby: keep freeing room so it can be picked up.
                if (waitTicks % 10 == 0) makeRoom(mc, cont);
                // The wait gives up after WAIT_TICKS_MAX ticks in phase 4 even while material is
                // still in range. The grid is handed back first.
                if (waitTicks > WAIT_TICKS_MAX) {
                    returnGridToInventory(mc, cont);
                    finish(mc, "gave up waiting for floor material to be picked up");
                    return;
                }
            }
            return;
        }

        // Up to 40 actions per tick.
        for (int n = 0; n < 40; n++) {
            // A true result means the run is over, either because a planned finish is due or
            // because step already stopped the run.
            if (step(mc, cont)) {
                if (state != IDLE) finish(mc, null);
                return;
            }
            if (state == IDLE) return; // a click could not be delivered; cancel() already ran
        }
        // Park whatever is still on the cursor so the next tick starts with it empty.
        parkCursor(mc, cont);
    }

    /** One crafting action per call. Returns true when the run is over. */
    private static boolean step(Minecraft mc, Container cont) {
        // Phases: 0 clear, 1 plan, 2 fill, 3 craft, 4 wait. Each call makes at most one click, or
        // one click plus a put-back.
        int size, res, i;

        switch (phase) {
            case 0:
                // clear first: result slot, then any stray grid items, back into the inventory
                if (cont.func_75139_a(0).func_75211_c() != null) {
                    if (!click(mc, cont, 0, 0, 1)) return true; // shift+click the result
                    if (cont.func_75139_a(0).func_75211_c() != null) {
                        // no room in the inventory: drop a stack to free a slot
                        if (makeRoom(mc, cont)) { roomFails = 0; return false; }
                        // The sixth failure in a row stops the run. A successful drop resets the
                        // count, so the retry happens on the next step.
                        if (++roomFails > MAX_ROOM_FAILS) {
                            finish(mc, "inventory full (result can't be moved)");
                            return true;
                        }
                    }
                    return false;
                }
                // The grid is cleared one slot per step, so each click gets its own room check
                // before the next one.
                for (i = GRID_START; i <= GRID_END; i++) {
                    if (cont.func_75139_a(i).func_75211_c() != null) {
                        if (!click(mc, cont, i, 0, 1)) return true; // shift+click grid items back
                        if (cont.func_75139_a(i).func_75211_c() != null) {
                            if (makeRoom(mc, cont)) { roomFails = 0; return false; } // retry once room exists
                            if (++roomFails > MAX_ROOM_FAILS) {
                                finish(mc, "inventory full (grid items can't be moved)");
                                return true;
                            }
                        }
                        return false;
                    }
                }
                phase = 1;
                return false;

            case 1:
                // plan the next load from the current container snapshot: the material with
                // the most items that still forms at least one block.
                if (!planLoad(cont)) {
                    // No 9+ group right now, but craftable material lies on the floor nearby:
                    // wait for it to be picked up instead of finishing.
                    if (nearbyCraftableMaterial(mc)) {
                        // Resuming at 1 plans a new load from the picked-up material. Nothing is
                        // half-filled at this point.
                        waitResume = 1;
                        phase = WAIT;
                        waitTicks = 0;
                        return false;
                    }
                    return true; // no 9+ group and nothing nearby - done
                }
                phase = 2;
                fillSlot = GRID_START;
                fillNeed = loadBlocks;
                return false;

            case 2:
                // fill each of the 9 grid slots with loadBlocks items
                if (fillSlot > GRID_END) {
                    phase = 3;
                    craftLeft = loadBlocks;
                    return false;
                }
                // Slot 9 done means phase 3 starts with craftLeft equal to loadBlocks, since each
                // of the 9 slots holds one item per block.
                if (fillNeed <= 0) {
                    fillSlot++;
                    fillNeed = loadBlocks; // loadBlocks stays constant through the whole fill phase
                    if (fillSlot > GRID_END) { phase = 3; craftLeft = loadBlocks; }
                    return false;
                }
                // An empty hand means a new source is needed. A held stack is always the one taken
                // from currentSlot.
                ItemStack held = mc.field_71439_g.field_71071_by.func_70445_o();
                if (held == null) {
                    // hand is empty -> take the next source and remember where it came from
                    int src = findSourceSlot(cont, fillNeed);
                    // The fill resumes at the same fillSlot and fillNeed after waiting, because
                    // WAIT keeps both.
                    if (src < 0) {
                        // Out of material in the inventory; if some lies on the floor nearby,
                        // wait for it to be picked up, otherwise stop.
                        if (nearbyCraftableMaterial(mc)) {
                            waitResume = 2;   // resume filling the grid
                            phase = WAIT;
                            waitTicks = 0;
                            return false;
                        }
                        finish(mc, "ran out of material while filling");
                        return true;
                    }
                    if (!click(mc, cont, src, 0, 0)) return true;
                    currentSlot = src;
                    return false;
                }
                int sz = held.field_77994_a;
                // The whole stack fits, so one click lands it and the cursor ends up empty.
                if (sz <= fillNeed) {
                    if (!click(mc, cont, fillSlot, 0, 0)) return true;   // whole stack into the slot
                    fillNeed -= sz;
                    return false;
                }
                // stack is bigger than what this slot still needs -> place a single item
                if (!click(mc, cont, fillSlot, 1, 0)) return true;       // right-click = place 1
                fillNeed -= 1;
                // Leaving the remainder on the cursor would make the next empty-hand check fail.
                // The fill would then keep pushing this stack into the next slot instead of
                // choosing a fresh source.
                if (fillNeed == 0 && mc.field_71439_g.field_71071_by.func_70445_o() != null) {
                    // slot is full and a remainder is still on the cursor: put it back at its source
                    if (!click(mc, cont, currentSlot, 0, 0)) return true;
                }
                return false;

            // Only reached after an earlier step in the same tick switched to WAIT. The rest of
            // that tick's 40 actions then do nothing, and onTick takes over the wait from the next
            // tick.
            case WAIT:
                return false;

            default: // phase 3 - grid full: shift-click the result
                // loadBlocks is replanned from the inventory as it is now, not from leftovers of
                // the previous plan.
                if (craftLeft <= 0) { phase = 1; return false; }   // load done -> next group
                // Grid size is read before the click so the shrink can be measured right after it.
                size = gridTotal(cont);
                if (size <= 0) {
                    finish(mc, "grid unexpectedly empty during craft");
                    return true;
                }
                if (!click(mc, cont, 0, 0, 1)) return true; // shift+click the result
                // blocks crafted = grid items consumed / 9
                res = (size - gridTotal(cont)) / 9;
                // Zero means the grid did not shrink. This is treated as a full inventory, not as
                // the end of the load.
                if (res <= 0) {
                    // nothing came out: the inventory has no room for the result -> free a slot
                    if (makeRoom(mc, cont)) { roomFails = 0; return false; }
                    if (++roomFails > MAX_ROOM_FAILS) {
                        // no room can be made: give the grid back and stop
                        returnGridToInventory(mc, cont);
                        finish(mc, "inventory full - nothing left to drop");
                        return true;
                    }
                    return false;
                }
                // Any successful craft resets the failure count, so MAX_ROOM_FAILS limits
                // consecutive failures only.
                roomFails = 0;
                blocksCrafted += res;
                craftLeft -= res;
                return false;
        }
    }

    // ---- cursor handling and planning ----------------------------------------------

    /**
     * Park a stuck cursor item: into its source slot if that is empty, otherwise into the
     * first empty inventory slot (window slots 10-45).
     */
    private static void parkCursor(Minecraft mc, Container cont) {
        if (mc.field_71439_g.field_71071_by.func_70445_o() == null) return;
        try {
            // Only inventory slots are used for parking. A source outside 10-45 falls through to
            // the first empty slot.
            if (currentSlot >= PLAYER_START && currentSlot <= PLAYER_END
                    && cont.func_75139_a(currentSlot).func_75211_c() == null) {
                mc.field_71442_b.func_78753_a(cont.field_75152_c, currentSlot, 0, 0, mc.field_71439_g);
                return;
            }
            // The bound on the slot list keeps i within the container when it has fewer than 46
            // slots.
            for (int i = PLAYER_START; i <= PLAYER_END && i < cont.field_75151_b.size(); i++) {
                if (cont.func_75139_a(i).func_75211_c() == null) {
                    mc.field_71442_b.func_78753_a(cont.field_75152_c, i, 0, 0, mc.field_71439_g);
                    return;
                }
            }
        } catch (Exception ignored) {
            // the next tick retries
        }
    }

    /**
     * Pick the material for this load from the inventory: the one with the most items that
     * still forms at least one full 9-block, and set `loadBlocks` = min(64, count/9) - the
     * items to load per grid slot. Capping the load at 64 keeps each grid slot within one stack.
     */
    private static boolean planLoad(Container cont) {
        // Insertion order follows slot order. This decides ties in the best-material choice below.
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (int i = PLAYER_START; i <= PLAYER_END && i < cont.field_75151_b.size(); i++) {
            ItemStack s = cont.func_75139_a(i).func_75211_c();
            if (s == null || !isMaterial(s)) continue;
            String key = regName(s);
            if (key == null) continue;
            Integer prev = counts.get(key);
            counts.put(key, (prev == null ? 0 : prev) + s.field_77994_a);
        }
        String best = null;
        int bestCount = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            int c = e.getValue();
            // Materials under 9 items never win. On equal counts the material met first in slot
            // order stays, because of the strict >.
            if (c >= 9 && c > bestCount) { best = e.getKey(); bestCount = c; }
        }
        if (best == null) return false;
        curMat = best;
        // For example, 700 iron ingots give 77, capped to a 64-block load. The next plan sees the
        // 124 left and makes a 13-block load.
        loadBlocks = Math.min(64, bestCount / 9);   // <=64 items of this material per grid slot
        // Only the most recent load below 64 is kept for the done message, and a 64 load never
        // sets lastLoad.
        if (loadBlocks == 64) fullLoads++; else lastLoad = loadBlocks;
        return true;
    }

    /**
     * Find a source stack of the current material:
     * prefer the largest stack <= `need` (a single click lands the whole stack),
     * else the largest stack at all (fill takes `need`, leftovers return to source).
     */
    private static int findSourceSlot(Container cont, int need) {
        int bestFit = -1, bestFitSize = 0, anyBig = -1, anyBigSize = 0;
        for (int i = PLAYER_START; i <= PLAYER_END && i < cont.field_75151_b.size(); i++) {
            ItemStack s = cont.func_75139_a(i).func_75211_c();
            if (s != null && isMaterial(s) && curMat.equals(regName(s))) {   // damage 0 only: charcoal is coal:1
                int sz = s.field_77994_a;
                // For example, with need 24 and stacks of 64 and 20, the 20 is picked and lands in
                // one click. With need 4 and only a 64 left, the 64 is picked, placed one item at
                // a time, and 60 go back to currentSlot.
                if (sz <= need && sz > bestFitSize) { bestFit = i; bestFitSize = sz; }
                if (sz > anyBigSize) { anyBig = i; anyBigSize = sz; }
            }
        }
        // -1 only when no stack of curMat is left in slots 10-45.
        return bestFit >= 0 ? bestFit : anyBig;
    }

    private static int gridTotal(Container cont) {
        int t = 0;
        for (int i = GRID_START; i <= GRID_END; i++) {
            ItemStack s = cont.func_75139_a(i).func_75211_c();
            if (s != null) t += s.field_77994_a;
        }
        return t;
    }

    /** Shift-click every occupied grid slot back into the inventory. */
    private static void returnGridToInventory(Minecraft mc, Container cont) {
        for (int i = GRID_START; i <= GRID_END; i++) {
            if (cont.func_75139_a(i).func_75211_c() != null) {
                click(mc, cont, i, 0, 1);
            }
        }
    }

    // ---- item classification ---------------------------------------------------------

    /** Craftable source: the raw material of a BLOCK_RECIPES entry with damage value 0. */
    private static boolean isMaterial(ItemStack s) {
        if (s == null || s.func_77973_b() == null) return false;
        // A stack with a non-zero damage value is never counted, never used as a source and never
        // taken as floor material.
        if (s.func_77952_i() != 0) return false;   // damage/metadata must be 0
        String k = regName(s);
        if (k == null) return false;
        return BLOCK_RECIPES.containsKey(k);
    }

    private static String regName(ItemStack s) {
        try {
            // Any failure here gives null. All callers then skip the stack.
            ResourceLocation rl = Item.field_150901_e.func_177774_c(s.func_77973_b());
            return rl == null ? null : rl.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Is craftable material lying on the ground (EntityItems) near the player? */
    private static boolean nearbyCraftableMaterial(Minecraft mc) {
        if (mc.field_71441_e == null || mc.field_71439_g == null) return false;
        try {
            // The search box is the player's box widened by NEARBY_RADIUS on both horizontal axes
            // and by 1.5 on the vertical one.
            AxisAlignedBB box = mc.field_71439_g.func_174813_aQ().func_72314_b(NEARBY_RADIUS, 1.5D, NEARBY_RADIUS);
            for (Object o : mc.field_71441_e.func_72872_a(EntityItem.class, box)) {
                if (o instanceof EntityItem && isMaterial(((EntityItem) o).func_92059_d())) return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean isBlock(ItemStack s) {
        String k = regName(s);
        return k != null && BLOCK_RECIPES.containsValue(k);
    }

    /** Craftable source exists anywhere in the inventory (phase-4 resume check). */
    private static boolean inventoryHasCraftable(Container cont) {
        for (int i = PLAYER_START; i <= PLAYER_END && i < cont.field_75151_b.size(); i++) {
            ItemStack s = cont.func_75139_a(i).func_75211_c();
            if (s != null && isMaterial(s)) return true;
        }
        return false;
    }

    /**
     * Free an inventory slot by dropping the smallest stack (whole-stack drop click).
     * Compacted blocks are never dropped.
     */
    private static boolean makeRoom(Minecraft mc, Container cont) {
        // Two passes: craftable materials first, then any other item.
        for (int pass = 0; pass < 2; pass++) {
            // Smallest stack first, so each freed slot costs the fewest items.
            int best = -1, bestSize = Integer.MAX_VALUE;
            for (int i = PLAYER_START; i <= PLAYER_END && i < cont.field_75151_b.size(); i++) {
                ItemStack s = cont.func_75139_a(i).func_75211_c();
                // Compacted blocks are skipped in both passes, so the run's output is never
                // dropped.
                if (s == null || s.func_77973_b() == null || s.field_77994_a <= 0 || isBlock(s)) continue;
                boolean mat = isMaterial(s);
                // Material stacks go first, then everything else.
                if (pass == 0 && !mat) continue;
                if (pass == 1 && mat) continue;
                if (s.field_77994_a < bestSize) { best = i; bestSize = s.field_77994_a; }
            }
            if (best >= 0) {
                try {
                    // Button 1 with mode 4 is the whole-stack drop. Dropped material can land in
                    // range, which keeps phase 4 waiting for it.
                    mc.field_71442_b.func_78753_a(cont.field_75152_c, best, 1, 4, mc.field_71439_g);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /** Send a window click; on failure log it and stop the run. */
    private static boolean click(Minecraft mc, Container cont, int windowSlot, int mouseButton, int mode) {
        try {
            mc.field_71442_b.func_78753_a(cont.field_75152_c, windowSlot, mouseButton, mode, mc.field_71439_g);
            return true;
        } catch (Exception e) {
            LOGGER.warn("Craft blocks aborted: click failed on slot {}: {}", windowSlot, e.getMessage());
            finish(mc, "click failed");
            return false;
        }
    }

    // ---- container snapshot (cheap fingerprint) --------------------------------------

    private static String contentHash(Container cont) {
        // One character per empty slot, and item, damage and size for each filled slot.
        StringBuilder sb = new StringBuilder(cont.field_75151_b.size() * 8);
        for (int i = 0; i < cont.field_75151_b.size(); i++) {
            ItemStack s = cont.func_75139_a(i).func_75211_c();
            if (s == null || s.func_77973_b() == null) {
                sb.append('.');
            } else {
                // The identity hash only has to tell items apart within this run. The fingerprint
                // is compared only with the previous tick's value.
                sb.append(System.identityHashCode(s.func_77973_b())).append('#')
                  .append(s.func_77952_i()).append('@').append(s.field_77994_a).append(';');
            }
        }
        return sb.toString();
    }

    private static void finish(Minecraft mc, String problem) {
        // The message is built before cancel, which zeroes blocksCrafted and the load stats.
        if (mc.field_71439_g != null) {
            if (problem != null) {
                sendChat(mc, "\u00a73[\u00a7bMCBTools\u00a73] \u00a7cCraft blocks stopped\u00a78: " + problem + "\u00a78.");
            } else if (blocksCrafted > 0) {
                String detail = "";
                if (fullLoads > 0 && lastLoad > 0) detail = " \u00a77(" + fullLoads + " x 64-block loads + " + lastLoad + " final)\u00a78.";
                else if (fullLoads > 0) detail = " \u00a77(" + fullLoads + " x 64-block loads)\u00a78.";
                sendChat(mc, "\u00a73[\u00a7bMCBTools\u00a73] \u00a7eCraft blocks done\u00a78: \u00a7f"
                        + blocksCrafted + (blocksCrafted == 1 ? " \u00a77block crafted\u00a78." : " \u00a77blocks crafted\u00a78.") + detail);
            } else {
                sendChat(mc, "\u00a73[\u00a7bMCBTools\u00a73] \u00a77Nothing to compact\u00a78: no materials with 9+ for a block recipe.");
            }
        }
        // Every end of a run passes through cancel. State, cursor and counters are reset in one
        // place.
        cancel(mc);
    }

    /** Put any item still held on the cursor back into a slot, then reset all run state. */
    private static void cancel(Minecraft mc) {
        // The cursor is cleared while currentSlot and windowId still hold their run values.
        returnCursorItems(mc);
        state = IDLE;
        windowId = -1;
        lastHash = null;
        settle = 0;
        phase = 0;
        currentSlot = -1;
        blocksCrafted = 0;
        curMat = null;
        loadBlocks = 0;
        fillSlot = GRID_START;
        fillNeed = 0;
        craftLeft = 0;
        fullLoads = 0;
        lastLoad = 0;
        roomFails = 0;
        waitTicks = 0;
        waitResume = 1;
    }

    /** Cursor-clear: source slot, then an empty inventory slot, then an empty grid slot. */
    private static void returnCursorItems(Minecraft mc) {
        if (mc == null || mc.field_71439_g == null) return;
        if (mc.field_71439_g.field_71071_by.func_70445_o() == null) return;
        Container cont = mc.field_71439_g.field_71070_bA;
        // Slot indices only mean something in the window the run used, so the source slot is tried
        // only there.
        if (cont != null && cont.field_75152_c == windowId) {
            try {
                // 1. back into the slot it came from, if that is empty
                if (currentSlot >= 0 && currentSlot < cont.field_75151_b.size()
                        && cont.func_75139_a(currentSlot).func_75211_c() == null) {
                    mc.field_71442_b.func_78753_a(cont.field_75152_c, currentSlot, 0, 0, mc.field_71439_g);
                    return;
                }
            } catch (Exception ignored) {}
        }
        // Fallbacks work in any open container. The grid is used last and only in a crafting
        // table.
        if (cont != null) {
            try {
                for (int i = PLAYER_START; i <= PLAYER_END && i < cont.field_75151_b.size(); i++) {
                    if (cont.func_75139_a(i).func_75211_c() == null) {
                        mc.field_71442_b.func_78753_a(cont.field_75152_c, i, 0, 0, mc.field_71439_g);
                        return;
                    }
                }
                // nowhere but the crafting grid
                if (cont instanceof ContainerWorkbench) {
                    for (int i = GRID_START; i <= GRID_END; i++) {
                        if (cont.func_75139_a(i).func_75211_c() == null) {
                            mc.field_71442_b.func_78753_a(cont.field_75152_c, i, 0, 0, mc.field_71439_g);
                            return;
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    private static void sendChat(Minecraft mc, String msg) {
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(msg));
        }
    }
}

package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.item.Item;
import net.minecraft.item.ItemFood;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reorders the open chest with ordinary left-click packets (single-item right-clicks where a
 * target stack is capped below the max stack size).
 *
 * {@link #startSort} only marks a sort as pending. The client tick then waits
 * for the chest contents to stop changing, builds the target layout, plans the
 * clicks once and fires a few of them per tick. When the plan is done and the
 * chest has settled, the result is checked against the target and re-planned
 * a limited number of times if it diverged.
 *
 * Modes:
 *  0 = plain name order
 *  1 = armour (helmet, chest, legs, boots) first, the rest after
 *  2 = depo: armour kits with gun, meds, ammo and food
 *  3 = flat categories
 *  4 = rows: armour rows, gun rows with their ammo below
 */
@SideOnly(Side.CLIENT)
public class ChestSorter {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    public static final int MODE_ALPHA = 0;
    public static final int MODE_PROTECT = 1;
    public static final int MODE_DEPO = 2;
    public static final int MODE_CATEGORY = 3;
    public static final int MODE_ROWS = 4;

    // --- Depo kit layout ---
    private static final int CAT_HELMET = 0;
    private static final int CAT_CHEST = 1;
    private static final int CAT_LEGS = 2;
    private static final int CAT_BOOTS = 3;
    private static final int CAT_GUN = 4;
    private static final int CAT_MEDKIT = 5;
    private static final int CAT_MEDBAG = 6;
    private static final int CAT_AMMO = 7;
    private static final int CAT_FOOD = 8;
    private static final int[] PATTERN = {CAT_HELMET, CAT_CHEST, CAT_LEGS, CAT_BOOTS,
        CAT_GUN, CAT_MEDKIT, CAT_MEDKIT, CAT_MEDBAG, CAT_AMMO, CAT_FOOD};

    // --- State ---
    private static ItemStack[] activeTarget = null;   // target layout of the running sort
    private static int sortTicks = 0;                 // safety timeout across a run
    private static int activeWindowId = -1;           // -1 = idle
    private static int pendingMode = -1;              // queued sort (latest request wins)
    private static int sortInitialTotal = 0;          // chest item count when sort began (integrity check)
    private static int sortTargetTotal = 0;           // items the target wants
    private static int sortChestSlots = 0;            // chest slot count of the running sort

    // plan-then-execute state
    private static int activeMode = -1;                       // mode of the running sort
    private static boolean planPending = false;               // build target+plan at next stable tick
    private static List<int[]> activePlan = null;             // ordered click packets {windowId,slot,btn,mode}
    private static int planIndex = 0;                         // next click to fire
    private static int sortRetries = 0;                       // re-plans done so far
    private static boolean[] lastPlanBufferSlots = null;      // player slots that were empty when the plan was made
    private static int settleTicks = 0;                       // consecutive unchanged-hash ticks seen
    private static String lastContentHash = null;             // container content hash last tick

    // local model advanced as clicks fire: [0..chestSlots) chest, then 36
    // player slots; the cursor array holds the simulated held stack.
    private static List<ItemStack> execModel = null;
    private static ItemStack[] execCursor = null;

    private static boolean activeLogged = false;      // one-shot: tick handler is alive

    // --- Reflection cache: FlansMod is optional at runtime ---
    private static Class<?> paintableClass;
    private static Class<?> itemGunClass;
    private static Class<?> gunTypeClass;
    private static Class<?> attachmentTypeClass;
    private static Method getTypeMethod;
    private static Method getCurrentAttachmentsMethod;
    private static Field attachmentNameField;
    private static Field attachmentTypeField;
    private static Field attachmentItemField;
    private static Object enumSightsValue;       // EnumAttachmentType.sights
    private static Object enumGripValue;         // EnumAttachmentType.grip

    // Factory parts in rarity order, rarest first.
    private static final String[] FACTORY_PARTS = {
        "Nuclear Reactor Core", "Blast Furnace", "Engine", "Fluid Tank",
        "Electric Pump", "Reactor Turbine", "Electrical Substation",
        "Electric Dynamo", "Solar Panel", "Grinding Mill", "Windmill Sails",
        "Ammunition Loading Press", "Head Saw", "Concrete Mixer",
        "Factory Foundation Level 3", "Factory Foundation Level 2",
        "Factory Foundation Level 1",
    };
    private static List<String> factoryPartsNorm;     // norm(FACTORY_PARTS) cache
    private static Class<?> itemPartClass;
    private static Class<?> iflanItemClass;
    private static Method getInfoTypeMethod;

    // =========================================================================
    // Trigger + safe execution
    // =========================================================================

    public static boolean isActive() {
        return activeWindowId >= 0;
    }

    public static void startSort(int mode) {
        if (!MCBToolsMod.isPublicAccess()) return;

        // Sorting only works on the target server.
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) {
            return;
        }
        
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;

        // Already sorting → queue the latest request instead of dropping it.
        if (activeWindowId >= 0) {
            // A later request overwrites an earlier queued one; only the last mode runs.
            pendingMode = mode;
            LOGGER.info("Sort queued: mode={} (will run when current sort finishes)", mode);
            return;
        }

        Container container = mc.field_71439_g.field_71070_bA;
        if (!(container instanceof ContainerChest)) {
            LOGGER.info("Sort skipped: open container is not a chest");
            return;
        }
        // The planner models the cursor as empty at the start, so a held stack would make the plan
        // diverge.
        if (mc.field_71439_g.field_71071_by.func_70445_o() != null) {
            LOGGER.info("Sort skipped: cursor not empty");
            return;
        }
        // The chest container lists chest slots first and the 36 player slots last, e.g. 63 slots
        // → 27 chest slots; 0 or less means no chest slots.
        int chestSlots = container.field_75151_b.size() - 36;
        if (chestSlots <= 0) {
            LOGGER.info("Sort skipped: no chest slots");
            return;
        }

        // Only mark the sort as pending; the target and plan are built on a
        // later client tick once the chest contents have settled.
        activeMode = mode;
        // The tick handler cancels as soon as the open window id differs from this one.
        activeWindowId = container.field_75152_c;
        activeTarget = null;
        activePlan = null;
        planIndex = 0;
        sortRetries = 0;
        sortTicks = 0;
        settleTicks = 0;
        lastContentHash = null;
        // Target and plan are built in onTick once the content hash has been stable.
        planPending = true;
        sortChestSlots = chestSlots;
        LOGGER.info("Sort requested: mode={} chestSlots={} (waiting for container sync)", mode, chestSlots);
    }

    private static int sumSlots(Container c, int limit) {
        int total = 0;
        for (int i = 0; i < limit; i++) {
            ItemStack st = c.func_75139_a(i).func_75211_c();
            if (st != null) total += st.field_77994_a;
        }
        return total;
    }

    /** Content fingerprint (item identity + meta + count per slot), used to
     *  detect when the container contents have stopped changing. */
    private static String contentHash(Container c) {
        StringBuilder sb = new StringBuilder(c.field_75151_b.size() * 8);
        for (int i = 0; i < c.field_75151_b.size(); i++) {
            ItemStack s = c.func_75139_a(i).func_75211_c();
            if (s != null && s.func_77973_b() != null) {
                // identityHashCode of the Item only needs to be equal across ticks of the same
                // run; NBT is not part of the hash, so an NBT-only change does not reset settling.
                sb.append(System.identityHashCode(s.func_77973_b())).append('#')
                  .append(s.func_77952_i()).append('@').append(s.field_77994_a).append(';');
            } else {
                // Empty slots add one '.' so positions stay aligned, e.g. two empty slots before a
                // stack give "..<id>#<meta>@<count>;".
                sb.append('.');
            }
        }
        return sb.toString();
    }

    // Before/after check + put back any stack left on the cursor.
    private static void verifySort(Minecraft mc) {
        Container c = mc.field_71439_g.field_71070_bA;
        // Return stacks still sitting in buffer slots to the chest before counting.
        returnLeftoverBuffers(mc, c, sortChestSlots);
        // Only chest slots are counted; items left in player slots show up as a mismatch.
        int postTotal = sumSlots(c, sortChestSlots);
        ItemStack held = mc.field_71439_g.field_71071_by.func_70445_o();
        // Equal to the target total as well, so stacks the target could not place also count as a
        // mismatch.
        boolean ok = (postTotal == sortInitialTotal) && (postTotal == sortTargetTotal)
                && held == null;
        if (ok) {
            LOGGER.info("Sort finished clean: items before={} after={} cursorEmpty=true",
                    sortInitialTotal, postTotal);
        } else {
            LOGGER.warn("Sort finished with item-count mismatch: before={} after={} target={} cursorHeld={}",
                    sortInitialTotal, postTotal, sortTargetTotal, held != null);
        }

        if (held != null && c != null) {
            boolean placed = false;
            for (int i = 0; i < sortChestSlots && i < c.field_75151_b.size(); i++) {
                if (c.func_75139_a(i).func_75211_c() == null) {
                    mc.field_71442_b.func_78753_a(c.field_75152_c, i, 0, 0, mc.field_71439_g);
                    // Marks that a click was sent, not that it landed; the cursor is re-read
                    // below.
                    placed = true;
                    break;
                }
            }
            if (mc.field_71439_g.field_71071_by.func_70445_o() == null) {
                LOGGER.info("Sort cursor item returned to chest");
            } else if (!placed) {
                // Player slots are tried only when no empty chest slot was clicked.
                for (int i = sortChestSlots; i < c.field_75151_b.size(); i++) {
                    if (c.func_75139_a(i).func_75211_c() == null) {
                        mc.field_71442_b.func_78753_a(c.field_75152_c, i, 0, 0, mc.field_71439_g);
                        break;
                    }
                }
                if (mc.field_71439_g.field_71071_by.func_70445_o() == null) {
                    LOGGER.info("Sort cursor item buffered to player inventory (chest full)");
                } else {
                    LOGGER.warn("Sort cursor item could not be returned (chest and inventory full)");
                }
            }
        }
        // Reset here rather than in cancel; cancel leaves them alone.
        sortInitialTotal = 0;
        sortTargetTotal = 0;
        sortChestSlots = 0;
    }

    /**
     * Leaves pendingMode set so startPendingIfAny can still run a queued sort; callers that drop
     * the queue clear it themselves.
     */
    private static void cancel() {
        activeTarget = null;
        activePlan = null;
        planIndex = 0;
        activeWindowId = -1;
        planPending = false;
        activeMode = -1;
        execModel = null;
        execCursor = null;
        lastPlanBufferSlots = null;   // a later sort must not return stacks by this plan's record
    }

    /**
     * Put down whatever stack the cursor is holding. Tries, in order: an empty
     * chest slot whose target is empty, any empty chest slot, and finally an
     * empty player inventory slot. Each attempt re-checks the real cursor.
     */
    private static void parkCursorInChest(Minecraft mc, Container c, int chestSlots) {
        if (mc.field_71439_g.field_71071_by.func_70445_o() == null) return;
        // Pass 1: an empty chest slot the target leaves empty
        for (int s = 0; s < chestSlots && s < c.field_75151_b.size(); s++) {
            if (c.func_75139_a(s).func_75211_c() != null) continue;
            // With no target, pass 1 skips every slot and pass 2 decides.
            if (activeTarget != null && activeTarget[s] == null) {
                try {
                    mc.field_71442_b.func_78753_a(c.field_75152_c, s, 0, 0, mc.field_71439_g);
                } catch (Exception e) { /* container may be gone; loop re-checks */ }
                // The real cursor is re-read after each click; a failed put-down moves on to the
                // next empty slot.
                if (mc.field_71439_g.field_71071_by.func_70445_o() == null) return;
            }
        }
        // Pass 2: any empty chest slot
        for (int s = 0; s < chestSlots && s < c.field_75151_b.size(); s++) {
            if (c.func_75139_a(s).func_75211_c() == null) {
                try {
                    mc.field_71442_b.func_78753_a(c.field_75152_c, s, 0, 0, mc.field_71439_g);
                } catch (Exception e) { /* container may be gone; loop re-checks */ }
                if (mc.field_71439_g.field_71071_by.func_70445_o() == null) return;
            }
        }
        // Pass 3: a player inventory slot (chest full)
        for (int s = chestSlots; s < c.field_75151_b.size(); s++) {
            if (c.func_75139_a(s).func_75211_c() == null) {
                try {
                    mc.field_71442_b.func_78753_a(c.field_75152_c, s, 0, 0, mc.field_71439_g);
                } catch (Exception e) { /* container may be gone; loop re-checks */ }
                // Returns after one player-slot attempt whether or not the cursor emptied.
                return;
            }
        }
    }

    /**
     * Move any stack left in a player slot that the last plan used as a buffer
     * (it was empty when the plan was made) back into an empty chest slot.
     * Best effort; clears the buffer record afterwards.
     */
    private static void returnLeftoverBuffers(Minecraft mc, Container c, int chestSlots) {
        if (lastPlanBufferSlots == null || c == null) return;
        // Indexes match model indexes, which match container slots, so b is both a buffer record
        // index and a container slot.
        for (int b = chestSlots; b < chestSlots + 36 && b < c.field_75151_b.size(); b++) {
            if (!lastPlanBufferSlots[b]) continue;
            ItemStack st = c.func_75139_a(b).func_75211_c();
            if (st == null) continue;
            for (int t = 0; t < chestSlots && t < c.field_75151_b.size(); t++) {
                if (c.func_75139_a(t).func_75211_c() == null) {
                    try {
                        // Two clicks: pick up the buffer stack, then drop it in the first empty
                        // chest slot; one chest slot per buffer stack.
                        mc.field_71442_b.func_78753_a(c.field_75152_c, b, 0, 0, mc.field_71439_g);
                        mc.field_71442_b.func_78753_a(c.field_75152_c, t, 0, 0, mc.field_71439_g);
                    } catch (Exception e) { /* container may be gone */ }
                    break;
                }
            }
        }
        // Cleared so later calls move nothing until the next plan records buffers again.
        lastPlanBufferSlots = null;
    }

    /** True when the chest slots match the whole target. */
    private static boolean isTargetReached(Container c, int chestSlots, ItemStack[] target) {
        if (c == null || target == null) return false;
        for (int i = 0; i < chestSlots && i < c.field_75151_b.size(); i++) {
            ItemStack s = c.func_75139_a(i).func_75211_c();
            ItemStack w = target[i];
            if (w == null) {
                if (s != null) return false;
            } else {
                // Counts must match exactly; a slot holding more than its target counts as
                // diverged.
                if (s == null || !sameType(s, w) || s.field_77994_a != w.field_77994_a) return false;
            }
        }
        return true;
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the sorter acts once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        if (!activeLogged) {
            activeLogged = true;
            LOGGER.info("ChestSorter tick handler active");
        }

        if (activeWindowId < 0) return;

        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null || mc.field_71439_g.field_71070_bA == null) {
            LOGGER.info("Sort cancelled: chest closed");
            pendingMode = -1;   // closing the chest drops any queued mode too
            cancel();
            return;
        }
        if (mc.field_71439_g.field_71070_bA.field_75152_c != activeWindowId) {
            LOGGER.info("Sort cancelled: window changed");
            pendingMode = -1;
            cancel();
            return;
        }

        // Safety timeout (30s) so a stuck container can't leave the sorter locked.
        if (++sortTicks > 600) {
            LOGGER.warn("Sort timed out after 30 seconds");
            verifySort(mc);
            cancel();
            // startPendingIfAny must come after cancel: startSort only queues again while
            // activeWindowId is still 0 or more.
            startPendingIfAny();
            return;
        }

        Container container = mc.field_71439_g.field_71070_bA;
        // The chest size from startSort is reused; it is not recomputed from the container.
        int chestSlots = sortChestSlots;
        if (chestSlots <= 0) { cancel(); startPendingIfAny(); return; }
        // Neither a target nor a pending plan means the state was left half-cleared; it is reset
        // instead of waiting for the timeout.
        if (activeTarget == null && !planPending) { cancel(); startPendingIfAny(); return; }

        // Phase 1: build target + plan once the content hash has been stable
        // for a couple of ticks.
        if (planPending) {
            String h = contentHash(container);
            // A hash becomes stable only after repeats: the first tick stores it (settleTicks 0),
            // the second sets 1, the third sets 2 and lets planning go ahead, so the earliest plan
            // is on the third tick of unchanged content.
            if (h.equals(lastContentHash)) {
                // Capped at 3 so a long wait cannot overflow the counter; only reaching 2 matters.
                if (settleTicks < 3) settleTicks++;
            } else {
                lastContentHash = h;
                settleTicks = 0;
            }
            if (settleTicks < 2) return;

            ItemStack[] target = computeTarget(container, chestSlots, activeMode);
            if (target == null) {
                LOGGER.info("Sort skipped: unknown mode {}", activeMode);
                cancel();
                startPendingIfAny();
                return;
            }
            List<int[]> plan = planMoves(container.field_75152_c, container, chestSlots, target);
            if (plan == null) {
                LOGGER.info("Sort skipped: could not plan moves");
                cancel();
                startPendingIfAny();
                return;
            }
            // An empty plan means no click was planned, either because every target slot already
            // matched or because no source or free slot was found.
            if (plan.isEmpty()) {
                LOGGER.info("Sort skipped: chest already sorted");
                cancel();
                startPendingIfAny();
                return;
            }

            activeTarget = target;
            activePlan = plan;
            planIndex = 0;
            sortRetries = 0;
            planPending = false;
            // The model is built from copies, so replaying clicks on it never touches the real
            // slots.
            execModel = snapshotModel(container, chestSlots);
            execCursor = new ItemStack[1];

            // Both totals are taken at plan time after settling, not at request time, so items
            // that arrived during the wait are counted.
            sortInitialTotal = sumSlots(container, chestSlots);
            int tot = 0;
            // Target stacks are copies whose counts may have been merged (ammo and food top-ups),
            // but merging only moves counts between copies, so the sum still equals the chest
            // total unless stacks were left out.
            for (ItemStack t : target) if (t != null) tot += t.field_77994_a;
            sortTargetTotal = tot;
            // Reset settling so the completion check re-hashes from scratch.
            lastContentHash = null;
            settleTicks = 0;
            LOGGER.info("Sort started: mode={} chestSlots={} moves={} itemsBefore={} itemsTarget={}",
                    activeMode, chestSlots, plan.size(), sortInitialTotal, sortTargetTotal);
            return;
        }

        // Phase 2: fire up to four planned clicks per tick, mirroring each on
        // the local model.
        if (activePlan != null && planIndex < activePlan.size()) {
            // At most four clicks go out per tick, e.g. a 38-click plan takes 10 ticks; the loop
            // also stops if the model was cleared.
            for (int i = 0; i < 4 && planIndex < activePlan.size() && execModel != null; i++) {
                int[] click = activePlan.get(planIndex);
                try {
                    mc.field_71442_b.func_78753_a(click[0], click[1], click[2], click[3], mc.field_71439_g);
                } catch (Exception e) {
                    LOGGER.warn("Sort aborted: click failed: {}", e.getMessage());
                    verifySort(mc);
                    cancel();
                    startPendingIfAny();
                    return;
                }
                // The model follows the plan, not the server's reply; Phase 3 checks the real
                // container instead.
                if (click[2] == 1) applyOneToModel(execModel, click[1], execCursor);
                else applyToModel(execModel, click[1], execCursor);
                planIndex++;
            }
            return;
        }

        // Phase 3: all clicks fired. Wait for a stable tick, then compare the
        // chest with the target; re-plan (up to 6 times) if it diverged or the
        // cursor still holds something, otherwise verify and finish.
        String hash = contentHash(container);
        if (hash.equals(lastContentHash)) {
            if (settleTicks < 3) settleTicks++;
        } else {
            lastContentHash = hash;
            settleTicks = 0;
        }
        if (settleTicks < 2) return;

        // Re-planning needs a target, fewer than 6 retries and time left; sortTicks is at most 600
        // here, so the last check only excludes exactly 600.
        if (activeTarget != null && sortRetries < 6 && sortTicks < 600
                && (!isTargetReached(container, chestSlots, activeTarget)
                || mc.field_71439_g.field_71071_by.func_70445_o() != null)) {
            // Put down a held stack before planning again.
            if (mc.field_71439_g.field_71071_by.func_70445_o() != null) {
                parkCursorInChest(mc, container, chestSlots);
            }
            // Return stacks left in buffer slots so the new plan sees them in the chest.
            returnLeftoverBuffers(mc, container, chestSlots);
            List<int[]> replan = planMoves(container.field_75152_c, container, chestSlots, activeTarget);
            // A null or empty re-plan falls through to verifySort even when the target is not
            // reached.
            if (replan != null && !replan.isEmpty()) {
                sortRetries++;
                activePlan = replan;
                planIndex = 0;
                execModel = snapshotModel(container, chestSlots);
                execCursor = new ItemStack[1];
                lastContentHash = null;     // same reset as execution start
                settleTicks = 0;
                LOGGER.info("Sort re-planning after divergence (retry {}): {} moves",
                        sortRetries, replan.size());
                return;
            }
            // Nothing left to plan: verify and finish.
        }
        // verifySort runs before cancel because it returns buffers and the cursor stack while the
        // sort state still names the chest size.
        verifySort(mc);
        cancel();
        startPendingIfAny();
    }

    /** Runs the sort that was queued while another one was running. */
    private static void startPendingIfAny() {
        if (pendingMode >= 0) {
            int m = pendingMode;
            pendingMode = -1;
            // pendingMode is cleared before startSort so a request queued again by startSort is
            // not lost or looped.
            startSort(m);
        }
    }

    // =========================================================================
    // Item helpers
    // =========================================================================

    private static String name(ItemStack s) {
        if (s == null) return "";
        String display = SortingConfig.norm(s.func_82833_r());
        // A display name with an "item." or "tile." prefix is treated as unusable, e.g. key
        // "item.foo.name" falls back to "foo".
        if (display.isEmpty() || display.startsWith("item.") || display.startsWith("tile.")) {
            try {
                // No usable display name: fall back to the unlocalized key
                // without its "item."/"tile." prefix and ".name" suffix.
                String key = s.func_77973_b().func_77658_a();
                if (key == null) return display;
                key = key.replaceFirst("^(tile|item)\\.", "").replaceFirst("\\.name$", "");
                String stripped = SortingConfig.norm(key);
                return stripped.isEmpty() ? display : stripped;
            } catch (Exception ignored) {}
        }
        return display;
    }

    /** True when two stacks are the same item, meta and NBT (counts may differ). */
    private static boolean sameType(ItemStack a, ItemStack b) {
        if (a == null || b == null) return false;
        return a.func_77973_b() == b.func_77973_b()
                && a.func_77952_i() == b.func_77952_i()
                && ItemStack.func_77970_a(a, b);
    }

    /** True when the stack is a FlansMod paintable item. */
    private static boolean isPaintable(ItemStack s) {
        if (s == null || s.func_77973_b() == null) return false;
        try {
            if (paintableClass == null) {
                // Without FlansMod this lookup throws on every call, the class stays null and the
                // stack counts as not paintable.
                paintableClass = Class.forName("com.flansmod.common.types.IPaintableItem");
            }
            return paintableClass.isInstance(s.func_77973_b());
        } catch (Throwable t) {
            return false;
        }
    }

    /** A paintable stack with a CustomPaint NBT tag or a non-zero paint meta. */
    private static boolean isSkinned(ItemStack s) {
        if (!isPaintable(s)) return false;
        try {
            NBTTagCompound tag = s.func_77978_p();
            if (tag != null && tag.func_74764_b("CustomPaint")) return true;
        } catch (Throwable t) { /* NBT read failure — fall through to meta */ }
        // Any non-zero meta on a paintable item counts as skinned.
        return s.func_77952_i() != 0;
    }

    /**
     * Skin identity: "c<hash>" for a CustomPaint tag, else "p<meta>".
     * Null when the item is not paintable.
     */
    private static String skinKey(ItemStack s) {
        if (!isPaintable(s)) return null;
        try {
            NBTTagCompound tag = s.func_77978_p();
            if (tag != null && tag.func_74764_b("CustomPaint")) {
                NBTTagCompound cp = tag.func_74775_l("CustomPaint");
                return "c" + cp.func_74762_e("Hash");
            }
        } catch (Throwable t) { /* NBT read failure — fall through to meta */ }
        return "p" + s.func_77952_i();
    }

    /** Skinned stacks before unskinned ones; skinned stacks grouped by skin key. */
    private static int compareSkin(ItemStack a, ItemStack b) {
        boolean sa = isSkinned(a), sb = isSkinned(b);
        if (sa != sb) return sa ? -1 : 1;
        // Two unskinned stacks compare equal so the later comparators decide.
        if (!sa) return 0;
        String ka = skinKey(a), kb = skinKey(b);
        // Keys compare as strings: all "c" keys sort before "p" keys, and "p10" sorts before "p2".
        return (ka == null ? "" : ka).compareTo(kb == null ? "" : kb);
    }

    // =========================================================================
    // Gun attachments — FlansMod reflection. The cached members stay null when
    // FlansMod is absent; callers then treat guns as having no attachments.
    // =========================================================================

    private static boolean isFlanGun(ItemStack s) {
        if (s == null || s.func_77973_b() == null) return false;
        try {
            if (itemGunClass == null) {
                itemGunClass = Class.forName("com.flansmod.common.guns.ItemGun");
            }
            return itemGunClass.isInstance(s.func_77973_b());
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isGun(ItemStack s) { return isFlanGun(s); }

    /**
     * The gun's current attachment list, or null when FlansMod is absent, the
     * item is not a FlansMod gun, or the reflection failed.
     */
    private static List<?> gunAttachments(ItemStack s) {
        if (!isFlanGun(s)) return null;
        try {
            // All lookups run once, keyed on gunTypeClass; if one throws, gunTypeClass stays set,
            // the block is not retried and the members after the failing one stay null.
            // itemGunClass is set because isFlanGun returned true.
            if (gunTypeClass == null) {
                gunTypeClass = Class.forName("com.flansmod.common.guns.GunType");
                attachmentTypeClass = Class.forName("com.flansmod.common.guns.AttachmentType");
                getTypeMethod = itemGunClass.getMethod("GetType");
                getCurrentAttachmentsMethod =
                        gunTypeClass.getMethod("getCurrentAttachments", ItemStack.class);
                attachmentNameField = findPublicField(attachmentTypeClass, "name");
                attachmentTypeField = attachmentTypeClass.getField("type");
                attachmentItemField = findPublicField(attachmentTypeClass, "item");
                Class<?> eatClass = Class.forName("com.flansmod.common.guns.EnumAttachmentType");
                enumSightsValue = enumValue(eatClass, "sights");
                enumGripValue = enumValue(eatClass, "grip");
            }
            // getTypeMethod is assigned before this one, so it is set whenever this check passes.
            if (getCurrentAttachmentsMethod == null) return null;
            Object gunType = getTypeMethod.invoke(s.func_77973_b());
            if (gunType == null) return null;
            // Query a copy so the original stack is never touched.
            ItemStack probe = s.func_77946_l();
            Object result = getCurrentAttachmentsMethod.invoke(gunType, probe);
            return (result instanceof List) ? (List<?>) result : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The installed attachment items of a gun. Empty when FlansMod is absent,
     * the item is not a gun, or the reflection failed.
     */
    public static List<Item> gunAttachmentItems(ItemStack s) {
        List<Item> out = new ArrayList<>();
        List<?> attachments = gunAttachments(s);
        if (attachments == null) return out;
        for (Object att : attachments) {
            if (att == null) continue;
            try {
                if (attachmentItemField == null) return out;
                Object item = attachmentItemField.get(att);
                if (item instanceof Item) out.add((Item) item);
            } catch (Throwable t) {
                // Skip this entry; keep the rest.
            }
        }
        return out;
    }

    private static Object enumValue(Class<?> eatClass, String name) {
        for (Object constant : eatClass.getEnumConstants()) {
            // Matches constants case-insensitively by toString.
            if (name.equalsIgnoreCase(constant.toString())) return constant;
        }
        return null;
    }

    /** Attachments on this gun, not counting a red-dot scope. */
    private static int modCount(ItemStack s) {
        List<?> atts = gunAttachments(s);
        if (atts == null) return 0;
        int n = 0;
        for (Object att : atts) {
            if (att == null || isRedDotScope(att)) continue;
            n++;
        }
        return n;
    }

    /** Whether a grip attachment is mounted. */
    private static boolean hasForegrip(ItemStack s) {
        List<?> atts = gunAttachments(s);
        if (atts == null) return false;
        for (Object att : atts) {
            if (att != null && isForegrip(att)) return true;
        }
        return false;
    }

    /** True for an EnumAttachmentType.grip attachment. */
    private static boolean isForegrip(Object attachment) {
        try {
            if (attachmentTypeField == null || enumGripValue == null) return false;
            return attachmentTypeField.get(attachment) == enumGripValue;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Guns with a foregrip first. */
    private static int compareForegrip(ItemStack a, ItemStack b) {
        boolean ga = hasForegrip(a), gb = hasForegrip(b);
        if (ga != gb) return ga ? -1 : 1;
        return 0;
    }

    private static boolean isRedDotScope(Object attachment) {
        try {
            // When the attachment type cannot be read, only the name check below applies.
            if (attachmentTypeField != null && enumSightsValue != null) {
                if (attachmentTypeField.get(attachment) != enumSightsValue) return false;
            }
            if (attachmentNameField == null) return false;
            String attName = String.valueOf(attachmentNameField.get(attachment))
                    .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            return attName.contains("reddot");
        } catch (Throwable t) {
            return false;
        }
    }

    private static Field findPublicField(Class<?> owner, String name) {
        for (Class<?> cls = owner; cls != null; cls = cls.getSuperclass()) {
            try {
                Field f = cls.getField(name);
                // getField throws rather than return null when the field is absent; the catch
                // moves on to the superclass.
                if (f != null) return f;
            } catch (Exception ignored) { /* walk up */ }
        }
        return null;
    }

    /** More attachments first. */
    private static int compareMods(ItemStack a, ItemStack b) {
        // Arguments are swapped so more attachments sort first.
        return Integer.compare(modCount(b), modCount(a));
    }

    /**
     * Remaining durability: max damage minus damage; 0 for paintable and
     * non-damageable items.
     */
    private static int durability(ItemStack s) {
        if (s == null || s.func_77973_b() == null) return 0;
        // Paintable items score 0 so their order comes from the skin comparison instead.
        if (isPaintable(s)) return 0;
        if (!s.func_77984_f()) return 0;
        int max = s.func_77958_k();
        if (max <= 0) return 0;
        // E.g. max 250 and damage 40 give 210.
        return max - s.func_77952_i();
    }

    /** Higher remaining durability first. */
    private static int compareDurability(ItemStack a, ItemStack b) {
        return Integer.compare(durability(b), durability(a));
    }

    /**
     * Name, then attachment count, foregrip, skin, durability and factory-part
     * rarity.
     */
    private static Comparator<ItemStack> nameSkinDurability() {
        return Comparator
                .comparing(ChestSorter::name)
                .thenComparing(ChestSorter::compareMods)
                .thenComparing(ChestSorter::compareForegrip)
                .thenComparing(ChestSorter::compareSkin)
                .thenComparing(ChestSorter::compareDurability)
                .thenComparing(ChestSorter::comparePartRarity);
    }

    /** Armour tier, then the same tail as {@link #nameSkinDurability()}. */
    private static Comparator<ItemStack> tierNameSkinDurability() {
        return Comparator
                .comparingInt((ItemStack s) -> SortingConfig.armourTier(name(s)))
                .thenComparing(ChestSorter::name)
                .thenComparing(ChestSorter::compareMods)
                .thenComparing(ChestSorter::compareForegrip)
                .thenComparing(ChestSorter::compareSkin)
                .thenComparing(ChestSorter::compareDurability)
                .thenComparing(ChestSorter::comparePartRarity);
    }

    /** Gun priority ({@link SortingConfig#gunPriority}), then the same tail as {@link #nameSkinDurability()}. */
    private static Comparator<ItemStack> gunPrioritySkinDurability() {
        return Comparator
                .comparingInt((ItemStack s) -> SortingConfig.gunPriority(name(s)))
                .thenComparing(ChestSorter::name)
                .thenComparing(ChestSorter::compareMods)
                .thenComparing(ChestSorter::compareForegrip)
                .thenComparing(ChestSorter::compareSkin)
                .thenComparing(ChestSorter::compareDurability)
                .thenComparing(ChestSorter::comparePartRarity);
    }

    /** The 17 default factory parts, rarest first. */
    public static List<String> defaultFactoryParts() {
        return Arrays.asList(FACTORY_PARTS);
    }

    /** A FlansMod part whose info description mentions "Factory part". */
    private static boolean isFactoryPart(ItemStack s) {
        if (s == null || s.func_77973_b() == null) return false;
        try {
            if (itemPartClass == null) {
                itemPartClass = Class.forName("com.flansmod.common.parts.ItemPart");
                iflanItemClass = Class.forName("com.flansmod.common.types.IFlanItem");
                getInfoTypeMethod = iflanItemClass.getMethod("getInfoType");
            }
            if (!itemPartClass.isInstance(s.func_77973_b())) return false;
            Object info = getInfoTypeMethod.invoke(s.func_77973_b());
            if (info == null) return false;
            Object desc = info.getClass().getField("description").get(info);
            return desc instanceof String && ((String) desc).contains("Factory part");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Factory-part rarity rank, rarest first: the position of the item's name
     * in FACTORY_PARTS, Integer.MAX_VALUE for anything else.
     */
    private static int partRarity(ItemStack s) {
        String n = name(s);
        // Empty names rank with non-parts, last.
        if (n.isEmpty()) return Integer.MAX_VALUE;
        if (factoryPartsNorm == null) {
            factoryPartsNorm = new ArrayList<>();
            for (String pn : FACTORY_PARTS) factoryPartsNorm.add(SortingConfig.norm(pn));
        }
        for (int i = 0; i < factoryPartsNorm.size(); i++) {
            // Exact match on the normalized name; index 0 is the rarest, e.g. a name equal to the
            // normalized third entry ranks 2.
            if (factoryPartsNorm.get(i).equals(n)) return i;
        }
        return Integer.MAX_VALUE;
    }

    private static int comparePartRarity(ItemStack a, ItemStack b) {
        // Non-parts tie at Integer.MAX_VALUE, so this only orders factory parts.
        return Integer.compare(partRarity(a), partRarity(b));
    }

    /** Factory-part rarity first, then {@link #nameSkinDurability()}. */
    private static Comparator<ItemStack> partRarityComparator() {
        return (a, b) -> {
            int ra = partRarity(a), rb = partRarity(b);
            if (ra != rb) return Integer.compare(ra, rb);
            return nameSkinDurability().compare(a, b);
        };
    }

    // =========================================================================
    // Target composition
    // =========================================================================

    private static ItemStack[] computeTarget(Container container, int chestSlots, int mode) {
        List<ItemStack> all = new ArrayList<>();
        for (int i = 0; i < chestSlots; i++) {
            ItemStack st = container.func_75139_a(i).func_75211_c();
            // Builders work on copies, so they may change counts without touching the container.
            if (st != null) all.add(st.func_77946_l());
        }

        ItemStack[] target = new ItemStack[chestSlots];
        if (mode == MODE_DEPO) {
            buildDepoTarget(all, target);
        } else if (mode == MODE_PROTECT) {
            buildProtectTarget(all, target);
        } else if (mode == MODE_CATEGORY) {
            buildCategoryTarget(all, target);
        } else if (mode == MODE_ROWS) {
            buildRowsTarget(all, target);
        } else {
            buildAlphaTarget(all, target);
        }

        // Stacks a builder left unplaced go into the remaining empty slots in
        // name order.
        List<ItemStack> missed = new ArrayList<>();
        for (ItemStack s : all) {
            // Stacks emptied by a top-up merge have count 0 and are skipped; their items are
            // already in the merged stack.
            if (s == null || s.field_77994_a <= 0) continue;
            boolean placed = false;
            // Builders place these same copy objects, so reference equality tells placed from
            // unplaced stacks.
            for (ItemStack t : target) if (t != null && t == s) { placed = true; break; }
            if (!placed) missed.add(s);
        }
        if (!missed.isEmpty()) {
            LOGGER.warn("Sort target missed {} item(s), appending alphabetical fallback", missed.size());
            missed.sort(nameSkinDurability());
            int fallback = 0;
            for (ItemStack s : missed) {
                while (fallback < target.length && target[fallback] != null) fallback++;
                // With no empty slot left the rest stay out of the target, and sortTargetTotal
                // falls below sortInitialTotal.
                if (fallback >= target.length) break;
                target[fallback] = s;
            }
        }
        return target;
    }

    /** Fill the target left to right from a sorted list. */
    private static void fillTarget(List<ItemStack> sorted, ItemStack[] target) {
        int cursor = 0;
        for (ItemStack s : sorted) {
            // Stacks beyond the chest size are dropped here; computeTarget cannot place them
            // either since the target is full.
            if (cursor >= target.length) break;
            target[cursor++] = s;
        }
    }

    /** Default mode: everything in {@link #nameSkinDurability()} order. */
    private static void buildAlphaTarget(List<ItemStack> all, ItemStack[] target) {
        List<ItemStack> sorted = new ArrayList<>(all);
        sorted.sort(nameSkinDurability());
        fillTarget(sorted, target);
    }


    // =========================================================================
    // Category + rows modes
    // =========================================================================

    /**
     * Mode 3 — flat categories: helmets, chest armour, leg armour, boots, guns,
     * ammo, medkits, med bags, food, factory parts, other.
     */
    private static void buildCategoryTarget(List<ItemStack> all, ItemStack[] target) {
        List<ItemStack> helmets = new ArrayList<>(), chestplates = new ArrayList<>(),
                leggings = new ArrayList<>(), boots = new ArrayList<>();
        List<ItemStack> guns = new ArrayList<>(), ammo = new ArrayList<>(),
                medkits = new ArrayList<>(), medbags = new ArrayList<>(), food = new ArrayList<>(),
                parts = new ArrayList<>(), other = new ArrayList<>();
        for (ItemStack s : all) {
            String n = name(s);
            // The gun check comes first, so a gun whose name has an armour word still lands with
            // the guns.
            if (SortingConfig.isGun(n)) { guns.add(s); continue; }
            if (isArmourItem(s)) {
                int slot = slotOfArmour(s);
                if (slot == 0) helmets.add(s);
                else if (slot == 1) chestplates.add(s);
                else if (slot == 2) leggings.add(s);
                else if (slot == 3) boots.add(s);
                else other.add(s);
            } else if (SortingConfig.isAmmo(n) || (!SortingConfig.loaded() && isAmmoName(n))) {
                ammo.add(s);
            } else if (SortingConfig.isMedKit(n)) {
                medkits.add(s);
            } else if (SortingConfig.isMedBag(n)) {
                medbags.add(s);
            } else if (isFood(s)) {
                food.add(s);
            } else if (isFactoryPart(s)) {
                parts.add(s);
            } else {
                other.add(s);
            }
        }

        Comparator<ItemStack> gear = tierNameSkinDurability();
        helmets.sort(gear); chestplates.sort(gear); leggings.sort(gear); boots.sort(gear);
        Comparator<ItemStack> abc = nameSkinDurability();
        guns.sort(abc); ammo.sort(abc); medkits.sort(abc); medbags.sort(abc);
        food.sort(abc);
        parts.sort(partRarityComparator());
        other.sort(abc);

        List<ItemStack> sorted = new ArrayList<>();
        sorted.addAll(helmets); sorted.addAll(chestplates); sorted.addAll(leggings); sorted.addAll(boots);
        sorted.addAll(guns); sorted.addAll(ammo); sorted.addAll(medkits); sorted.addAll(medbags);
        sorted.addAll(food); sorted.addAll(parts);
        sorted.addAll(other);
        fillTarget(sorted, target);
    }

    /**
     * Mode 4 — rows: one row per armour slot type, then each gun row followed
     * by a row with ammo for the gun above each column (else medkits, med bags
     * or secondary guns). Leftovers fill free columns and remaining gaps.
     */
    private static void buildRowsTarget(List<ItemStack> all, ItemStack[] target) {
        List<ItemStack> helmets = new ArrayList<>(), chestplates = new ArrayList<>(),
                leggings = new ArrayList<>(), boots = new ArrayList<>();
        List<ItemStack> primary = new ArrayList<>(), secondary = new ArrayList<>(),
                other = new ArrayList<>();
        List<ItemStack> ammo = new ArrayList<>(), medkits = new ArrayList<>(),
                medbags = new ArrayList<>(), rest = new ArrayList<>();
        for (ItemStack s : all) {
            String n = name(s);
            if (SortingConfig.isGun(n)) {
                if (SortingConfig.isPrimary(n)) primary.add(s);
                else if (SortingConfig.isSecondary(n)) secondary.add(s);
                else other.add(s);
            } else if (isArmourItem(s)) {
                int slot = slotOfArmour(s);
                if (slot == 0) helmets.add(s);
                else if (slot == 1) chestplates.add(s);
                else if (slot == 2) leggings.add(s);
                else if (slot == 3) boots.add(s);
                else rest.add(s);
            } else if (SortingConfig.isAmmo(n) || (!SortingConfig.loaded() && isAmmoName(n))) {
                ammo.add(s);
            } else if (SortingConfig.isMedKit(n)) {
                medkits.add(s);
            } else if (SortingConfig.isMedBag(n)) {
                medbags.add(s);
            } else {
                rest.add(s);
            }
        }

        Comparator<ItemStack> gear = tierNameSkinDurability();
        helmets.sort(gear); chestplates.sort(gear); leggings.sort(gear); boots.sort(gear);
        primary.sort(gunPrioritySkinDurability()); secondary.sort(nameSkinDurability());
        other.sort(nameSkinDurability());
        ammo.sort(nameSkinDurability()); medkits.sort(nameSkinDurability());
        medbags.sort(nameSkinDurability()); rest.sort(nameSkinDurability());

        // Rows rounded up, e.g. 27 slots give 3 rows and 54 give 6.
        int rowCount = (target.length + 8) / 9;
        int row = 0;
        List<Integer> spareSlots = new ArrayList<>();

        // Each pass places up to one row per armour type, a gun row (primary
        // guns first, else other guns) and the supply row below it. Unused
        // cells of a gun row are kept as spare slots.
        while (row < rowCount) {
            int before = row;
            row = placeCategoryRow(helmets, target, row);
            row = placeCategoryRow(chestplates, target, row);
            row = placeCategoryRow(leggings, target, row);
            row = placeCategoryRow(boots, target, row);

            int gunRow = row;
            int placedColumns = 0;
            // Other guns fill a gun row only once no primary gun is left.
            List<ItemStack> guns = !primary.isEmpty() ? primary : other;
            while (placedColumns < 9 && row < rowCount && !guns.isEmpty()) {
                int slot = row * 9 + placedColumns;
                if (slot >= target.length) break;
                target[slot] = guns.remove(0);
                placedColumns++;
            }

            // The rest of a gun row is reserved, e.g. 5 guns reserve columns 5 to 8; fillRowsSpare
            // uses those cells last.
            if (placedColumns > 0) {
                for (int col = placedColumns; col < 9; col++) {
                    int slot = row * 9 + col;
                    if (slot < target.length) spareSlots.add(slot);
                }
                row++;
            }

            // A supply row goes only directly below a gun row and only when something could fill
            // it.
            if (placedColumns > 0 && row < rowCount
                    && (!ammo.isEmpty() || !medkits.isEmpty() || !medbags.isEmpty()
                    || !secondary.isEmpty() || !other.isEmpty())) {
                int base = row * 9;
                boolean placedAny = false;
                for (int col = 0; col < 9; col++) {
                    int slot = base + col;
                    if (slot >= target.length) break;
                    // The gun directly above this column decides which ammo is tried.
                    ItemStack center = gunRow * 9 + col < target.length
                            ? target[gunRow * 9 + col] : null;
                    // Later guns in this row plus every unplaced gun, so ammo another gun depends
                    // on is left for it where possible.
                    List<ItemStack> futureNeed = new ArrayList<>();
                    for (int later = col + 1; later < 9; later++) {
                        int laterSlot = gunRow * 9 + later;
                        if (laterSlot < target.length && target[laterSlot] != null) {
                            futureNeed.add(target[laterSlot]);
                        }
                    }
                    futureNeed.addAll(primary);
                    futureNeed.addAll(secondary);
                    futureNeed.addAll(other);
                    ItemStack stack = center != null
                            ? takeAmmoFor(center, ammo, futureNeed) : null;
                    if (stack == null && !medkits.isEmpty()) stack = medkits.remove(0);
                    if (stack == null && !medbags.isEmpty()) stack = medbags.remove(0);
                    if (stack == null && !secondary.isEmpty()) stack = secondary.remove(0);
                    // The column stays empty; fillRowsSpare fills such gaps later.
                    if (stack == null) continue;
                    target[slot] = stack;
                    placedAny = true;
                }
                if (placedAny) row++;
            }

            // No row advanced in this pass, so nothing more can be placed row by row.
            if (row == before) break;
        }

        // Unplaced stacks fill free columns and gaps in this order, rest first.
        List<ItemStack> sorted = new ArrayList<>(rest);
        sorted.addAll(helmets); sorted.addAll(chestplates); sorted.addAll(leggings); sorted.addAll(boots);
        sorted.addAll(primary); sorted.addAll(secondary); sorted.addAll(other); sorted.addAll(ammo);
        sorted.addAll(medkits); sorted.addAll(medbags);
        fillRowsSpare(sorted, target, spareSlots);
    }

    private static int placeCategoryRow(List<ItemStack> sorted, ItemStack[] target, int row) {
        if (sorted.isEmpty()) return row;
        int base = row * 9;
        // A row past the end still advances so the outer loop reaches rowCount.
        if (base >= target.length) return row + 1;
        for (int col = 0; !sorted.isEmpty() && col < 9 && base + col < target.length; col++) {
            target[base + col] = sorted.remove(0);
        }
        // The row is used up even if only partly filled, e.g. 3 helmets take columns 0 to 2 and
        // the next category starts on the next row.
        return row + 1;
    }

    /**
     * Removes and returns an ammo stack accepted by the gun, preferring a type
     * that no later gun needs exclusively. Null when no accepted ammo is left.
     */
    private static ItemStack takeAmmoFor(ItemStack gun, List<ItemStack> ammo,
                                          List<ItemStack> futureGuns) {
        if (gun == null || ammo == null || ammo.isEmpty()) return null;
        List<String> accepted = SortingConfig.ammoFor(name(gun));
        if (accepted.isEmpty()) return null;
        List<ItemStack> candidates = new ArrayList<>();
        for (ItemStack candidate : ammo) {
            if (candidate == null || !accepted.contains(name(candidate))) continue;
            // Keeps one stack per type so each ammo type is judged once.
            boolean duplicate = false;
            for (ItemStack seen : candidates) {
                if (sameType(seen, candidate)) { duplicate = true; break; }
            }
            if (!duplicate) candidates.add(candidate);
        }
        if (candidates.isEmpty()) return null;
        // Lowest ammo priority first, then by name.
        candidates.sort((a, b) -> {
            int pa = SortingConfig.ammoPriority(name(a)), pb = SortingConfig.ammoPriority(name(b));
            return pa != pb ? Integer.compare(pa, pb) : name(a).compareTo(name(b));
        });
        ItemStack chosen = null;
        ItemStack fallback = null;
        for (ItemStack candidate : candidates) {
            // The first candidate no later gun needs exclusively wins; if all are needed, the
            // first one is taken anyway.
            if (!isExclusiveNeed(candidate, futureGuns, ammo)) { chosen = candidate; break; }
            if (fallback == null) fallback = candidate;
        }
        if (chosen == null) chosen = fallback != null ? fallback : candidates.get(0);
        ItemStack target = null;
        for (int idx = 0; idx < ammo.size(); idx++) {
            // The first stack of the chosen type in the list is the candidate kept above, since
            // later duplicates were skipped.
            if (sameType(ammo.get(idx), chosen)) {
                target = ammo.remove(idx);
                break;
            }
        }
        if (target == null) return null;

        // Optionally top the chosen stack up to its max size from other stacks
        // of the same type.
        if (SortingConfig.ammoFullStack()) {
            int max = target.func_77976_d();
            // Walks from the end, e.g. max 64, chosen 20, then 30 and 30 behind it: the last gives
            // 30, the one before 14 and keeps 16.
            for (int idx = ammo.size() - 1;
                    idx >= 0 && target.field_77994_a < max; idx--) {
                ItemStack source = ammo.get(idx);
                if (source == null || !sameType(target, source)) continue;
                int moved = Math.min(source.field_77994_a, max - target.field_77994_a);
                target.field_77994_a += moved;
                source.field_77994_a -= moved;
                // A drained source leaves the list; a partly drained one stays with its lower
                // count.
                if (source.field_77994_a <= 0) ammo.remove(idx);
            }
        }
        return target;
    }

    /**
     * True when some later gun accepts this ammo and no other remaining ammo
     * type would fit that gun.
     */
    private static boolean isExclusiveNeed(ItemStack ammo,
                                           List<ItemStack> futureGuns,
                                           List<ItemStack> remainingAmmo) {
        if (ammo == null || futureGuns == null || futureGuns.isEmpty()) return false;
        String candidate = name(ammo);
        for (ItemStack gun : futureGuns) {
            if (gun == null) continue;
            List<String> names = SortingConfig.ammoFor(name(gun));
            // Guns that do not take this ammo are ignored.
            if (names.isEmpty() || !names.contains(candidate)) continue;
            boolean covered = false;
            for (ItemStack other : remainingAmmo) {
                if (other == null) continue;
                String otherName = name(other);
                // Only another type the gun accepts counts as cover; more stacks of the same ammo
                // do not.
                if (!otherName.equals(candidate) && names.contains(otherName)) {
                    covered = true;
                    break;
                }
            }
            if (!covered) return true;
        }
        return false;
    }

    private static void fillRowsSpare(List<ItemStack> spare, ItemStack[] target,
                                       List<Integer> reservedSlots) {
        if (spare.isEmpty()) return;
        boolean[] reserved = new boolean[target.length];
        if (reservedSlots != null) {
            for (int slot : reservedSlots) {
                if (slot >= 0 && slot < target.length) reserved[slot] = true;
            }
        }

        int rowCount = (target.length + 8) / 9;
        int cursor = 0;
        // Fill completely free columns top to bottom first, then the remaining
        // gaps starting from the bottom row.
        for (int col = 0; col < 9 && cursor < spare.size(); col++) {
            boolean free = true;
            for (int row = 0; row < rowCount; row++) {
                int slot = row * 9 + col;
                if (slot < target.length && (target[slot] != null || reserved[slot])) {
                    free = false;
                    break;
                }
            }
            if (!free) continue;
            for (int row = 0; row < rowCount && cursor < spare.size(); row++) {
                int slot = row * 9 + col;
                if (slot < target.length && target[slot] == null && !reserved[slot]) {
                    target[slot] = spare.get(cursor++);
                }
            }
        }

        // Remaining gaps fill from the bottom row up, left to right in each row.
        for (int row = rowCount - 1; row >= 0 && cursor < spare.size(); row--) {
            for (int col = 0; col < 9 && cursor < spare.size(); col++) {
                int slot = row * 9 + col;
                if (slot < target.length && target[slot] == null && !reserved[slot]) {
                    target[slot] = spare.get(cursor++);
                }
            }
        }

        // Reserved slots are used last.
        if (reservedSlots != null) {
            for (int slot : reservedSlots) {
                if (cursor >= spare.size()) return;
                if (slot >= 0 && slot < target.length && target[slot] == null) {
                    target[slot] = spare.get(cursor++);
                }
            }
        }
    }

    /** Armour per the lang data when loaded, else by armour words in the name. */
    private static boolean isArmourItem(ItemStack s) {
        // Food is never armour, whatever its name says.
        if (isFood(s)) return false;
        String n = name(s);
        if (SortingConfig.loaded()) return SortingConfig.isArmour(n);
        return slotOfArmour(s) >= 0;
    }

    /**
     * Mode 1: armour grouped by slot (helmet, chest, legs, boots), each group
     * by tier then name; everything else after in name order.
     */
    private static void buildProtectTarget(List<ItemStack> all, ItemStack[] target) {
        List<ItemStack> helm = new ArrayList<>(), chest = new ArrayList<>(),
                legs = new ArrayList<>(), boots = new ArrayList<>(), other = new ArrayList<>();
        for (ItemStack s : all) {
            if (!isArmourItem(s)) { other.add(s); continue; }
            int slot = slotOfArmour(s);
            if (slot == 0) helm.add(s);
            else if (slot == 1) chest.add(s);
            else if (slot == 2) legs.add(s);
            else if (slot == 3) boots.add(s);
            else other.add(s);
        }

        Comparator<ItemStack> byTierThenAlpha = tierNameSkinDurability();
        helm.sort(byTierThenAlpha);
        chest.sort(byTierThenAlpha);
        legs.sort(byTierThenAlpha);
        boots.sort(byTierThenAlpha);
        other.sort(nameSkinDurability());

        // Armour groups first (helmet→chest→legs→boots), the rest after.
        List<ItemStack> sorted = new ArrayList<>();
        sorted.addAll(helm);
        sorted.addAll(chest);
        sorted.addAll(legs);
        sorted.addAll(boots);
        sorted.addAll(other);
        fillTarget(sorted, target);
    }

    /**
     * With lang data loaded: armour with a known tier below the highest tier.
     * Otherwise: anything with an armour word in its name.
     */
    private static boolean isTieredArmour(ItemStack s) {
        if (isFood(s)) return false;
        String n = name(s);
        if (SortingConfig.loaded()) {
            int tier = SortingConfig.armourTier(n);
            return tier >= 0 && tier < SortingConfig.tierCount() - 1;
        }
        return slotOfArmour(s) >= 0;
    }

    /** 0 helm, 1 chest, 2 legs, 3 boots, -1 not armour. */
    private static int slotOfArmour(ItemStack s) {
        if (isFood(s)) return -1;
        String n = name(s);
        // Substring checks in this order, first match wins, e.g. a name with both "legs" and
        // "chest" returns 2.
        if (n.contains("boots")) return 3;
        if (n.contains("trousers") || n.contains("pants") || n.contains("kneepads")
                || n.contains("leg armor") || n.contains("leg armour") || n.contains("legs")) return 2;
        if (n.contains("helmet") || n.contains("hat") || n.contains("goggles")) return 0;
        if (n.contains("bodyarmour") || n.contains("body armour") || n.contains("bodyarmor")
                || n.contains("body armor") || n.contains("coat") || n.contains("sweater")
                || n.contains("vest") || n.contains("jacket") || n.contains("apron")
                || n.contains("chest") || n.contains("body")) return 1;
        return -1;
    }

    private static boolean isFood(ItemStack s) {
        return s != null && s.func_77973_b() instanceof ItemFood;
    }

    /** Ammo guess by name, used when no lang data is loaded. */
    private static boolean isAmmoName(String n) {
        return n.contains("ammo") || n.contains("round") || n.contains("bullet")
                || n.contains("magazine") || n.contains("shell");
    }

    /**
     * Mode 2: kits of armour (helmet, chest, legs, boots) plus a primary gun,
     * two medkits, a med bag or ammo for the gun, and food. When every kit
     * fits in its own row, kits are laid out one per row; otherwise they are
     * packed back to back. Further blocks without armour follow while items
     * remain, then the leftovers fill the empty slots.
     */
    private static void buildDepoTarget(List<ItemStack> all, ItemStack[] target) {
        List<ItemStack> helm = new ArrayList<>(), chest = new ArrayList<>(),
                legs = new ArrayList<>(), boots = new ArrayList<>(),
                gun = new ArrayList<>(), medkit = new ArrayList<>(),
                medbag = new ArrayList<>(), ammo = new ArrayList<>(),
                food = new ArrayList<>(), other = new ArrayList<>();
        for (ItemStack s : all) {
            String n = name(s);
            // The armour check comes first, so a tiered armour piece is never taken as a gun or
            // med.
            if (isTieredArmour(s)) {
                int slot = slotOfArmour(s);
                if (slot == 0) helm.add(s);
                else if (slot == 1) chest.add(s);
                else if (slot == 2) legs.add(s);
                else if (slot == 3) boots.add(s);
                else other.add(s);
            } else if (SortingConfig.isPrimary(n)) {
                gun.add(s);
            } else if (SortingConfig.isMedKit(n)) {
                medkit.add(s);
            } else if (SortingConfig.isMedBag(n)) {
                medbag.add(s);
            } else if (SortingConfig.isAmmo(n) || (!SortingConfig.loaded() && isAmmoName(n))) {
                ammo.add(s);
            } else if (isFood(s)) {
                food.add(s);
            } else {
                other.add(s);
            }
        }
        Comparator<ItemStack> byTierThenAlpha = tierNameSkinDurability();
        helm.sort(byTierThenAlpha);
        chest.sort(byTierThenAlpha);
        legs.sort(byTierThenAlpha);
        boots.sort(byTierThenAlpha);
        gun.sort(gunPrioritySkinDurability());
        food.sort(nameSkinDurability());
        other.sort(nameSkinDurability());

        // Build armour kits: after the helmet, each piece is the first
        // remaining one whose tier is not below the previous piece's; boots
        // fall back to the first remaining pair.
        List<ItemStack[]> kits = new ArrayList<>();   // helm, chest, legs, boots
        // Every pass removes at least one piece: a helmet if any remain, otherwise the first
        // unbounded chest, legs or boots piece, so the loop ends.
        while (!helm.isEmpty() || !chest.isEmpty() || !legs.isEmpty() || !boots.isEmpty()) {
            ItemStack[] k = new ItemStack[4];
            int bound = -1;    // -1: no tier bound yet
            if (!helm.isEmpty()) { k[0] = helm.remove(0); bound = SortingConfig.armourTier(name(k[0])); }
            if (!chest.isEmpty()) {
                k[1] = takeSameOrWorse(chest, bound);
                // When no chest piece meets the bound, the helmet's tier stays the bound for the
                // legs.
                if (k[1] != null) bound = SortingConfig.armourTier(name(k[1]));
            }
            if (!legs.isEmpty()) {
                k[2] = takeSameOrWorse(legs, bound);
                if (k[2] != null) bound = SortingConfig.armourTier(name(k[2]));
            }
            if (!boots.isEmpty()) {
                k[3] = takeSameOrWorse(boots, bound);
                if (k[3] == null && !boots.isEmpty()) k[3] = boots.remove(0);
            }
            kits.add(k);
        }

        int[] next = {0, 0, 0};   // next gun, medkit and med bag index
        int[] slot = {0};
        int rowCount = (target.length + 8) / 9;
        // One kit per row when every kit gets its own row.
        boolean leftRight = !kits.isEmpty() && kits.size() <= rowCount;
        if (leftRight) {
            int kitIdx = 0;
            for (ItemStack[] kit : kits) {
                ItemStack[] tpl = new ItemStack[PATTERN.length];
                tpl[0] = kit[0]; tpl[1] = kit[1]; tpl[2] = kit[2]; tpl[3] = kit[3];
                fillKitNonArmour(tpl, gun, medkit, medbag, ammo, food, next);
                int base = kitIdx * 9;
                for (int i = 0; i < 9 && i < tpl.length; i++) {
                    if (tpl[i] != null) {
                        if (base + i < target.length) target[base + i] = tpl[i];
                    }
                }
                // A tenth template entry does not fit in the row; it joins the leftovers.
                if (tpl.length > 9 && tpl[9] != null) other.add(tpl[9]);
                kitIdx++;
            }
            // The block cursor continues after the kit rows, e.g. 2 kits start it at 18.
            slot[0] = kits.size() * 9;
        } else {
            for (ItemStack[] kit : kits) {
                if (slot[0] >= target.length) break;
                ItemStack[] tpl = new ItemStack[PATTERN.length];
                tpl[0] = kit[0]; tpl[1] = kit[1]; tpl[2] = kit[2]; tpl[3] = kit[3];
                fillKitNonArmour(tpl, gun, medkit, medbag, ammo, food, next);
                placeBlock(tpl, target, slot);
            }
        }

        // Further blocks without armour while guns, meds, ammo or food remain.
        while (slot[0] < target.length) {
            ItemStack[] tpl = new ItemStack[PATTERN.length];
            fillKitNonArmour(tpl, gun, medkit, medbag, ammo, food, next);
            boolean any = false;
            for (ItemStack s : tpl) if (s != null) { any = true; break; }
            // A block with nothing left ends the loop even if slots remain.
            if (!any) break;
            placeBlock(tpl, target, slot);
        }
        // Guns, medkits and med bags past the next[] indices are not added here; computeTarget's
        // fallback places them.
        for (ItemStack x : ammo) {
            other.add(x);
        }
        other.sort(nameSkinDurability());
        if (leftRight) {
            fillRowsSpare(other, target, null);
        } else {
            // Packed mode fills the leftovers into empty slots front to back.
            int p = 0;
            for (int i = 0; i < target.length && p < other.size(); i++) {
                if (target[i] == null) target[i] = other.get(p++);
            }
        }
    }

    /**
     * Removes the first stack whose tier is at least minTier (null if none).
     * Without a bound or without lang data, removes the first stack.
     */
    private static ItemStack takeSameOrWorse(List<ItemStack> pool, int minTier) {
        if (pool.isEmpty()) return null;
        if (minTier < 0 || !SortingConfig.loaded()) return pool.remove(0);
        for (int i = 0; i < pool.size(); i++) {
            if (SortingConfig.armourTier(name(pool.get(i))) >= minTier) return pool.remove(i);
        }
        return null;
    }

    /** Slots 4-8 of a kit template: gun, two medkits, med bag or ammo, food. */
    private static void fillKitNonArmour(ItemStack[] tpl, List<ItemStack> gun,
            List<ItemStack> medkit, List<ItemStack> medbag, List<ItemStack> ammo,
            List<ItemStack> food, int[] next) {
        ItemStack kitRifle = null;
        // Guns, medkits and med bags are read by index instead of removed, so the lists stay whole
        // for the later gun lookups.
        if (next[0] < gun.size()) {
            kitRifle = gun.get(next[0]++);
            tpl[4] = kitRifle;
        }
        if (next[1] < medkit.size()) tpl[5] = medkit.get(next[1]++);
        if (next[1] < medkit.size()) tpl[6] = medkit.get(next[1]++);
        if (next[2] < medbag.size()) tpl[7] = medbag.get(next[2]++);
        // Ammo for the kit's gun takes slot 7 when available.
        if (kitRifle != null) {
            // Only guns not yet given to a kit count as later needs.
            ItemStack kitAmmo = takeAmmoFor(kitRifle, ammo, gun.subList(next[0], gun.size()));
            if (kitAmmo != null) tpl[7] = kitAmmo;
        }
        // One food stack per block, topped up from same-type stacks to
        // min(max stack size, SortingConfig.foodPerBlock()).
        if (!food.isEmpty()) {
            ItemStack spare = food.remove(0);
            // E.g. cap 16 with a first stack of 5 and a later one of 20 gives 16 and leaves 9.
            int cap = Math.min(spare.func_77976_d(), SortingConfig.foodPerBlock());
            for (int i = food.size() - 1; i >= 0 && spare.field_77994_a < cap; i--) {
                ItemStack add = food.get(i);
                if (add != null && sameType(spare, add)) {
                    int moved = Math.min(add.field_77994_a, cap - spare.field_77994_a);
                    spare.field_77994_a += moved;
                    add.field_77994_a -= moved;
                    if (add.field_77994_a <= 0) food.remove(i);
                }
            }
            tpl[8] = spare;
        }
    }

    /** Write a filled kit block into the flat target at cursor, skipping holes. */
    private static void placeBlock(ItemStack[] tpl, ItemStack[] target, int[] slot) {
        for (ItemStack s : tpl) {
            // Empty template cells are skipped, so blocks shrink, e.g. a block without med bag and
            // food places 7 stacks.
            if (s == null) continue;
            if (slot[0] >= target.length) return;
            target[slot[0]++] = s;
        }
    }

    // =========================================================================
    // Click planner (simulated model with cursor)
    // =========================================================================

    private static List<int[]> planMoves(int windowId, Container container, int chestSlots, ItemStack[] target) {
        // Model slots: 0..chestSlots-1 chest, then 36 player slots with their
        // real content. Player slots that are empty now may serve as buffers.
        int modelSize = chestSlots + 36;
        List<ItemStack> model = snapshotModel(container, chestSlots);
        boolean[] used = new boolean[modelSize];
        // Only player slots that are empty now may hold stacks during the plan; stacks the player
        // already had are never picked up or used as sources.
        for (int b = chestSlots; b < modelSize; b++) used[b] = model.get(b) == null;
        // Kept so returnLeftoverBuffers can later move back only what the plan parked in these
        // slots.
        lastPlanBufferSlots = used;
        List<int[]> plan = new ArrayList<>();
        // The plan assumes the real cursor is empty when the first click fires; startSort and the
        // re-plan path both ensure that.
        ItemStack[] cursor = {null};

        // Phase 1: stacks that differ from their slot's target move out to a
        // free slot.
        for (int slot = 0; slot < chestSlots; slot++) {
            ItemStack pres = model.get(slot);
            ItemStack want = target[slot];
            // Only slots whose target is a different type or count are cleared here; slots with no
            // target keep their stack until Phase 2 takes it as a source. When no free slot
            // exists, moveOut emits nothing and the stack stays.
            if (want != null && pres != null && (!sameType(pres, want) || pres.field_77994_a != want.field_77994_a)) {
                moveOut(plan, windowId, model, slot, cursor, target, chestSlots, used);
            }
        }

        // Phase 2: fill each target slot from matching source stacks; whatever
        // stays on the cursor goes to a free slot.
        for (int slot = 0; slot < chestSlots; slot++) {
            ItemStack want = target[slot];
            if (want == null) continue;
            int guard = 0;
            // Loops until the slot holds the wanted type with at least the wanted count; a target
            // stack merged from several chest stacks needs one pass per source.
            while (model.get(slot) == null || !sameType(model.get(slot), want) || model.get(slot).field_77994_a < want.field_77994_a) {
                // Caps the passes for one slot at 64 so a source that never satisfies the slot
                // cannot loop forever.
                if (++guard > 64) break; // safety valve
                int source = findSource(model, target, want, slot, chestSlots, used);
                if (source < 0) break;
                // Pick up the source, then click the target slot: into an empty slot the whole
                // stack goes down, onto the same type it merges up to the max size, onto another
                // type the two swap. A target below the max size (e.g. food capped per block) that
                // the whole stack would overshoot takes single items (right-clicks) instead.
                doClick(plan, windowId, model, source, cursor);
                ItemStack at = model.get(slot);
                int room = want.field_77994_a - (at == null ? 0 : at.field_77994_a);
                if (want.field_77994_a < want.func_77976_d() && (at == null || sameType(at, want))
                        && sameType(cursor[0], want) && cursor[0].field_77994_a > room) {
                    while (room-- > 0) placeOne(plan, windowId, model, slot, cursor);
                } else {
                    doClick(plan, windowId, model, slot, cursor);
                }
                if (cursor[0] != null) {
                    // Whatever is left on the cursor (excess or a swapped-out stack) goes to a
                    // free slot other than the one being filled.
                    flushCursor(plan, windowId, model, cursor, target, slot, chestSlots, used);
                }
            }
        }

        // Phase 3: put down anything still on the cursor.
        if (cursor[0] != null) {
            // -1 excludes no slot.
            int dest = findEmpty(model, target, -1, chestSlots, used);
            if (dest >= 0) {
                doClick(plan, windowId, model, dest, cursor);
            } else {
                LOGGER.warn("Sort plan ended with cursor holding {} (no free slot anywhere)", cursor[0]);
            }
        }

        return plan;
    }

    // --- click emit with model update ---------------------------------------

    /** Emit one click packet to the plan and replay its effect on the model. */
    private static void doClick(List<int[]> plan, int windowId, List<ItemStack> model, int slot, ItemStack[] cursor) {
        // Entries are {windowId, slot, button 0, mode 0}, the same form Phase 2 fires.
        plan.add(new int[]{windowId, slot, 0, 0});
        applyToModel(model, slot, cursor);
    }

    /** Emit one right-click that puts a single held item into the slot (empty or same type). */
    private static void placeOne(List<int[]> plan, int windowId, List<ItemStack> model, int slot, ItemStack[] cursor) {
        plan.add(new int[]{windowId, slot, 1, 0});
        applyOneToModel(model, slot, cursor);
    }

    /** Replay a right-click with a held stack: one item goes into the empty or same-type slot. */
    private static void applyOneToModel(List<ItemStack> model, int slot, ItemStack[] cursor) {
        ItemStack one = cursor[0].func_77979_a(1);
        if (model.get(slot) == null) model.set(slot, one); else model.get(slot).field_77994_a++;
        if (cursor[0].field_77994_a <= 0) cursor[0] = null;
    }

    /** Replay a simple left-click on the model's slot-and-cursor state. */
    private static void applyToModel(List<ItemStack> model, int slot, ItemStack[] cursor) {
        // Mirrors a left-click: empty cursor picks up the whole slot, an empty slot takes the
        // whole cursor, same type merges, anything else swaps. E.g. cursor 40 onto 50 with max 64
        // leaves the slot at 64 and 26 on the cursor.
        ItemStack c = cursor[0], s = model.get(slot);
        if (c == null) {
            cursor[0] = s;
            model.set(slot, null);
        } else if (s == null) {
            model.set(slot, c);
            cursor[0] = null;
        } else if (sameType(c, s)) {
            int max = s.func_77976_d();
            int move = Math.min(c.field_77994_a, max - s.field_77994_a);
            // A full slot of the same type takes nothing and the cursor keeps its stack.
            if (move > 0) {
                s.field_77994_a += move;
                c.field_77994_a -= move;
                if (c.field_77994_a <= 0) cursor[0] = null;
            }
        } else {
            model.set(slot, c);
            cursor[0] = s;
        }
    }

    private static List<ItemStack> snapshotModel(Container container, int chestSlots) {
        int modelSize = chestSlots + 36;
        List<ItemStack> model = new ArrayList<>(modelSize);
        // Model index i is container slot i: chest slots first, then the 36 player slots, so plan
        // slot numbers go straight into the click call.
        for (int i = 0; i < modelSize; i++) {
            ItemStack st = container.func_75139_a(i).func_75211_c();
            model.add(st == null ? null : st.func_77946_l());
        }
        return model;
    }

    // --- movement primitives ------------------------------------------------

    /** Pick up the stack in fromSlot and put it into a free slot. */
    private static void moveOut(List<int[]> plan, int windowId, List<ItemStack> model, int fromSlot,
                                ItemStack[] cursor, ItemStack[] target, int chestSlots, boolean[] usedBuffer) {
        // Nothing is picked up when no free slot exists, so the cursor never holds a stack with
        // nowhere to go.
        int dest = findEmpty(model, target, fromSlot, chestSlots, usedBuffer);
        if (dest < 0) return;
        doClick(plan, windowId, model, fromSlot, cursor);
        doClick(plan, windowId, model, dest, cursor);
    }

    /** Put the held stack into a free slot other than the excluded one. */
    private static void flushCursor(List<int[]> plan, int windowId, List<ItemStack> model,
                                    ItemStack[] cursor, ItemStack[] target,
                                    int exclude, int chestSlots, boolean[] usedBuffer) {
        if (cursor[0] == null) return;
        int dest = findEmpty(model, target, exclude, chestSlots, usedBuffer);
        if (dest < 0) return;
        doClick(plan, windowId, model, dest, cursor);
    }

    /** First empty slot: chest slots with no target first, then any empty
     *  chest slot, then a player slot that was empty when the plan started. */
    private static int findEmpty(List<ItemStack> model, ItemStack[] target, int exclude,
                                 int chestSlots, boolean[] usedBuffer) {
        // Slots with no target are tried first so a parked stack does not block a slot that still
        // has to be filled.
        for (int i = 0; i < chestSlots; i++) {
            if (i != exclude && model.get(i) == null && target[i] == null) return i;
        }
        for (int i = 0; i < chestSlots; i++) {
            if (i != exclude && model.get(i) == null) return i;
        }
        // Player slots qualify only if they were empty when the plan was made.
        for (int i = chestSlots; i < model.size(); i++) if (usedBuffer[i] && model.get(i) == null) return i;
        return -1;
    }

    /** A chest or buffer slot holding the wanted item, preferring slots whose
     *  own target is not that same item. */
    private static int findSource(List<ItemStack> model, ItemStack[] target, ItemStack want, int exclude, int chestSlots,
                                  boolean[] usedBuffer) {
        // First pass skips chest slots that already hold what their own target wants, so correctly
        // placed stacks are not stripped to feed another slot.
        for (int i = 0; i < model.size(); i++) {
            if (i != exclude && model.get(i) != null && sameType(model.get(i), want)
                    && (i < chestSlots || usedBuffer[i])) {
                if (i < chestSlots) {
                    ItemStack reserved = target[i];
                    if (reserved != null && sameType(model.get(i), reserved)) continue;
                }
                return i;
            }
        }
        // Second pass takes any match, including a correctly placed stack, when nothing else is
        // left.
        for (int i = 0; i < model.size(); i++) {
            if (i != exclude && model.get(i) != null && sameType(model.get(i), want)
                    && (i < chestSlots || usedBuffer[i])) return i;
        }
        return -1;
    }
}

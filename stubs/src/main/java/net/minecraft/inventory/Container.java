// Stand-in for Minecraft 1.8.9's Container: a window's slot list with real item moves (click, shift-click, drop).
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public abstract class Container {
    public List<Slot> field_75151_b = new ArrayList<>();
    public int field_75152_c;

    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        return slot;
    }

    /** The 27 main-inventory slots from y = top, then the hotbar 58 px lower. */
    protected void addPlayerSlots(InventoryPlayer inv, int top) {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) func_75146_a(new Slot(inv.field_70462_a, 9 + r * 9 + c, 8 + c * 18, top + r * 18));
        for (int c = 0; c < 9; c++) func_75146_a(new Slot(inv.field_70462_a, c, 8 + c * 18, top + 58));
    }

    public Slot func_75139_a(int index) { return field_75151_b.get(index); }

    /** Called after every click (the workbench recomputes its result here). */
    public void func_75142_b() {}

    /** transferStackInSlot (shift-click); null when nothing moved. */
    public ItemStack func_82846_b(EntityPlayer player, int index) { return null; }

    /** Shift-click helper: moves slot index into [start, end); returns what was there, or null if nothing moved. */
    protected ItemStack transfer(EntityPlayer player, int index, int start, int end, boolean reverse) {
        Slot slot = field_75151_b.get(index);
        ItemStack st = slot.func_75211_c();
        if (st == null) return null;
        ItemStack before = st.func_77946_l();
        func_75135_a(st, start, end, reverse);
        if (st.field_77994_a == before.field_77994_a) return null;
        if (st.field_77994_a == 0) slot.func_75215_d(null);
        slot.func_82870_a(player, before);
        return before;
    }

    /** mergeItemStack: fills matching stacks first, then empty slots. */
    protected boolean func_75135_a(ItemStack st, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; k < end - start && st.field_77994_a > 0; k++) {
                Slot s = field_75151_b.get(reverse ? end - 1 - k : start + k);
                ItemStack t = s.func_75211_c();
                if (pass == 0 && t != null && st.func_77985_e() && t.func_77969_a(st) && ItemStack.func_77970_a(t, st)) {
                    int n = Math.min(st.field_77994_a, t.func_77976_d() - t.field_77994_a);
                    if (n > 0) {
                        t.field_77994_a += n;
                        st.field_77994_a -= n;
                        moved = true;
                    }
                } else if (pass == 1 && t == null && s.func_75214_a(st)) {
                    s.func_75215_d(st.func_77979_a(st.field_77994_a));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * slotClick: mode 0 = click (button 0 whole stack, 1 one item / half), 1 = shift-click,
     * 4 = drop from the slot (button 0 one item, 1 the whole stack). Slot -999 = outside the window.
     */
    public ItemStack func_75144_a(int slotId, int button, int mode, EntityPlayer player) {
        InventoryPlayer inv = player.field_71071_by;
        ItemStack held = inv.func_70445_o();
        ItemStack result = null;
        // Only modes 0, 1 and 4 are handled, and any other mode leaves the slots as they are and
        // returns null. Minecraft's slotClick also handles mode 2 (number-key swap with a hotbar
        // slot), mode 3 (creative middle-click copy), mode 5 (drag spreading) and mode 6
        // (double-click gathering).
        if (mode == 0 && (button == 0 || button == 1)) {
            if (slotId == -999) {
                if (held != null) {
                    player.func_71019_a(button == 0 ? held : held.func_77979_a(1), true);
                    if (button == 0 || held.field_77994_a == 0) inv.func_70437_b(null);
                }
            } else if (slotId >= 0) {
                Slot s = field_75151_b.get(slotId);
                ItemStack in = s.func_75211_c();
                if (in != null) result = in.func_77946_l();
                if (in == null) {
                    if (held != null && s.func_75214_a(held)) {
                        s.func_75215_d(held.func_77979_a(button == 0 ? held.field_77994_a : 1));
                        if (held.field_77994_a == 0) inv.func_70437_b(null);
                    }
                } else if (held == null) {
                    ItemStack taken = s.func_75209_a(button == 0 ? in.field_77994_a : (in.field_77994_a + 1) / 2);
                    inv.func_70437_b(taken);
                    s.func_82870_a(player, taken);
                } else if (s.func_75214_a(held)) {
                    if (in.func_77969_a(held) && ItemStack.func_77970_a(in, held)) {
                        int n = Math.min(button == 0 ? held.field_77994_a : 1, in.func_77976_d() - in.field_77994_a);
                        if (n > 0) {
                            in.field_77994_a += n;
                            held.field_77994_a -= n;
                            if (held.field_77994_a == 0) inv.func_70437_b(null);
                        }
                    } else {
                        s.func_75215_d(held);
                        inv.func_70437_b(in);
                    }
                } else if (in.func_77969_a(held) && ItemStack.func_77970_a(in, held)
                        && held.field_77994_a + in.field_77994_a <= held.func_77976_d()) {
                    held.field_77994_a += in.field_77994_a;
                    s.func_82870_a(player, s.func_75209_a(in.field_77994_a));
                }
            }
        } else if (mode == 1 && (button == 0 || button == 1) && slotId >= 0) {
            Slot s = field_75151_b.get(slotId);
            ItemStack moved;
            while ((moved = func_82846_b(player, slotId)) != null) {
                if (result == null) result = moved;
                func_75142_b();
                if (!s.func_75216_d() || s.func_75211_c().func_77973_b() != moved.func_77973_b()) break;
            }
        } else if (mode == 4 && slotId >= 0 && held == null) {
            Slot s = field_75151_b.get(slotId);
            if (s.func_75216_d()) {
                ItemStack d = s.func_75209_a(button == 0 ? 1 : s.func_75211_c().field_77994_a);
                s.func_82870_a(player, d);
                player.func_71019_a(d, true);
            }
        }
        // This stub calls detectAndSendChanges after every click, and the workbench stub uses that
        // call to recompute its result. In Minecraft, changing a crafting-grid slot itself
        // triggers onCraftMatrixChanged, and the server sends slot changes after the click.
        func_75142_b();
        return result;
    }

    /** onContainerClosed: the stack on the cursor goes back into the inventory. */
    public void func_75134_a(EntityPlayer player) {
        InventoryPlayer inv = player.field_71071_by;
        // The cursor stack goes back into the inventory and is dropped only if it does not fit.
        // Minecraft's onContainerClosed drops the cursor stack outright.
        if (inv.func_70445_o() != null) {
            returnToPlayer(player, inv.func_70445_o());
            inv.func_70437_b(null);
        }
    }

    /** Puts a stack back into the player's inventory; whatever does not fit is dropped. */
    protected static void returnToPlayer(EntityPlayer player, ItemStack stack) {
        if (stack != null && !player.field_71071_by.func_70441_a(stack)) player.func_71019_a(stack, false);
    }
}

package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.f.SortingConfig;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * The buttons drawn above containers (f/ChestSortGui, f/CraftButtonOverlay), both on by
 * the backend bundle's flags. At the host's 427x240 GUI a 3-row chest sits at (125, 36) and a workbench
 * at (125, 37), 176 wide; the buttons are 12 high and end 4 above the window.
 */
class ContainerButtonsTest {

    @BeforeEach
    @AfterEach
    void emptyInventory() throws Exception {
        TestHost.get();
        HostState.clearInventory();
        TestHost.run(":close", 1);
        HostState.clearInventory();
    }

    /** "A-Z" is the last of the five sort buttons, x 295-325, y 20-32. */
    @Test
    void sortButtonSortsTheChest() throws Exception {
        TestHost.run(":open chest 3", 1);
        TestHost.run(":give minecraft:paper 12 0", 1);
        TestHost.run(":click 140 60", 1); // picks up slot 0; a press on A-Z then keeps the held stack
        String out = TestHost.run(":click 310 26", 2) + TestHost.run(":inv", 0);
        assertTrue(out.contains("[inv] cursor: Paper x12") && !out.contains("[drop]"), out);
        HostState.clearInventory();
        TestHost.run(":give minecraft:stone 5 0", 0);
        TestHost.run(":give minecraft:dirt 3 4", 0);
        TestHost.run(":give minecraft:cobblestone 7 8", 2);
        TestHost.run(":click 310 26", 1);
        assertTrue(TestHost.until(() -> name(0).equals("Cobblestone") && name(1).equals("Dirt") && name(2).equals("Stone")));
        String inv = TestHost.run(":inv", 0);
        assertTrue(inv.endsWith("[inv] 0: Cobblestone x7 (minecraft:cobblestone)\n[inv] 1: Dirt x3 (minecraft:dirt)\n"
                + "[inv] 2: Stone x5 (minecraft:stone)\n"), inv);
    }

    /** ChestSorter's planner: "Kits H" (x 101-149) tops food up to 16 a block with single items. */
    @Test
    void kitSortCapsFoodPerBlock() throws Exception {
        TestHost.run(":open chest 3", 1);
        TestHost.run(":give minecraft:bread 5 0", 0);
        TestHost.run(":give minecraft:bread 20 1", 2);
        TestHost.run(":click 125 26", 1);
        assertTrue(TestHost.until(() -> count(0) == 16 && count(1) == 9), TestHost.run(":inv", 0));
    }

    /** SortingConfig.armourTier: the name fallback covers the last tier too. */
    @Test
    void armourTierByEveryTierName() {
        assertEquals(1, SortingConfig.armourTier("Spetsnaz Gloves"));
        assertEquals(2, SortingConfig.armourTier("French GIGN Helmet"));
    }

    private static int count(int slot) {
        ItemStack s = HostState.player().field_71070_bA.func_75139_a(slot).func_75211_c();
        return s == null ? 0 : s.field_77994_a;
    }

    private static String name(int slot) {
        ItemStack s = HostState.player().field_71070_bA.func_75139_a(slot).func_75211_c();
        return s == null ? "" : s.func_82833_r();
    }

    /** "Craft Blocks" is x 171-255, y 21-33. */
    @Test
    void craftBlocksButtonCompactsIngots() throws Exception {
        TestHost.run(":give minecraft:iron_ingot 20", 0);
        TestHost.run(":open workbench", 1);
        String out = TestHost.run(":click 211 27", "Craft blocks");
        assertTrue(out.contains("[chat] [MCBTools] Craft blocks done: 2 blocks crafted."), out);
        String inv = TestHost.run(":inv", 0);
        assertTrue(inv.endsWith(": Iron Ingot x2 (minecraft:iron_ingot)\n[inv] 45: Block of Iron x2 (minecraft:iron_block)\n"), inv);
    }

    /** BlockCrafter: no quartz in the 3x3 grid (its block takes four), no charcoal (coal:1) for coal. */
    @Test
    void craftBlocksTakesOnlyNineItemRecipes() throws Exception {
        TestHost.run(":give minecraft:quartz 20", 0);
        TestHost.run(":give minecraft:dirt 5", 0);
        TestHost.run(":open workbench", 1);
        String out = TestHost.run(":click 211 27", "[chat]");
        assertTrue(out.contains("[chat] [MCBTools] Nothing to compact: no materials with 9+ for a block recipe.")
                && !out.contains("[drop]"), out);
        TestHost.run(":close", 1);
        HostState.clearInventory();
        Item coal = Item.field_150901_e.func_82594_a(new ResourceLocation("minecraft:coal"));
        HostState.player().field_71071_by.field_70462_a[0] = new ItemStack(coal, 9, 1);
        HostState.player().field_71071_by.field_70462_a[1] = new ItemStack(coal, 9, 0);
        TestHost.run(":open workbench", 1);
        out = TestHost.run(":click 211 27", "[chat]");
        assertTrue(out.contains("[chat] [MCBTools] Craft blocks done: 1 block crafted.") && !out.contains("[drop]"), out);
        assertEquals(1, HostState.player().field_71071_by.field_70462_a[0].func_77952_i(), "the charcoal stays");
        assertEquals(9, HostState.player().field_71071_by.field_70462_a[0].field_77994_a);
    }

    /** BlockCrafter.onTick: a run stopped by an error does not also say "Nothing to compact". */
    @Test
    void errorStopIsTheOnlyReport() throws Exception {
        for (int i = 0; i < 36; i++) TestHost.run(":give minecraft:iron_block 64", 0);
        TestHost.run(":open workbench", 0);
        for (int slot = 1; slot <= 9; slot++) TestHost.run(":give minecraft:iron_ingot 1 " + slot, 0);
        int from = TestHost.mark();
        TestHost.run(":click 211 27", "Craft blocks stopped");
        TestHost.get().tick(5);
        String out = TestHost.output(from);
        assertTrue(out.contains("[chat] [MCBTools] Craft blocks stopped: inventory full (result can't be moved)."), out);
        assertFalse(out.contains("Nothing to compact"), out);
    }
}

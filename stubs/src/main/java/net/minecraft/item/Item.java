// Stand-in for Minecraft 1.8.9's Item plus its registry, holding a small built-in set of minecraft: items.
package net.minecraft.item;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.util.ResourceLocation;

public class Item {
    public static final RegistryNamespaced<ResourceLocation, Item> field_150901_e = new RegistryNamespaced<>();

    static {
        block(1, "stone", "Stone", "stone");
        block(2, "grass", "Grass Block", "grass");
        block(3, "dirt", "Dirt", "dirt");
        block(4, "cobblestone", "Cobblestone", "stonebrick");
        block(5, "planks", "Oak Wood Planks", "wood");
        block(12, "sand", "Sand", "sand");
        block(13, "gravel", "Gravel", "gravel");
        block(17, "log", "Oak Wood", "log");
        block(20, "glass", "Glass", "glass");
        block(35, "wool", "White Wool", "cloth").metaNames = new String[] {"White Wool", "Orange Wool",
                "Magenta Wool", "Light Blue Wool", "Yellow Wool", "Lime Wool", "Pink Wool", "Gray Wool",
                "Light Gray Wool", "Cyan Wool", "Purple Wool", "Blue Wool", "Brown Wool", "Green Wool",
                "Red Wool", "Black Wool"};
        block(41, "gold_block", "Block of Gold", "blockGold");
        block(42, "iron_block", "Block of Iron", "blockIron");
        block(44, "stone_slab", "Stone Slab", "stoneSlab");
        block(46, "tnt", "TNT", "tnt");
        block(49, "obsidian", "Obsidian", "obsidian");
        block(54, "chest", "Chest", "chest");
        block(57, "diamond_block", "Block of Diamond", "blockDiamond");
        block(58, "crafting_table", "Crafting Table", "workbench");
        block(101, "iron_bars", "Iron Bars", "fenceIron");
        block(133, "emerald_block", "Block of Emerald", "blockEmerald");
        block(146, "trapped_chest", "Trapped Chest", "chestTrap");
        block(152, "redstone_block", "Block of Redstone", "blockRedstone");
        block(155, "quartz_block", "Block of Quartz", "quartzBlock");
        block(170, "hay_block", "Hay Bale", "hayBlock");
        block(173, "coal_block", "Block of Coal", "blockCoal");
        item(256, "iron_shovel", "Iron Shovel", "shovelIron", 1, 250);
        item(257, "iron_pickaxe", "Iron Pickaxe", "pickaxeIron", 1, 250);
        item(258, "iron_axe", "Iron Axe", "hatchetIron", 1, 250);
        food(260, "apple", "Apple", "apple");
        item(261, "bow", "Bow", "bow", 1, 384);
        item(262, "arrow", "Arrow", "arrow", 64, 0);
        item(263, "coal", "Coal", "coal", 64, 0);
        item(264, "diamond", "Diamond", "diamond", 64, 0);
        item(265, "iron_ingot", "Iron Ingot", "ingotIron", 64, 0);
        item(266, "gold_ingot", "Gold Ingot", "ingotGold", 64, 0);
        item(267, "iron_sword", "Iron Sword", "swordIron", 1, 250);
        item(276, "diamond_sword", "Diamond Sword", "swordDiamond", 1, 1561);
        item(278, "diamond_pickaxe", "Diamond Pickaxe", "pickaxeDiamond", 1, 1561);
        item(296, "wheat", "Wheat", "wheat", 64, 0);
        food(297, "bread", "Bread", "bread");
        food(320, "cooked_porkchop", "Cooked Porkchop", "porkchopCooked");
        item(324, "wooden_door", "Oak Door", "doorOak", 64, 0);
        item(326, "water_bucket", "Water Bucket", "bucketWater", 1, 0);
        item(331, "redstone", "Redstone", "redstone", 64, 0);
        item(339, "paper", "Paper", "paper", 64, 0);
        item(355, "bed", "Bed", "bed", 1, 0);
        food(364, "cooked_beef", "Steak", "beefCooked");
        item(388, "emerald", "Emerald", "emerald", 64, 0);
        item(397, "skull", "Skeleton Skull", "skull", 64, 0).metaNames = new String[] {"Skeleton Skull",
                "Wither Skeleton Skull", "Zombie Head", "Head", "Creeper Head"};
        item(406, "quartz", "Nether Quartz", "netherquartz", 64, 0);
    }

    private final String unlocalizedName;
    private final String displayName;
    private final int maxStackSize;
    private final int maxDamage;
    private String[] metaNames;

    public Item(String unlocalizedName, String displayName, int maxStackSize, int maxDamage) {
        this.unlocalizedName = unlocalizedName;
        this.displayName = displayName;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
    }

    private static Item register(int id, String name, Item item) {
        field_150901_e.func_177775_a(id, new ResourceLocation(name), item);
        return item;
    }

    private static Item block(int id, String name, String display, String unloc) {
        return register(id, name, new ItemBlock(unloc, display));
    }

    private static Item food(int id, String name, String display, String unloc) {
        return register(id, name, new ItemFood(unloc, display));
    }

    private static Item item(int id, String name, String display, String unloc, int maxStack, int maxDamage) {
        return register(id, name, new Item("item." + unloc, display, maxStack, maxDamage));
    }

    public static int func_150891_b(Item item) { return item == null ? 0 : field_150901_e.func_148757_b(item); }

    public static Item func_150899_d(int id) { return field_150901_e.func_148754_a(id); }

    /** unlocalised name, e.g. "item.paper" or "tile.stonebrick" */
    public String func_77658_a() { return unlocalizedName; }

    /** display name of a stack of this item */
    public String func_77653_i(ItemStack stack) {
        int meta = stack.func_77960_j();
        return metaNames != null && meta >= 0 && meta < metaNames.length ? metaNames[meta] : displayName;
    }

    public int func_77639_j() { return maxStackSize; }

    public int func_77612_l() { return maxDamage; }

    /** is damageable */
    public boolean func_77645_m() { return maxDamage > 0 && metaNames == null; }

    public double getDurabilityForDisplay(ItemStack stack) {
        return maxDamage == 0 ? 0 : (double) stack.func_77952_i() / maxDamage;
    }

    public FontRenderer getFontRenderer(ItemStack stack) { return null; }

    public EnumAction func_77661_b(ItemStack stack) { return EnumAction.NONE; }

    public EnumRarity func_77613_e(ItemStack stack) { return EnumRarity.COMMON; }
}

// Stand-in for Minecraft 1.8.9's Item plus its registry: a small set of minecraft: items and the server's modded ones.
package net.minecraft.item;

import java.util.List;

import com.flansmod.common.guns.EnumAttachmentType;
import com.flansmod.common.guns.ItemAttachment;
import com.flansmod.common.guns.ItemGun;
import com.flansmod.common.parts.ItemPart;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.util.ResourceLocation;

public class Item {
    /**
     * Only the items registered in the static block below exist. Minecraft's registry holds every
     * vanilla item and block item.
     */
    public static final RegistryNamespaced<ResourceLocation, Item> field_150901_e = new RegistryNamespaced<>();
    private static int nextModdedId = 4096;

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
        // Wool is the only block here with per-metadata names. Stone, planks, logs and slabs show
        // one name for every meta, while Minecraft names their variants.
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
        // The bow and the swords are plain Items here, so their use action stays NONE. In
        // Minecraft a bow reports BOW and a sword reports BLOCK.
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
        // The server's Survivor NPC egg (meta 35), named in g/KitCatalog's npc kit.
        register(383, "spawn_egg", new Item("item.monsterPlacer", "Spawn Egg", 64, 0) {
            @Override
            public String func_77653_i(ItemStack stack) { return stack.func_77960_j() == 35 ? "Spawn Survivor" : super.func_77653_i(stack); }
        });
        item(388, "emerald", "Emerald", "emerald", 64, 0);
        item(397, "skull", "Skeleton Skull", "skull", 64, 0).metaNames = new String[] {"Skeleton Skull",
                "Wither Skeleton Skull", "Zombie Head", "Head", "Creeper Head"};
        item(406, "quartz", "Nether Quartz", "netherquartz", 64, 0);

        // The game server's modded items (Flans Mod's flansmod:, its own mcbblocks:) that the mod names,
        // with the display names its kits and sorting settings (stubs/backend.json bundle) use.
        modded("mcbblocks:blockConcrete", new ItemBlock("blockConcrete", "Concrete Block"));
        modded("mcbblocks:blockSteel", new ItemBlock("blockSteel", "Steel Block"));
        gun("hk416", "HK416", 30);
        gun("mtar", "MTAR", 30);
        gun("aug", "AUG", 30);
        gun("acr", "ACR", 30);
        gun("m16a4", "M16A4", 30);
        gun("m60", "M60E4", 100);
        gun("fnscar", "FN SCAR", 20);
        gun("p90", "P90", 50);
        gun("aps", "APS", 26);
        gun("barrett", "Barrett", 10);
        gun("minigun", "Minigun", 200);
        gun("hcar", "HCAR", 20);
        modded("flansmod:gl1", new ItemGun("gl1", "GL1 Grenade Launcher", "Impact Grenade", 1));
        modded("flansmod:gl6", new ItemGun("gl6", "GL6 Grenade Launcher", "Impact Grenade", 6));
        flan("impactGrenade", "Impact Grenade", 16);
        flan("m67", "M67 Grenade", 16);
        flan("huge_explosive", "Large Explosive", 16);
        flan("c4", "C4", 16);
        flan("c4Remote", "C4 Remote", 1);
        flan("sentryGun", "Sentry Gun", 1);
        flan("mwParachute", "Parachute", 1);
        flan("mwMedKit", "Medkit", 16);
        flan("mwMedicBag", "Deployable Medic Bag", 16);
        flan("juggernautHelmetGreen", "Juggernaut Helmet (Green)", 1);
        flan("juggernautBodyGreen", "Juggernaut Body Armor (Green)", 1);
        flan("spetsnazHelmet", "Spetsnaz Helmet", 1);
        flan("spetsnazJacket", "Spetsnaz Jacket", 1);
        flan("spetsnazTrousers", "Spetsnaz Trousers", 1);
        flan("spetsnazBoots", "Spetsnaz Boots", 1);
        flan("gignPants", "French GIGN Pants", 1);
        flan("gignBoots", "French GIGN Boots", 1);
        modded("flansmod:redDot", new ItemAttachment("redDot", "Red Dot Sight", EnumAttachmentType.sights));
        modded("flansmod:foregrip", new ItemAttachment("foregrip", "Foregrip", EnumAttachmentType.grip));
        modded("flansmod:silencer", new ItemAttachment("silencer", "Silencer", EnumAttachmentType.barrel));
        // The factory parts of f/ChestSorter, rarest first.
        for (String part : new String[] {"Nuclear Reactor Core", "Blast Furnace", "Engine", "Fluid Tank", "Electric Pump",
                "Reactor Turbine", "Electrical Substation", "Electric Dynamo", "Solar Panel", "Grinding Mill", "Windmill Sails",
                "Ammunition Loading Press", "Head Saw", "Concrete Mixer", "Factory Foundation Level 3",
                "Factory Foundation Level 2", "Factory Foundation Level 1"}) {
            String name = part.toLowerCase().replace(' ', '_');
            modded("flansmod:" + name, new ItemPart(name, part, "Factory part"));
        }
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

    private static Item modded(String name, Item item) {
        return register(nextModdedId++, name, item);
    }

    /** A Flans gun and its ammo, "flansmod:NAME" and "flansmod:NAMEAmmo". */
    private static void gun(String name, String display, int rounds) {
        modded("flansmod:" + name, new ItemGun(name, display, display + " Ammo", rounds));
        flan(name + "Ammo", display + " Ammo", 16);
    }

    private static void flan(String name, String display, int maxStack) {
        modded("flansmod:" + name, new Item("item." + name, display, maxStack, 0));
    }

    public static int func_150891_b(Item item) { return item == null ? 0 : field_150901_e.func_148757_b(item); }

    public static Item func_150899_d(int id) { return field_150901_e.func_148754_a(id); }

    /** unlocalised name, e.g. "item.paper" or "tile.stonebrick" */
    public String func_77658_a() { return unlocalizedName; }

    /** display name of a stack of this item */
    public String func_77653_i(ItemStack stack) {
        int meta = stack.func_77960_j();
        // Names are fixed English strings chosen by metadata. Minecraft translates the unlocalised
        // name plus ".name" through the current language file.
        return metaNames != null && meta >= 0 && meta < metaNames.length ? metaNames[meta] : displayName;
    }

    /** addInformation: the item's own tooltip lines, below its name */
    public void func_77624_a(ItemStack stack, EntityPlayer player, List<String> lines, boolean advanced) {}

    public int func_77639_j() { return maxStackSize; }

    public int func_77612_l() { return maxDamage; }

    /** is damageable */
    public boolean func_77645_m() { return maxDamage > 0 && metaNames == null; }

    public double getDurabilityForDisplay(ItemStack stack) {
        return maxDamage == 0 ? 0 : (double) stack.func_77952_i() / maxDamage;
    }

    public FontRenderer getFontRenderer(ItemStack stack) { return null; }

    public EnumAction func_77661_b(ItemStack stack) { return EnumAction.NONE; }

    /**
     * Always COMMON; Minecraft's default gives RARE for an enchanted stack.
     */
    public EnumRarity func_77613_e(ItemStack stack) { return EnumRarity.COMMON; }
}

// Stand-in for Minecraft 1.8.9's EnumRarity: item rarity and its name colour.
package net.minecraft.item;

import net.minecraft.util.EnumChatFormatting;

public enum EnumRarity {
    COMMON(EnumChatFormatting.WHITE), UNCOMMON(EnumChatFormatting.YELLOW),
    RARE(EnumChatFormatting.AQUA), EPIC(EnumChatFormatting.LIGHT_PURPLE);

    public final EnumChatFormatting field_77937_e;

    EnumRarity(EnumChatFormatting colour) {
        field_77937_e = colour;
    }
}

// Stand-in for Minecraft 1.8.9's EnumChatFormatting: the colours used here; toString() is the section-sign code.
package net.minecraft.util;

public enum EnumChatFormatting {
    DARK_AQUA('3'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    private final String code;

    EnumChatFormatting(char c) {
        code = "\u00a7" + c;
    }

    @Override
    public String toString() { return code; }
}

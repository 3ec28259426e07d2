// Stand-in for Minecraft 1.8.9's ChatComponentText: a text chat line (no siblings).
package net.minecraft.util;

public class ChatComponentText implements IChatComponent {
    private final String text;
    private ChatStyle style;

    public ChatComponentText(String text) {
        this.text = text;
    }

    @Override
    public String func_150260_c() { return text; }

    @Override
    public ChatStyle func_150256_b() {
        if (style == null) style = new ChatStyle();
        return style;
    }

    @Override
    public IChatComponent func_150255_a(ChatStyle style) {
        this.style = style;
        return this;
    }

    /**
     * Returns the bare text; the real toString also shows siblings and style.
     */
    @Override
    public String toString() { return text; }
}

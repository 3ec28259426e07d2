// Stand-in for Minecraft 1.8.9's IChatComponent: a chat line with a style.
package net.minecraft.util;

public interface IChatComponent {
    /** Plain text, colour codes kept. */
    String func_150260_c();

    ChatStyle func_150256_b();

    IChatComponent func_150255_a(ChatStyle style);
}

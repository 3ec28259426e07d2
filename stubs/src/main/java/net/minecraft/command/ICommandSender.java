// Stand-in for Minecraft 1.8.9's ICommandSender: something that can be shown chat lines.
package net.minecraft.command;

import net.minecraft.util.IChatComponent;

public interface ICommandSender {
    /** show a chat line to this sender */
    void func_145747_a(IChatComponent message);
}

// Stand-in for Minecraft 1.8.9's chat HoverEvent: an action and the text shown on hover.
package net.minecraft.event;

import net.minecraft.util.IChatComponent;

public class HoverEvent {
    private final Action action;
    private final IChatComponent value;

    public HoverEvent(Action action, IChatComponent value) {
        this.action = action;
        this.value = value;
    }

    public enum Action { SHOW_TEXT }
}

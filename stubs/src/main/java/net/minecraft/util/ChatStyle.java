// Stand-in for Minecraft 1.8.9's ChatStyle: click and hover events of a chat line.
package net.minecraft.util;

import net.minecraft.event.ClickEvent;
import net.minecraft.event.HoverEvent;

public class ChatStyle {
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;

    public ChatStyle func_150241_a(ClickEvent e) {
        clickEvent = e;
        return this;
    }

    public ChatStyle func_150209_a(HoverEvent e) {
        hoverEvent = e;
        return this;
    }

    public ClickEvent func_150235_h() { return clickEvent; }
}

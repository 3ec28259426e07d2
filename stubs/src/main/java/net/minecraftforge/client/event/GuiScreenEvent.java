// Stand-in for Forge's GuiScreenEvent: MouseInputEvent.Pre is posted before the open screen handles mouse input; cancelling it skips the screen's handling.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class GuiScreenEvent extends Event {
    public static class MouseInputEvent extends GuiScreenEvent {
        public static class Pre extends MouseInputEvent {}
    }
}

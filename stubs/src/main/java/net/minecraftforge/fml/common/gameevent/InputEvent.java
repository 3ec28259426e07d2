// Stand-in for FML's InputEvent: posted after a key or mouse input.
package net.minecraftforge.fml.common.gameevent;

import net.minecraftforge.fml.common.eventhandler.Event;

public class InputEvent extends Event {
    public static class KeyInputEvent extends InputEvent {}

    public static class MouseInputEvent extends InputEvent {}
}

// Stand-in for FML's ClientRegistry: key bindings need no registration here (every KeyBinding is live).
package net.minecraftforge.fml.client.registry;

import net.minecraft.client.settings.KeyBinding;

public class ClientRegistry {
    public static void registerKeyBinding(KeyBinding key) {}
}

// Stand-in for Minecraft 1.8.9's GuiChest: a chest window (height from the row count).
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.ContainerChest;

public class GuiChest extends GuiContainer {
    public GuiChest(ContainerChest container) {
        super(container);
        field_147000_g = 114 + (container.field_75151_b.size() - 36) / 9 * 18;
    }
}

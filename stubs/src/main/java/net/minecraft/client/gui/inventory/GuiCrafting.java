// Stand-in for Minecraft 1.8.9's GuiCrafting: the crafting-table window.
package net.minecraft.client.gui.inventory;

import net.minecraft.inventory.ContainerWorkbench;

public class GuiCrafting extends GuiContainer {
    public GuiCrafting(ContainerWorkbench container) {
        super(container);
    }
}

// Stand-in for Flans Mod's ItemPart: a crafting part (the server's factory parts say "Factory part" in their description).
package com.flansmod.common.parts;

import com.flansmod.common.types.IFlanItem;
import com.flansmod.common.types.InfoType;
import net.minecraft.item.Item;

public class ItemPart extends Item implements IFlanItem {
    private final InfoType info;

    public ItemPart(String unlocalizedName, String displayName, String description) {
        super("item." + unlocalizedName, displayName, 64, 0);
        info = new InfoType(description);
    }

    @Override
    public InfoType getInfoType() { return info; }
}

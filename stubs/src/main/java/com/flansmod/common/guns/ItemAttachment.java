// Stand-in for Flans Mod's ItemAttachment: the item of a gun attachment.
package com.flansmod.common.guns;

import net.minecraft.item.Item;

public class ItemAttachment extends Item {
    public final AttachmentType type;

    public ItemAttachment(String unlocalizedName, String displayName, EnumAttachmentType slot) {
        super("item." + unlocalizedName, displayName, 1, 0);
        type = new AttachmentType(displayName, slot, this);
    }
}

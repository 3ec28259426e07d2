// Stand-in for Flans Mod's AttachmentType: an attachment's name, slot and item.
package com.flansmod.common.guns;

import net.minecraft.item.Item;

public class AttachmentType {
    public final String name;
    public final EnumAttachmentType type;
    public final Item item;

    public AttachmentType(String name, EnumAttachmentType type, Item item) {
        this.name = name;
        this.type = type;
        this.item = item;
    }
}

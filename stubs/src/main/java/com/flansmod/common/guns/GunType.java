// Stand-in for Flans Mod's GunType: reads and fits a gun stack's attachments, kept in the stack's NBT as "attachment.NAME" keys.
package com.flansmod.common.guns;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

public class GunType {
    /** The attachments fitted to the gun stack, in item registry order. */
    public List<AttachmentType> getCurrentAttachments(ItemStack gun) {
        List<AttachmentType> out = new ArrayList<>();
        NBTTagCompound tag = gun.func_77978_p();
        if (tag == null) return out;
        for (Item item : Item.field_150901_e) {
            if (item instanceof ItemAttachment && tag.func_74764_b("attachment." + ((ItemAttachment) item).type.name)) {
                out.add(((ItemAttachment) item).type);
            }
        }
        return out;
    }

    /** Fits an attachment to the gun stack (the console's :attach). */
    public void addAttachment(ItemStack gun, AttachmentType attachment) {
        NBTTagCompound tag = gun.func_77978_p() != null ? gun.func_77978_p() : new NBTTagCompound();
        tag.func_74778_a("attachment." + attachment.name, attachment.type.name());
        gun.func_77982_d(tag);
    }
}

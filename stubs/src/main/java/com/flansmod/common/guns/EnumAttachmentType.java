// Stand-in for Flans Mod's EnumAttachmentType: the slot an attachment fits.
package com.flansmod.common.guns;

public enum EnumAttachmentType {
    sights, grip, barrel
}

// Stand-in for Flans Mod's IFlanItem: an item backed by a content type.
package com.flansmod.common.types;

public interface IFlanItem {
    InfoType getInfoType();
}

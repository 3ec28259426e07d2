// Stand-in for Flans Mod's IPaintableItem: marks items that take paint skins (the skin is the stack's meta or CustomPaint tag).
package com.flansmod.common.types;

public interface IPaintableItem {
}

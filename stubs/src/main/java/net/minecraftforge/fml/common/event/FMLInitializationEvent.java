// Stand-in for FML's FMLInitializationEvent (the mod reads nothing from it).
package net.minecraftforge.fml.common.event;

public class FMLInitializationEvent {}

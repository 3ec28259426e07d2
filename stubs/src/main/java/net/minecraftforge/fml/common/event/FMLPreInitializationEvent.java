// Stand-in for FML's FMLPreInitializationEvent (the mod reads nothing from it).
package net.minecraftforge.fml.common.event;

public class FMLPreInitializationEvent {}

// Stand-in for Forge's IMessage (a mod network message): only what the crate spinner reaches by reflection.
package net.minecraftforge.fml.common.network.simpleimpl;

public interface IMessage {
}

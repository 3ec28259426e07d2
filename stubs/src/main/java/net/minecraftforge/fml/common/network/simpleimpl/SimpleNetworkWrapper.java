// Stand-in for Forge's SimpleNetworkWrapper: sendToServer shows the message as sent to the server.
package net.minecraftforge.fml.common.network.simpleimpl;

import net.minecraft.client.Minecraft;

public class SimpleNetworkWrapper {
    public void sendToServer(IMessage message) {
        Minecraft.func_71410_x().hostOut.accept("-> server: [packet] " + message.getClass().getName());
    }
}

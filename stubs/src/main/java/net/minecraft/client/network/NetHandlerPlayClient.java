// Stand-in for Minecraft 1.8.9's NetHandlerPlayClient: the play connection's packet sender.
package net.minecraft.client.network;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.Packet;

public class NetHandlerPlayClient {
    private final NetworkManager manager;

    public NetHandlerPlayClient(NetworkManager manager) {
        this.manager = manager;
    }

    public NetworkManager func_147298_b() { return manager; }

    /** addToSendQueue */
    public void func_147297_a(Packet packet) { manager.func_179290_a(packet); }
}

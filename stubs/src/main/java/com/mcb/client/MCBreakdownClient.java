// Stand-in for the game server's own client mod: only the network wrapper the crate spinner sends through.
package com.mcb.client;

import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

public class MCBreakdownClient {
    static final SimpleNetworkWrapper o = new SimpleNetworkWrapper();
}

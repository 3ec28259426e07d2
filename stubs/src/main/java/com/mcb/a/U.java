// Stand-in for the game server's crate-open packet (sent by the crate spinner; the server answers in chat).
package com.mcb.a;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;

public class U implements IMessage {
}

// Stand-in for Minecraft 1.8.9's C01PacketChatMessage: an outgoing chat line (the mod rewrites field_149440_a by reflection).
package net.minecraft.network.play.client;

import net.minecraft.network.Packet;

public class C01PacketChatMessage implements Packet {
    private String field_149440_a;

    public C01PacketChatMessage(String message) {
        field_149440_a = message.length() > 100 ? message.substring(0, 100) : message;
    }

    public String func_149439_c() { return field_149440_a; }
}

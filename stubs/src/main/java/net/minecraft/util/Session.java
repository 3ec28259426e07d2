// Stand-in for Minecraft 1.8.9's Session: the logged-in player's name and id.
package net.minecraft.util;

public class Session {
    private final String username;
    private final String playerId;

    public Session(String username, String playerId) {
        this.username = username;
        this.playerId = playerId;
    }

    public String func_111285_a() { return username; }

    public String func_148255_b() { return playerId; }
}

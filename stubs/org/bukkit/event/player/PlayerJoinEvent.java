// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player joined the server.
 */
public class PlayerJoinEvent {
    private final Player player;

    public PlayerJoinEvent(Player player) { this.player = player; }

    public final Player getPlayer() { return player; }
}

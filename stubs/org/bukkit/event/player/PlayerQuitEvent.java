// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player left the server.
 */
public class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) { this.player = player; }

    public final Player getPlayer() { return player; }
}

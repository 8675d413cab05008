// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * A player typed a command line (with its '/'); a cancelled one is not run.
 */
public class PlayerCommandPreprocessEvent {
    private final Player player;
    private final String message;
    private boolean cancel;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        this.player  = player;
        this.message = message;
    }

    public final Player getPlayer() { return player; }

    public String getMessage() { return message; }

    public boolean isCancelled() { return cancel; }

    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}

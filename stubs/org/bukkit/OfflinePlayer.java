// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit;

import java.util.UUID;

/**
 * A player known to the server, online or not.
 */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    void setOp(boolean value);
}

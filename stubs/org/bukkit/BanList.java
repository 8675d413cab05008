// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit;

import java.util.Date;

/**
 * A list of bans of one type.
 */
public interface BanList {
    enum Type { NAME, IP }

    /**
     * Adds a ban; a null expiry means forever.
     */
    BanEntry addBan(String target, String reason, Date expires, String source);
}

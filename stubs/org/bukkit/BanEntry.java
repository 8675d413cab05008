// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit;

/**
 * One entry of a {@link BanList}.
 */
public interface BanEntry {
}

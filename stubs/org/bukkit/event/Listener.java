// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.event;

/**
 * A class with {@link EventHandler} methods.
 */
public interface Listener {
}

// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/**
 * Hands events to registered listeners.
 */
public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
}

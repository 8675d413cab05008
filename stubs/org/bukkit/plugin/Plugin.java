// Stand-in for the Paper server API (stubs/, not in the jar): only what OPShield calls.
package org.bukkit.plugin;

/**
 * A loaded plug-in.
 */
public interface Plugin {
    boolean isEnabled();
}
